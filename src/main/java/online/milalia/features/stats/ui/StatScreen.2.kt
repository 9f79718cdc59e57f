/*
 * Renders the statistics page as a full-height box that shows a progress indicator while analytics
 * load, the analytics tree once they exist, or a placeholder otherwise. Every branch is driven by
 * the StatsViewModel's view state, and user actions in the content go back to it as StatsContract
 * events. A local help mode sits on top of this. The content reports its help-button rect and
 * shares a zone map with the tap gestures and the overlay. The box records its own root position
 * and size so that taps and overlay drawing line up with those root-space rects. Result dialogs
 * and the app spinner are declared last, so they come after the content and overlay.
 */
package online.milalia.features.stats.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.toSize
import org.koin.androidx.compose.koinViewModel
import online.milalia.features.main.ui.HelpTapOverlayVisual
import online.milalia.features.main.ui.HelpTopic
import online.milalia.features.main.ui.helpTapGestures
import online.milalia.ui_lib.AppSpinner
import online.milalia.ui_lib.InfoDialog
import online.milalia.ui_theme.baseBackgroundColor
import online.milalia.ui_theme.accentColor
import online.milalia.ui_theme.baseTextColor

/**
 * currentPage matters here only through the refresh effect, which fires when it equals 2.
 */
@Composable
fun StatScreen(
    currentPage: Int,
    onSelectPage: (Int) -> Unit,
    onEarnMore: () -> Unit = {},
) {
    val viewModel: StatsViewModel = koinViewModel()
    // Reading .value during composition ties this screen to the view state, so each new state from
    // the view model re-runs the body.
    val state = viewModel.viewState.value
    val setEvent: (StatsContract.Event) -> Unit = { viewModel.setEvent(it) }

    // Help mode state
    var helpMode by remember { mutableStateOf(false) }
    // A null topic means no explanation is shown. A zone tap sets it, and toggling help or
    // dismissing the overlay clears it again.
    var helpTopic by remember { mutableStateOf<HelpTopic?>(null) }
    // Maps zone names to rects. It is a snapshot state map, so zones added or changed by the
    // content redraw the overlay. It is remembered, so the entries survive recomposition.
    val helpZones = remember { mutableStateMapOf<String, Rect>() }
    val helpQuestionRect = remember { mutableStateOf<Rect?>(null) }

    // Reload the analytics whenever the stats page becomes the current one
    LaunchedEffect(currentPage) {
        // The effect restarts only when currentPage changes, not on every recomposition. Leaving
        // page 2 and coming back therefore sends a fresh Refresh each time.
        if (currentPage == 2) setEvent(StatsContract.Event.Refresh)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.baseBackgroundColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Root-relative touch position tracking for tap coordinate mapping
        val touchRootOffset = remember { mutableStateOf(Offset.Zero) }
        // Offset and size are held in remembered state, so the gesture handler and overlay can
        // convert root-space rects into this box's own coordinates.
        val touchRootSize = remember { mutableStateOf(Size.Zero) }
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .onGloballyPositioned { coords ->
                    touchRootOffset.value = coords.positionInRoot()
                    // Runs after each layout pass, which keeps the stored offset current if the
                    // box moves, for example when the page scrolls.
                    touchRootSize.value = coords.size.toSize()
                }
                .then(
                    if (helpMode) Modifier.helpTapGestures(
                        helpZones = helpZones,
                        helpQuestionRect = helpQuestionRect.value,
                        currentRootOffset = { touchRootOffset.value },
                        onHelpTapped = { topic -> helpTopic = topic },
                        onHelpQuestionTapped = { helpMode = !helpMode; helpTopic = null },
                    ) else Modifier
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Order matters: loading is checked first, so the indicator replaces any analytics
            // still held in state.
            when {
                state.analyticsLoading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = MaterialTheme.colorScheme.accentColor,
                    )
                }
                state.analytics != null -> {
                    AnalyticsContent(
                        analytics = state.analytics,
                        selectedPeriod = state.selectedPeriod,
                        expandedYears = state.expandedYears,
                        expandedMonths = state.expandedMonths,
                        expandedWeeks = state.expandedWeeks,
                        expandedDays = state.expandedDays,
                        expandedSessions = state.expandedSessions,
                        onPeriodChanged = { setEvent(StatsContract.Event.SelectPeriod(it)) },
                        onYearToggled = { setEvent(StatsContract.Event.ToggleYear(it)) },
                        onExportYear = { setEvent(StatsContract.Event.ExportToExcel(it)) },
                        onMonthToggled = { setEvent(StatsContract.Event.ToggleMonth(it)) },
                        onWeekToggled = { setEvent(StatsContract.Event.ToggleWeek(it)) },
                        onDayToggled = { setEvent(StatsContract.Event.ToggleDay(it)) },
                        onSessionToggled = { setEvent(StatsContract.Event.ToggleSession(it)) },
                        onEarnMore = onEarnMore,
                        // Help mode
                        helpZones = helpZones,
                        helpMode = helpMode,
                        onHelpToggled = { helpMode = !helpMode; helpTopic = null },
                        onHelpRectChanged = { rect -> helpQuestionRect.value = rect },
                    )
                }
                else -> {
                    // Reached only when loading has finished and analytics are still null.
                    BasicText(
                        text = "No data yet",
                        modifier = Modifier.align(Alignment.Center),
                        style = labelStyle(color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = subtleText)),
                    )
                }
            }

            // Help overlay drawn on top of the content inside the Box
            if (helpMode) {
                // Declared after the content in the same Box, so it draws above it.
                // matchParentSize covers the box without changing how the box is measured.
                HelpTapOverlayVisual(
                    helpZones = helpZones,
                    helpQuestionRect = helpQuestionRect.value,
                    activeTopic = helpTopic,
                    onDismiss = { helpTopic = null },
                    rootOffset = touchRootOffset.value,
                    rootSize = touchRootSize.value,
                    modifier = Modifier.matchParentSize(),
                )
            }

            // The dialog stays open until the view model clears this flag, which the dismiss event
            // asks it to do.
            if (state.displayExportToExcelResultDialog) {
                InfoDialog(
                    text = state.exportToExcelResultDialogText,
                    onDismiss = { setEvent(StatsContract.Event.ExportToExcelDialogDismissed) },
                )
            }
            // Declared last, so the spinner draws above the content and help overlay.
            if (state.displayAppSpinner) {
                AppSpinner()
            }
        }
    }
}
