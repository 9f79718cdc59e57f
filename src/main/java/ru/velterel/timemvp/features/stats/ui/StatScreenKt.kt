/*
 * Renders the statistics page. It gets a StatsViewModel from Koin, reads its current view state,
 * and shows a loading indicator, the analytics tree or an empty message. User actions go back to
 * the view model only as StatsContract events, sent through one remembered setEvent lambda and
 * helper functions such as periodSelected and yearToggled. Help mode is local composable state:
 * AnalyticsContent writes tap zones and the question-button rect into shared holders, and
 * HelpTapOverlay reads them while help mode is on. The export result dialog and a blocking spinner
 * are drawn on top when their view-state flags are set.
 */
package ru.velterel.timemvp.features.stats.ui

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
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import org.koin.androidx.compose.koinViewModel
import ru.velterel.timemvp.features.main.ui.HelpTapOverlay
import ru.velterel.timemvp.features.main.ui.HelpTopic
import ru.velterel.timemvp.ui_lib.AppSpinner
import ru.velterel.timemvp.ui_lib.InfoDialog
import ru.velterel.timemvp.ui_theme.getAccentColor
import ru.velterel.timemvp.ui_theme.getBaseBackgroundColor
import ru.velterel.timemvp.ui_theme.getBaseTextColor

/**
 * Alpha multiplier applied to the base text color for the empty-state message.
 */
private val subtleText = 0.8f

@Composable
fun StatScreen(
    currentPage: Int,
    onSelectPage: (Int) -> Unit,
    onEarnMore: () -> Unit = ::onEarnMoreDefault
) {
    val viewModel = koinViewModel<StatsViewModel>()
    // Reading value during composition subscribes this composable to the state, so every new state
    // the view model publishes triggers recomposition.
    val state = viewModel.viewState.value
    // Keyed on viewModel so the same lambda survives recompositions. The child callbacks below are
    // remembered with setEvent as their key, so they are rebuilt only when the view model changes.
    val setEvent: (StatsContract.Event) -> Unit = remember(viewModel) {
        { event -> viewModel.setEvent(event) }
    }

    // Help-mode overlay state for the Stats screen (scoped to this composable).
    val helpMode = remember { mutableStateOf(false) }
    // Null means no topic has been chosen yet.
    val helpTopic = remember { mutableStateOf<HelpTopic?>(null) }
    // Zone rectangles keyed by name. AnalyticsContent fills this map and HelpTapOverlay reads it;
    // because it is a snapshot map, changes to it recompose the overlay.
    val helpZones = remember { mutableStateMapOf<String, Rect>() }
    val helpQuestionRect = remember { mutableStateOf<Rect?>(null) }

    // Refresh analytics whenever the user navigates to this screen (page index 1).
    LaunchedEffect(currentPage) {
        // The effect restarts whenever currentPage changes. Coming back to page 1 from another
        // page therefore refreshes again, while recomposing on the same page does not.
        if (currentPage == 1) {
            setEvent(StatsContract.Event.Refresh)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(getBaseBackgroundColor(MaterialTheme.colorScheme)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives this box the rest of the column's height. Children stack in declaration
        // order, so the overlay, dialog and spinner draw above the content.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            when {
                // Loading is checked first, so while analyticsLoading is true any existing
                // analytics stay hidden behind the indicator.
                state.analyticsLoading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = getAccentColor(MaterialTheme.colorScheme)
                    )
                }
                // The non-null check in this branch is what the !! below relies on.
                state.analytics != null -> {
                    AnalyticsContent(
                        analytics = state.analytics!!,
                        selectedPeriod = state.selectedPeriod,
                        expandedYears = state.expandedYears,
                        expandedMonths = state.expandedMonths,
                        expandedDays = state.expandedDays,
                        expandedSessions = state.expandedSessions,
                        onPeriodSelect = remember(setEvent) {
                            { period -> periodSelected(setEvent, period) }
                        },
                        onYearToggle = remember(setEvent) {
                            { year -> yearToggled(setEvent, year) }
                        },
                        onMonthToggle = remember(setEvent) {
                            { month -> monthToggled(setEvent, month) }
                        },
                        onDayToggle = remember(setEvent) {
                            { day -> dayToggled(setEvent, day) }
                        },
                        onSessionToggle = remember(setEvent) {
                            { id -> sessionToggled(setEvent, id) }
                        },
                        onEarnMore = onEarnMore,
                        zones = helpZones,
                        helpEnabled = helpMode.value,
                        onHelpOpen = remember { { helpOpened(helpTopic, helpMode) } },
                        onHelpRect = remember { { r -> helpRectChanged(helpQuestionRect, r) } }
                    )
                }
                else -> {
                    // Reached only when loading has finished and analytics is still null.
                    BasicText(
                        text = "No data yet",
                        modifier = Modifier.align(Alignment.Center),
                        style = labelStyle(
                            color = getBaseTextColor(MaterialTheme.colorScheme)
                                .copy(alpha = subtleText)
                        )
                    )
                }
            }

            // Help-mode overlay covering the whole content area.
            if (helpMode.value) {
                // The callbacks are remembered without keys because they only close over
                // MutableState holders, which are themselves remembered for the life of this
                // composable. matchParentSize fits the overlay to the box without changing how the
                // box is measured.
                HelpTapOverlay(
                    zones = helpZones,
                    helpButtonRect = helpQuestionRect.value,
                    currentTopic = helpTopic.value,
                    onTopicSelect = remember { { t -> helpTopicSelected(helpTopic, t) } },
                    onDismiss = remember { { helpDismissed(helpMode, helpTopic) } },
                    modifier = Modifier.matchParentSize()
                )
            }

            // Export to Excel result dialog.
            if (state.displayExportToExcelResultDialog) {
                // Dismissal is sent as an event, so the view model decides when
                // displayExportToExcelResultDialog becomes false.
                InfoDialog(
                    text = state.exportToExcelResultDialogText,
                    onDismiss = remember(setEvent) {
                        { exportDialogDismissed(setEvent) }
                    }
                )
            }

            // Declared last so the spinner draws above the content, the overlay and the dialog.
            if (state.displayAppSpinner) {
                AppSpinner()
            }
        }
    }
}
