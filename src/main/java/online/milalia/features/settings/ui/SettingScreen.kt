/*
 * Builds the settings page in Compose: a scrolling column of switches, a beats-per-second field,
 * progress-bar scale chips, a hand picker, a touch-rate readout and a start-over area. Most values
 * come from the Koin-provided SettingsViewModel's viewState, and every change to them goes back as
 * a SettingsContract event, so the screen keeps no copy of that state. The bar scale, its Auto
 * flag and the playing hand skip the view model: they live in remembered local state, seeded once
 * from LocalStorageService, and each change is written both to that state and to storage.
 * Depending on state, the page shows either the erase confirmation, a spinner, or the full list.
 * The two private composables hold no state of their own and get all their behaviour through
 * callbacks.
 */
package online.milalia.features.settings.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.milalia.R
import online.milalia.core.data.LocalStorageService
import online.milalia.core.utils.Hand
import online.milalia.core.utils.defaultBeatsPerSecond
import online.milalia.ui_lib.AppSpinner
import online.milalia.ui_lib.ScaleChips
import online.milalia.ui_lib.rememberExcelShareAction
import online.milalia.ui_lib.Icon
import online.milalia.ui_lib.ToggleBox
import online.milalia.ui_lib.TouchRateMeter
import online.milalia.ui_theme.Dimens
import online.milalia.ui_theme.accentColor
import online.milalia.ui_theme.baseBackgroundColor
import online.milalia.ui_theme.baseTextColor
import online.milalia.ui_theme.disabledTextColor
import online.milalia.ui_theme.greyBackgroundColor
import online.milalia.ui_theme.textFieldBackgroundColor
import online.milalia.ui_theme.resultRedColor
import online.milalia.ui_theme.smallShape
import online.milalia.ui_theme.baseTextStyle
import online.milalia.ui_theme.disabledTextFieldStyle
import online.milalia.ui_theme.disabledTextStyle

import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

/**
 * Entry composable for the page. User input never changes the view model's state directly; it only
 * sends events through setEvent, and the page redraws from whatever state comes back.
 */
@Composable
fun SettingScreen(
    currentPage: Int,
    onSelectPage: (Int) -> Unit,
) {
    // koinViewModel scopes the instance to the current ViewModelStoreOwner, so the same view model
    // is kept across recompositions while that owner lives.
    val viewModel: SettingsViewModel = koinViewModel()

    // Settings-only progress-bar controls backed by the storage service (persisted).
    val barPrefs: LocalStorageService = koinInject()
    // remember reads storage only on first composition; after that, the local var is the source
    // for drawing. Storage and the var are kept in step only because every change below writes
    // both together.
    var barScale by remember { mutableStateOf(barPrefs.getBarHalfWindowMs()) }
    // Uses the same seeding rule as barScale. Auto and the fixed span are stored separately, so
    // switching to Auto does not lose the last fixed span.
    var barAuto by remember { mutableStateOf(barPrefs.getBarScaleAuto()) }

    // Which hand the player taps with. Saved with every attempt so stats can
    // compare hands — does NOT alter gameplay.
    var playHand by remember { mutableStateOf(barPrefs.getSelectedHand()) }

    // Taken once per composition; every branch below reads this one snapshot of the view model's
    // state.
    val state = viewModel.viewState.value
    // Shorthand so every control below dispatches through one lambda; the view model decides how
    // each event changes state.
    val setEvent = { event: SettingsContract.Event -> viewModel.setEvent(event) }

    // Erase confirmation (destructive) — handled inline, no navigation.
    if (state.confirmReset) {
        // While confirmReset is set, the dialog replaces the whole page instead of drawing over
        // it, so no setting can be changed behind it.
        ResetConfirmDialog(
            onConfirm = { setEvent(SettingsContract.Event.ConfirmReset) },
            onCancel = { setEvent(SettingsContract.Event.CancelReset) },
        )
        // Returning here skips the list entirely, and the spinner check below is not reached while
        // the dialog is shown.
        return
    }
    // Checked after the dialog, so if both flags were true at once, the dialog would be the one
    // shown.
    if (state.resetInProgress) {
        // The spinner stands in for the page while the reset runs; none of the controls are
        // composed, so no setting events can be sent mid-reset.
        AppSpinner()
        return
    }

    // The outer column fills the screen with the base background, and its only child takes the
    // height through weight.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.baseBackgroundColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) makes the scrolling list take exactly the height left in the outer column, so
        // its content scrolls inside the screen instead of being cut off.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(Dimens.verticalPadding),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each ToggleBox shows a flag from state and sends a toggle event on tap. The switch
            // does not flip itself; it changes only once the view model emits new state.
            ToggleBox(
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = Dimens.largeVerticalPadding,
                    end = Dimens.horizontalPadding,
                ),
                onToggleClick = { setEvent(SettingsContract.Event.ToggleCheerUps) },
                isOn = state.isCheerUpsEnabled,
                text = R.string.cheer_ups,
            )
            ToggleBox(
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = Dimens.largeVerticalPadding,
                    end = Dimens.horizontalPadding,
                ),
                onToggleClick = { setEvent(SettingsContract.Event.ToggleCelebrationSounds) },
                isOn = state.isCelebrationSoundsEnabled,
                text = R.string.celebration_sounds,
            )
            ToggleBox(
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = Dimens.largeVerticalPadding,
                    end = Dimens.horizontalPadding,
                ),
                onToggleClick = { setEvent(SettingsContract.Event.ToggleTwinOutline) },
                isOn = state.isTwinOutlineEnabled,
                text = R.string.twin_outline,
            )
            // The sound and vibration flags also gate the beats-per-second row below: with both
            // off, the field is disabled, its label and text use the disabled styles, and a lock
            // icon appears.
            ToggleBox(
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = Dimens.largeVerticalPadding,
                    end = Dimens.horizontalPadding,
                ),
                onToggleClick = { setEvent(SettingsContract.Event.SwitchSoundMode) },
                isOn = state.isSoundMode,
                text = R.string.sound,
            )
            ToggleBox(
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = Dimens.largeVerticalPadding,
                    end = Dimens.horizontalPadding,
                ),
                onToggleClick = { setEvent(SettingsContract.Event.SwitchVibrationMode) },
                isOn = state.isVibrationMode,
                text = R.string.vibration,
            )
            Row(
                modifier = Modifier
                    .padding(
                        start = Dimens.horizontalPadding,
                        top = Dimens.largeVerticalPadding,
                        end = Dimens.horizontalPadding,
                    )
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The lock appears under the same condition that disables the field, so the icon
                // and the enabled flag always agree.
                if (!state.isSoundMode && !state.isVibrationMode) {
                    Icon(
                        modifier = Modifier.padding(end = Dimens.horizontalPadding),
                        painter = painterResource(R.drawable.ic_lock),
                        tint = MaterialTheme.colorScheme.disabledTextColor,
                    )
                }
                // weight(1f) lets the label take all the width the icon and the fixed-width field
                // leave, pushing the field to the row's end.
                BasicText(
                    text = stringResource(R.string.beats_per_second),
                    modifier = Modifier.weight(1f),
                    style = if (!state.isSoundMode && !state.isVibrationMode) {
                        disabledTextStyle
                    } else baseTextStyle,
                )
                // The field displays state.beatsPerSecond. Typing changes that value only through
                // ChangeBeatsPerSecond, so an edit that sends no event leaves the previous text
                // showing. An emptied field is passed on as an empty draft, with no commit.
                BasicTextField(
                    value = state.beatsPerSecond,
                    onValueChange = { newText ->
                        if (newText.isNotEmpty()) {
                            // Accepts text only when its last character is a digit and the whole
                            // text parses to at most 16. Example: with "1" shown, typing "7" gives
                            // "17"; that fails the limit, no event is sent, and "1" stays. Typing
                            // "05" passes and parses to 5.
                            if (newText.last().isDigit() && newText.toIntOrNull()?.let { it <= 16 } == true) {
                                // The draft is sent before the commit, so the text and the number
                                // come from the same input. For "05", the text sent is "05" and
                                // the number committed is 5.
                                setEvent(SettingsContract.Event.ChangeBeatsPerSecond(newText))
                                // A rate of 1 to 16 is stored at once, as nothing on the page takes
                                // focus from the field; 0 stays a draft and is never stored.
                                if (newText.toInt() > 0) setEvent(SettingsContract.Event.SetBeatsPerSecond(newText.toInt()))
                            } else newText.dropLast(1)
                        } else setEvent(SettingsContract.Event.ChangeBeatsPerSecond(newText))
                    },
                    singleLine = true,
                    enabled = state.isSoundMode || state.isVibrationMode,
                    modifier = Modifier
                        .background(
                            MaterialTheme.colorScheme.textFieldBackgroundColor,
                            shape = smallShape,
                        )
                        .width(Dimens.toggleWidth)
                        .focusable()
                        .onFocusChanged { focusState ->
                            if (!focusState.isFocused) {
                                // Runs when the field loses focus and reads the state captured in
                                // this composition. A positive draft is committed again; any other
                                // draft, empty or unparseable included, takes the else branch.
                                if (state.beatsPerSecond.toIntOrNull()?.let { it > 0 } == true) {
                                    // For a draft of 1 to 16, this repeats the commit already sent
                                    // while typing, so the stored rate still matches the field
                                    // after focus leaves.
                                    setEvent(
                                        SettingsContract.Event.SetBeatsPerSecond(
                                            state.beatsPerSecond.toInt(),
                                        ),
                                    )
                                } else {
                                    // An emptied field or a 0 falls back to 2 beats per second
                                    // instead of committing zero or nothing.
                                    setEvent(SettingsContract.Event.SetBeatsPerSecond(defaultBeatsPerSecond))
                                }
                            }
                        },
                    textStyle = if (!state.isSoundMode && !state.isVibrationMode) {
                        // The disabled look follows the same sound/vibration rule as the enabled
                        // flag. Both branches centre the digits in the fixed-width box.
                        disabledTextFieldStyle.copy(textAlign = TextAlign.Center)
                    } else {
                        baseTextStyle.copy(textAlign = TextAlign.Center)
                    },
                    keyboardOptions = KeyboardOptions.Default.copy(
                        keyboardType = KeyboardType.Number,
                    ),
                )
            }
            ToggleBox(
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = Dimens.largeVerticalPadding,
                    end = Dimens.horizontalPadding,
                ),
                onToggleClick = { setEvent(SettingsContract.Event.ToggleNumericRun) },
                isOn = state.isNumericRunOn,
                text = R.string.numeric_countdown,
            )
            // This flag also decides whether the scale section below is composed at all.
            ToggleBox(
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = Dimens.largeVerticalPadding,
                    end = Dimens.horizontalPadding,
                ),
                onToggleClick = { setEvent(SettingsContract.Event.ToggleProgressBar) },
                isOn = state.isProgressBarOn,
                text = R.string.progress_bar,
            )
            // The scale heading, chips and help text exist only while the progress bar is on.
            // barScale and barAuto keep their values while hidden, so turning the bar back on
            // shows the last choice.
            if (state.isProgressBarOn) {
                BasicText(
                    text = "Progress bar scale",
                    modifier = Modifier.padding(
                        start = Dimens.horizontalPadding,
                        top = Dimens.largeVerticalPadding,
                        end = Dimens.horizontalPadding,
                    ),
                    style = baseTextStyle.copy(
                        color = MaterialTheme.colorScheme.baseTextColor,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
                // ScaleChips receives 0 whenever barAuto is set, whatever barScale holds. Example:
                // after picking a span of 1000 and then Auto, barScale stays 1000 but the chips
                // get 0.
                ScaleChips(
                    halfWindowMs = if (barAuto) 0 else barScale, // 0 = Auto
                    onChange = { v ->
                        if (v == 0) {
                            // Choosing Auto only sets the flag, in memory and in storage; the
                            // stored fixed span is left untouched.
                            barAuto = true
                            barPrefs.putBarScaleAuto(true)
                        } else {
                            // A fixed span clears Auto first, then records the span. Each value
                            // goes to the remembered var, so the chips redraw at once, and to
                            // storage, so it persists.
                            barAuto = false
                            barPrefs.putBarScaleAuto(false)
                            barScale = v
                            barPrefs.putBarHalfWindowMs(v)
                        }
                    },
                    modifier = Modifier.padding(
                        start = Dimens.horizontalPadding,
                        top = 8.dp,
                        end = Dimens.horizontalPadding,
                    ),
                )
                // Static help text. Its figures describe how a span maps to bar edges and are not
                // computed anywhere on this screen.
                BasicText(
                    text = "«Auto» scales the bar to the level (tenths / hundredths / thousandths). Or pick a fixed span: bar edges = 3.000 ± this; «2–4 s» = 2.000–4.000, «0–4 s» shows the whole range.",
                    modifier = Modifier.padding(
                        start = Dimens.horizontalPadding,
                        top = 6.dp,
                        end = Dimens.horizontalPadding,
                    ),
                    style = baseTextStyle.copy(
                        color = MaterialTheme.colorScheme.disabledTextColor,
                        fontSize = 12.sp,
                    ),
                )
            }

            // === Playing hand (left / right) ===
            BasicText(
                text = "Playing hand",
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = Dimens.largeVerticalPadding,
                    end = Dimens.horizontalPadding,
                ),
                style = baseTextStyle.copy(
                    color = MaterialTheme.colorScheme.baseTextColor,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            // The two chips act as a single-choice picker; one is highlighted when playHand equals
            // its Hand value.
            Row(
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = 8.dp,
                    end = Dimens.horizontalPadding,
                ),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Pairs each Hand value with its label. Selection, colours and saving all key off
                // the pair's Hand, so another pair here would get a working chip.
                listOf(
                    Hand.LEFT to "Left",
                    Hand.RIGHT to "Right",
                ).forEach { (hand, label) ->
                    val selected = playHand == hand
                    // The selected chip uses the accent background, and the other uses the
                    // text-field background.
                    val bg = if (selected) {
                        MaterialTheme.colorScheme.accentColor
                    } else {
                        MaterialTheme.colorScheme.textFieldBackgroundColor
                    }
                    val fg = if (selected) {
                        // A fixed colour for text on the accent fill, not a theme colour, so it
                        // does not follow the colour scheme.
                        Color(0xFF1A1300)
                    } else {
                        MaterialTheme.colorScheme.baseTextColor
                    }
                    // clip comes before background and clickable, so both the fill and the touch
                    // ripple follow smallShape. Padding after clickable keeps the whole padded
                    // chip tappable.
                    Box(
                        modifier = Modifier
                            .clip(smallShape)
                            .background(bg)
                            .clickable {
                                // The remembered var is set first, so the chip recolours on the
                                // next frame; the choice is then persisted. Nothing goes through
                                // the view model.
                                playHand = hand
                                barPrefs.putSelectedHand(hand)
                            }
                            .padding(horizontal = 18.dp, vertical = 8.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        BasicText(
                            text = label,
                            style = baseTextStyle.copy(
                                color = fg,
                                fontWeight = if (selected) {
                                    // Bold marks the selected chip in addition to its colours.
                                    FontWeight.Bold
                                } else FontWeight.Medium,
                            ),
                        )
                    }
                }
            }
            // Static help text; it describes how the saved hand is used elsewhere and changes
            // nothing on this page.
            BasicText(
                text = "Which hand you tap with. It's saved with every attempt so your stats can compare hands — it does not change the gameplay itself.",
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = 6.dp,
                    end = Dimens.horizontalPadding,
                ),
                style = baseTextStyle.copy(
                    color = MaterialTheme.colorScheme.disabledTextColor,
                    fontSize = 12.sp,
                ),
            )

            // Live touch-panel sampling rate.
            BasicText(
                text = "Touch sampling rate",
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = Dimens.largeVerticalPadding,
                    end = Dimens.horizontalPadding,
                ),
                style = baseTextStyle.copy(
                    color = MaterialTheme.colorScheme.baseTextColor,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            // Shows a live reading. This screen only passes it padding and reads nothing back from
            // it.
            TouchRateMeter(
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = 6.dp,
                    end = Dimens.horizontalPadding,
                ),
            )
            // Static explanation. No value on this screen feeds it, and its rate table is fixed
            // text, not derived from the meter above.
            BasicText(
                text = "Touch panels sample your finger in discrete steps, so the " +
                    "exact tap moment snaps to a grid and some values (like exactly " +
                    "3.000) fall in the gaps. Dithering fixes this: a tiny random " +
                    "shift, one grid cell wide, spreads that unavoidable uncertainty " +
                    "evenly — every value, including exactly 3.000, becomes equally likely." +
                    "\n\nIt only applies at the millisecond level (Level 3). At tenths " +
                    "and hundredths of a second the win window is far wider than the " +
                    "touch cell, so the grid never blocks a hit and the raw time is " +
                    "kept as-is — no dithering there." +
                    "\n\nIt is now ADAPTIVE: the game keeps measuring your real tap " +
                    "rate and sizes the shift to match. Effective precision = half the " +
                    "touch cell (half of 1000 / rate):\n" +
                    "   120 Hz → ±0.004 s      250 Hz → ±0.002 s\n" +
                    "   500 Hz → ±0.001 s      1000 Hz → OFF\n\n" +
                    "At ~1000 Hz and above the grid already resolves to the millisecond, " +
                    "so dithering switches OFF automatically — no shift is added." +
                    "\n\nA single tap uses the panel's BASELINE rate (press & hold still " +
                    "to read it), not the higher rate seen while dragging.",
                modifier = Modifier.padding(
                    start = Dimens.horizontalPadding,
                    top = 8.dp,
                    end = Dimens.horizontalPadding,
                    bottom = Dimens.largeVerticalPadding,
                ),
                style = baseTextStyle.copy(
                    color = MaterialTheme.colorScheme.disabledTextColor,
                    fontSize = 12.sp,
                ),
            )

            // === Start over (destructive) ===
            StartOverSection(
                enabled = !state.resetInProgress,
                onErase = { setEvent(SettingsContract.Event.RequestReset) },
                onExport = rememberExcelShareAction(),
            )
        }
    }
}

/**
 * The start-over area holds no state and only forwards taps. Its caller derives enabled from
 * resetInProgress, but since the spinner branch returns first, enabled is true whenever this
 * section is drawn.
 */
@Composable
private fun StartOverSection(
    enabled: Boolean,
    onErase: () -> Unit,
    onExport: () -> Unit,
) {
    // Doubled top padding sets this destructive area further from the settings above it.
    Column(
        modifier = Modifier.padding(
            start = Dimens.horizontalPadding,
            top = Dimens.largeVerticalPadding * 2,
            end = Dimens.horizontalPadding,
        ),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The heading uses the disabled text style, setting it apart from the row titles below.
        BasicText(
            text = "Start over",
            style = disabledTextStyle,
        )
        // Export is the safe option (history stays intact) — lead with it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(smallShape)
                .background(MaterialTheme.colorScheme.textFieldBackgroundColor)
                .clickable(enabled = enabled, onClick = onExport)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The export row calls onExport directly, which the caller gets from
            // rememberExcelShareAction; no SettingsContract event is involved.
            BasicText(
                text = "Export attempt history",
                style = baseTextStyle.copy(
                    color = MaterialTheme.colorScheme.accentColor,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            BasicText(
                text = "Share your full history as an Excel file",
                style = baseTextStyle.copy(
                    color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.58f),
                    fontSize = 11.sp,
                ),
            )
        }
        // The erase row does not erase anything itself. It calls onErase, which the caller maps to
        // RequestReset; ConfirmReset is sent only from the dialog.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(smallShape)
                .background(MaterialTheme.colorScheme.textFieldBackgroundColor)
                .clickable(enabled = enabled, onClick = onErase)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            BasicText(
                text = "Erase all data & start over",
                style = baseTextStyle.copy(
                    color = resultRedColor,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            // Static description; the saving and wiping steps it names are not carried out by this
            // composable.
            BasicText(
                text = "History is first saved to Downloads as an Excel file, then everything is wiped and the game restarts from Level 1",
                style = baseTextStyle.copy(
                    color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.58f),
                    fontSize = 11.sp,
                ),
            )
        }
    }
}

/** Full-screen Yes/No confirmation for the irreversible erase. */
@Composable
private fun ResetConfirmDialog(
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // Remembered so the same interaction source survives recomposition. Paired with indication =
    // null, it makes taps on the card show no ripple.
    val cardInteraction = remember { MutableInteractionSource() }
    // The backdrop covers the screen in semi-opaque grey, and any tap outside the card counts as
    // Cancel.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.greyBackgroundColor.copy(alpha = 0.9f))
            .clickable(onClick = onCancel),
        contentAlignment = Alignment.Center,
    ) {
        // clip and background come before clickable to give the card its shape. The inner padding
        // after clickable makes the whole card area absorb taps.
        Column(
            modifier = Modifier
                .padding(Dimens.horizontalPadding * 2)
                .clip(smallShape)
                .background(MaterialTheme.colorScheme.textFieldBackgroundColor)
                // Swallows taps on the card so they don't reach the backdrop's cancel.
                .clickable(interactionSource = cardInteraction, indication = null, onClick = {})
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Fixed text; the steps it lists are not driven by anything in this composable.
            BasicText(
                text = "Erase ALL data and start over?\n\n" +
                    "1. Your full history is first saved to the Downloads folder as an Excel file.\n" +
                    "2. Then every attempt, session and coin is wiped.\n" +
                    "3. The game restarts from Level 1, Quest 1.\n\n" +
                    "This cannot be undone.",
                style = baseTextStyle.copy(fontSize = 14.sp),
            )
            // Buttons are right-aligned, with Cancel placed before the destructive action.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Uses the same callback as tapping the backdrop, so both ways out send
                // CancelReset.
                BasicText(
                    text = "Cancel",
                    modifier = Modifier
                        .clickable(onClick = onCancel)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    style = baseTextStyle.copy(fontWeight = FontWeight.SemiBold),
                )
                // The only control on this screen that leads to ConfirmReset.
                BasicText(
                    text = "SAVE & ERASE",
                    modifier = Modifier
                        .clickable(onClick = onConfirm)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    style = baseTextStyle.copy(
                        color = resultRedColor,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
        }
    }
}
