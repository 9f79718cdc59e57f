/*
 * Renders the settings screen as a single composable, and the screen draws its data from two
 * sources. Toggles and the beats-per-second field read a view-state snapshot from
 * SettingsViewModel and report every change back to it as a SettingsContract.Event. The bar scale,
 * Auto flag and playing hand are instead held in local remembered state and written straight to
 * LocalStorageService. A three-step reset flow decides what is drawn: StartOverSection raises
 * RequestReset, the confirmation dialog then replaces the whole body and answers with ConfirmReset
 * or CancelReset, and a spinner is shown while a reset is in progress.
 */
package ru.velterel.timemvp.features.settings.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject
import ru.velterel.timemvp.R
import ru.velterel.timemvp.core.data.LocalStorageService
import ru.velterel.timemvp.core.utils.Hand
import ru.velterel.timemvp.ui_lib.AppSpinner
import ru.velterel.timemvp.ui_lib.Icon
import ru.velterel.timemvp.ui_lib.ScaleChips
import ru.velterel.timemvp.ui_lib.ToggleBox
import ru.velterel.timemvp.ui_lib.TouchRateMeter
import ru.velterel.timemvp.ui_lib.rememberExcelShareAction
import ru.velterel.timemvp.ui_theme.Dimens
import ru.velterel.timemvp.ui_theme.accentColor
import ru.velterel.timemvp.ui_theme.baseBackgroundColor
import ru.velterel.timemvp.ui_theme.baseTextColor
import ru.velterel.timemvp.ui_theme.baseTextStyle
import ru.velterel.timemvp.ui_theme.disabledTextColor
import ru.velterel.timemvp.ui_theme.disabledTextFieldStyle
import ru.velterel.timemvp.ui_theme.disabledTextStyle
import ru.velterel.timemvp.ui_theme.greyBackgroundColor
import ru.velterel.timemvp.ui_theme.resultRedColor
import ru.velterel.timemvp.ui_theme.smallShape
import ru.velterel.timemvp.ui_theme.textFieldBackgroundColor

@Composable
fun SettingScreen(
    currentPage: Int,
    onSelectPage: (Int) -> Unit,
) {
    // The view model comes from Koin's ViewModel lookup, so it is shared with anything else
    // resolving SettingsViewModel in the same owner rather than created per composition.
    val viewModel: SettingsViewModel = koinViewModel()
    // The storage service is injected directly because the bar-scale and hand preferences below
    // skip the view model and are read and written here.
    val barPrefs: LocalStorageService = koinInject()
    // remember reads storage only on the first composition, so later changes made to these
    // preferences elsewhere do not appear until the screen leaves composition. Each handler below
    // therefore updates the local state and storage together to keep them in step.
    var barScale by remember { mutableStateOf(barPrefs.getBarHalfWindowMs()) }
    var barAuto by remember { mutableStateOf(barPrefs.getBarScaleAuto()) }
    var playHand by remember { mutableStateOf(barPrefs.getSelectedHand()) }

    // Snapshot of the view state for this composition. Every branch and widget below reads from
    // this one value, so a new state from the view model must arrive as a recomposition.
    val state = viewModel.viewState.value
    // Short wrapper so each callback can send an event without naming the view model.
    val setEvent = { it: SettingsContract.Event -> viewModel.setEvent(it) }

    // Reset-all phases replace the settings body entirely.
    if (state.confirmReset) {
        // These calls sit after the remember calls above, so the locally held preferences keep
        // their slots across the dialog and spinner phases.
        ResetConfirmDialog(
            onConfirm = { setEvent(SettingsContract.Event.ConfirmReset) },
            onCancel = { setEvent(SettingsContract.Event.CancelReset) },
        )
        // Returning here skips the settings column entirely, so nothing in it can be tapped while
        // confirmation is pending.
        return
    }
    if (state.resetInProgress) {
        // While a reset runs only the spinner is composed.
        AppSpinner()
        return
    }
    // The outer column fills the screen and paints the base background behind the scrolling
    // content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.baseBackgroundColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // weight(1f) gives this column all the height left in the parent, and verticalScroll then
        // lets the long settings list scroll inside that bounded height.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(Dimens.verticalPadding),
            horizontalAlignment = Alignment.Start
        ) {
            // Each toggle sends an event with no value; the view model decides the new value, and
            // the switch shows whatever state.isCheerUpsEnabled then reports.
            ToggleBox(
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = Dimens.largeVerticalPadding,
                    end = Dimens.horizontalPadding
                ),
                stringId = R.string.cheer_ups,
                onValueChange = { setEvent(SettingsContract.Event.ToggleCheerUps) },
                currentValue = state.isCheerUpsEnabled
            )
            // Sound mode also feeds the enabled check of the beats-per-second row below.
            ToggleBox(
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = Dimens.largeVerticalPadding,
                    end = Dimens.horizontalPadding
                ),
                stringId = R.string.sound,
                onValueChange = { setEvent(SettingsContract.Event.SwitchSoundMode) },
                currentValue = state.isSoundMode
            )

            // Vibration mode is the second input to that same enabled check.
            ToggleBox(
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = Dimens.largeVerticalPadding,
                    end = Dimens.horizontalPadding
                ),
                stringId = R.string.vibration,
                onValueChange = { setEvent(SettingsContract.Event.SwitchVibrationMode) },
                currentValue = state.isVibrationMode
            )

            // Beats-per-second row: a lock icon when locked (both Sound & Vibration off),
            // the label and a numeric field committing on blur.
            Row(
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = Dimens.largeVerticalPadding,
                    end = Dimens.horizontalPadding
                ).fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The row stays enabled while either output is on. Example: sound off and
                // vibration on gives true, and only both off gives false.
                val isEnabled = state.isSoundMode || state.isVibrationMode
                if (!isEnabled) {
                    // The lock icon is composed only in the disabled case, so the label shifts
                    // right when the row locks.
                    Icon(
                        modifier = Modifier.padding(end = Dimens.horizontalPadding),
                        imageVector = painterResource(R.drawable.ic_lock),
                        tint = MaterialTheme.colorScheme.disabledTextColor
                    )
                }
                // weight(1f) lets the label take the free width and pushes the field to the right
                // edge.
                BasicText(
                    modifier = Modifier.weight(1f),
                    text = stringResource(R.string.beats_per_second),
                    style = if (!isEnabled) disabledTextStyle else baseTextStyle
                )
                // Editing happens in two steps: each keystroke sends the raw string as
                // ChangeBeatsPerSecond, and losing focus commits it as an Int through
                // SetBeatsPerSecond. The displayed value always comes from state rather than from
                // a local buffer.
                BasicTextField(
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.textFieldBackgroundColor, smallShape)
                        .width(Dimens.toggleWidth)
                        .focusable()
                        .onFocusChanged { focusState ->
                            if (!focusState.isFocused) {
                                // On blur a non-empty field is converted with toInt().
                                // onValueChange below only forwards strings that already parsed
                                // through toIntOrNull.
                                if (state.beatsPerSecond.isNotEmpty()) {
                                    setEvent(
                                        SettingsContract.Event.SetBeatsPerSecond(
                                            state.beatsPerSecond.toInt()
                                        )
                                    )
                                } else {
                                    // An empty field on blur commits 2. Example: the user clears
                                    // the field and taps elsewhere, and SetBeatsPerSecond(2) is
                                    // sent.
                                    setEvent(SettingsContract.Event.SetBeatsPerSecond(2))
                                }
                            }
                        },
                    value = state.beatsPerSecond,
                    onValueChange = {
                        if (it.isNotEmpty()) {
                            // A keystroke is forwarded only if its last character is a digit and
                            // the whole text parses to at most 16. Example: "12" is sent, "17"
                            // fails the limit and "1a" fails the digit check. Rejected text is
                            // never sent, so the field keeps showing the previous state value.
                            if (it.last().isDigit() && it.toIntOrNull()?.let { n -> n <= 16 } == true) {
                                setEvent(SettingsContract.Event.ChangeBeatsPerSecond(it))
                            } else {
                                it.dropLast(1)
                            }
                        } else {
                            // An empty string is forwarded so the user can clear the field before
                            // typing a new number; the blur handler then decides what gets
                            // committed.
                            setEvent(SettingsContract.Event.ChangeBeatsPerSecond(it))
                        }
                    },
                    enabled = isEnabled,
                    textStyle = if (!isEnabled) disabledTextFieldStyle.copy(textAlign = TextAlign.Center)
                    else baseTextStyle.copy(textAlign = TextAlign.Center),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Number)
                )
            }

            // This toggle controls the numeric countdown setting through ToggleNumericRun.
            ToggleBox(
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = Dimens.largeVerticalPadding,
                    end = Dimens.horizontalPadding
                ),
                stringId = R.string.numeric_countdown,
                onValueChange = { setEvent(SettingsContract.Event.ToggleNumericRun) },
                currentValue = state.isNumericRunOn
            )

            // This switch also decides whether the scale controls below are composed at all.
            ToggleBox(
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = Dimens.largeVerticalPadding,
                    end = Dimens.horizontalPadding
                ),
                stringId = R.string.progress_bar,
                onValueChange = { setEvent(SettingsContract.Event.ToggleProgressBar) },
                currentValue = state.isProgressBarOn
            )

            // Progress-bar scale: the half-window for the fixed bar span, or
            // Auto (0). Persisted. Shown only while the bar is ON.
            if (state.isProgressBarOn) {
                // The section heading uses a literal string rather than a string resource, unlike
                // the toggles above.
                BasicText(
                    modifier = Modifier.padding(
                        start = Dimens.horizontalPadding,
                        top = Dimens.largeVerticalPadding,
                        end = Dimens.horizontalPadding
                    ),
                    text = "Progress bar scale",
                    style = baseTextStyle.copy(
                        color = MaterialTheme.colorScheme.baseTextColor,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
                // A selectedMs of 0 marks Auto. barScale is kept while Auto is on, so turning Auto
                // back off with a chip shows the chosen span. Example: picking 1000 stores Auto
                // false and the half-window 1000. Picking Auto afterwards stores only the flag, so
                // the stored half-window stays 1000.
                ScaleChips(
                    selectedMs = if (barAuto) 0 else barScale,
                    onSelect = { picked ->
                        if (picked == 0) {
                            barAuto = true
                            barPrefs.putBarScaleAuto(true)
                        } else {
                            barAuto = false
                            barPrefs.putBarScaleAuto(false)
                            barScale = picked
                            barPrefs.putBarHalfWindowMs(picked)
                        }
                    },
                    modifier = Modifier.padding(
                        start = Dimens.horizontalPadding, top = 8.dp, end = Dimens.horizontalPadding
                    ),
                )
                // The help text is a fixed string; the spans it names are not read from
                // ScaleChips.
                BasicText(
                    modifier = Modifier.padding(
                        start = Dimens.horizontalPadding, top = 6.dp, end = Dimens.horizontalPadding
                    ),
                    text = "«Auto» scales the bar to the level (tenths / hundredths / thousandths). Or pick a fixed span: bar edges = 3.000 ± this; «2–4 s» = 2.000–4.000, «0–4 s» shows the whole range.",
                    style = baseTextStyle.copy(color = MaterialTheme.colorScheme.disabledTextColor, fontSize = 12.sp),
                )
            }

            // Playing hand: the selection is persisted right away.
            BasicText(
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = Dimens.largeVerticalPadding,
                    end = Dimens.horizontalPadding
                ),
                text = "Playing hand",
                style = baseTextStyle.copy(
                    color = MaterialTheme.colorScheme.baseTextColor,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            // The chips are laid out side by side with 8.dp gaps.
            Row(
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding, top = 8.dp, end = Dimens.horizontalPadding
                ),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each pair maps a Hand value to its label, and one chip is built per entry, so
                // adding a hand only needs a new pair.
                listOf(
                    Hand.LEFT to "Left",
                    Hand.RIGHT to "Right",
                ).forEach { (hand, label) ->
                    val active = playHand == hand
                    // clip runs before background so the fill is rounded. clickable runs before
                    // padding, so the whole chip, padding included, takes the tap.
                    Box(
                        modifier = Modifier
                            .clip(smallShape)
                            .background(
                                if (active) MaterialTheme.colorScheme.accentColor
                                else MaterialTheme.colorScheme.textFieldBackgroundColor
                            )
                            .clickable {
                                // The local state changes first for an immediate highlight, and
                                // the choice is then persisted.
                                playHand = hand
                                barPrefs.putSelectedHand(hand)
                            }
                            .padding(horizontal = 18.dp, vertical = 8.dp),
                    ) {
                        // The active chip uses a fixed dark text color on the accent fill and bold
                        // weight. Inactive chips use the theme text color.
                        BasicText(
                            text = label,
                            style = baseTextStyle.copy(
                                color = if (active) Color(0xFF1A1300) else MaterialTheme.colorScheme.baseTextColor,
                                fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                            ),
                        )
                    }
                }
            }
            // The note is dimmed and smaller to set it apart from the heading.
            BasicText(
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding, top = 6.dp, end = Dimens.horizontalPadding
                ),
                text = "Which hand you tap with. It's saved with every attempt so your stats can compare hands — it does not change the gameplay itself.",
                style = baseTextStyle.copy(color = MaterialTheme.colorScheme.disabledTextColor, fontSize = 12.sp),
            )

            // This heading and the meter below are always shown, whatever the toggles say.
            BasicText(
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = Dimens.largeVerticalPadding,
                    end = Dimens.horizontalPadding
                ),
                text = "Touch sampling rate",
                style = baseTextStyle.copy(
                    color = MaterialTheme.colorScheme.baseTextColor,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            // The meter gets only a modifier here; nothing from the view state or storage is
            // passed to it.
            TouchRateMeter(
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = 6.dp,
                    end = Dimens.horizontalPadding
                ),
            )
            // The long explanation is built by concatenating literals; the \n\n breaks split it
            // into paragraphs and the bottom padding spaces it from the section below.
            BasicText(
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = 8.dp,
                    end = Dimens.horizontalPadding,
                    bottom = Dimens.largeVerticalPadding,
                ),
                text = "Touch panels sample your finger in discrete steps, so the exact tap moment snaps to a grid " +
                    "and some values (like exactly 3.000) fall in the gaps. Dithering fixes this: a tiny random " +
                    "shift, one grid cell wide, spreads that unavoidable uncertainty evenly — every value, " +
                    "including exactly 3.000, becomes equally likely.\n\n" +
                    "It only applies at the millisecond level (Level 3). At tenths and hundredths of a second " +
                    "the win window is far wider than the touch cell, so the grid never blocks a hit and the raw " +
                    "time is kept as-is — no dithering there.\n\n" +
                    "It is now ADAPTIVE: the game keeps measuring your real tap rate and sizes the shift to " +
                    "match. Effective precision = half the touch cell (half of 1000 / rate):\n" +
                    "   120 Hz → ±4 ms      250 Hz → ±2 ms\n" +
                    "   500 Hz → ±1 ms      1000 Hz → OFF\n\n" +
                    "At ~1000 Hz and above the grid already resolves to the millisecond, so dithering switches " +
                    "OFF automatically — no shift is added.\n\n" +
                    "A single tap uses the panel's BASELINE rate (press & hold still to read it), not the higher " +
                    "rate seen while dragging.",
                style = baseTextStyle.copy(color = MaterialTheme.colorScheme.disabledTextColor, fontSize = 12.sp),
            )
            // The export handler comes from rememberExcelShareAction. Erase only sends
            // RequestReset, and the confirmation dialog then takes over on the next state.
            StartOverSection(
                enabled = !state.resetInProgress,
                onErase = { setEvent(SettingsContract.Event.RequestReset) },
                onExport = rememberExcelShareAction(),
            )
        }
    }
}

/**
 * "Start over" section: exports the attempt history, or requests the
 * erase-all reset that is confirmed in [ResetConfirmDialog].
 */
@Composable
private fun StartOverSection(
    enabled: Boolean,
    onErase: () -> Unit,
    onExport: () -> Unit,
) {
    // Doubling the top padding sets the destructive section further apart from the settings above
    // it.
    Column(
        modifier = Modifier.padding(
            start = Dimens.horizontalPadding,
            top = 2 * Dimens.largeVerticalPadding,
            end = Dimens.horizontalPadding,
        ),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The section title reuses the dimmed style so it reads as a caption, not as an action.
        BasicText(text = "Start over", style = disabledTextStyle)
        // The whole card is the tap target for export, and enabled turns the click off when false.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(smallShape)
                .background(MaterialTheme.colorScheme.textFieldBackgroundColor)
                .clickable(enabled = enabled) { onExport() }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            BasicText(
                text = "Export attempt history",
                style = baseTextStyle.copy(
                    color = MaterialTheme.colorScheme.accentColor,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            // The subtitle is dimmed by lowering the alpha of the base text color rather than by
            // using a separate theme color.
            BasicText(
                text = "Share your full history as an Excel file",
                style = baseTextStyle.copy(
                    color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.58f),
                    fontSize = 11.sp,
                ),
            )
        }
        // The erase card has the same layout as the export card; only its click handler and text
        // differ.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(smallShape)
                .background(MaterialTheme.colorScheme.textFieldBackgroundColor)
                .clickable(enabled = enabled) { onErase() }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The red title marks this as the destructive action.
            BasicText(
                text = "Erase all data & start over",
                style = baseTextStyle.copy(
                    color = resultRedColor,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            // This text only describes what happens; this composable itself only calls onErase.
            BasicText(
                text = "History is first saved to Downloads as an Excel file, " +
                    "then everything is wiped and the game restarts from " +
                    "Level 1",
                style = baseTextStyle.copy(
                    color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.58f),
                    fontSize = 11.sp,
                ),
            )
        }
    }
}

/**
 * Reset-all confirmation — a dimmed modal card (tap outside to cancel).
 */
@Composable
private fun ResetConfirmDialog(onConfirm: () -> Unit, onCancel: () -> Unit) {
    // The full-screen dimmed backdrop is clickable with onCancel, so a tap anywhere outside the
    // card cancels the reset.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.greyBackgroundColor.copy(alpha = 0.90f))
            .clickable(onClick = onCancel),
        contentAlignment = Alignment.Center,
    ) {
        // The card registers its own click with no indication and a private interaction source.
        // Taps inside the card are consumed there without a ripple and never reach the backdrop's
        // cancel handler. The outer padding is a margin applied before clip, while padding(20.dp)
        // at the end is the inner spacing.
        Column(
            modifier = Modifier
                .padding(2 * Dimens.horizontalPadding)
                .clip(smallShape)
                .background(MaterialTheme.colorScheme.textFieldBackgroundColor)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { /* swallow taps inside the card */ }
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The numbered list is the only explanation shown before the user confirms.
            BasicText(
                text = "Erase ALL data and start over?\n\n" +
                    "1. Your full history is first saved to the Downloads " +
                    "folder as an Excel file.\n" +
                    "2. Then every attempt, session and coin is wiped.\n" +
                    "3. The game restarts from Level 1, Quest 1.\n\n" +
                    "This cannot be undone.",
                style = baseTextStyle.copy(fontSize = 14.sp),
            )
            // Arrangement.End right-aligns the actions, with Cancel placed before the confirm
            // button.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel sends the same callback as a tap on the backdrop.
                BasicText(
                    modifier = Modifier
                        .clickable(onClick = onCancel)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    text = "Cancel",
                    style = baseTextStyle.copy(fontWeight = FontWeight.SemiBold),
                )
                // Only this button calls onConfirm; the parent turns it into the ConfirmReset
                // event.
                BasicText(
                    modifier = Modifier
                        .clickable(onClick = onConfirm)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    text = "SAVE & ERASE",
                    style = baseTextStyle.copy(
                        color = resultRedColor,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
        }
    }
}
