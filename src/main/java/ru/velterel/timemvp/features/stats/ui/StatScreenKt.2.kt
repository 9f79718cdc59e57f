/*
 * Connects the stats screen's help overlay and period and expand controls to Compose state and to
 * StatsViewModel events, and draws the analytics list. Small helpers read and write the
 * MutableState holders for help mode, the selected help topic and the question-icon Rect. Other
 * helpers wrap user actions into StatsContract.Event values. AnalyticsContent builds a tree from
 * the session list, remembers a list-content lambda over all of its inputs, and passes that lambda
 * to a LazyColumn.
 */
package ru.velterel.timemvp.features.stats.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import ru.velterel.timemvp.core.utils.PeriodFilter
import ru.velterel.timemvp.features.main.ui.HelpTopic
import ru.velterel.timemvp.features.stats.domain.entity.AnalyticsData
import ru.velterel.timemvp.ui_theme.getAccentColor

// State accessors and callbacks used by StatScreen.
private fun noOp() {
}

/**
 * Only this helper touches the view model. The event helpers below take a plain setEvent function
 * instead, so they can be called without a StatsViewModel.
 */
private fun sendEvent(viewModel: StatsViewModel, event: StatsContract.Event) {
    viewModel.setEvent(event)
}

private fun readHelpMode(helpMode: MutableState<Boolean>): Boolean {
    return helpMode.value
}

private fun writeHelpMode(helpMode: MutableState<Boolean>, value: Boolean) {
    helpMode.value = value
}

private fun readHelpTopic(helpTopic: MutableState<HelpTopic?>): HelpTopic? {
    return helpTopic.value
}

private fun writeHelpTopic(helpTopic: MutableState<HelpTopic?>, value: HelpTopic?) {
    helpTopic.value = value
}

private fun readHelpQuestionRect(helpQuestionRect: MutableState<Rect>): Rect {
    return helpQuestionRect.value
}

private fun writeHelpQuestionRect(helpQuestionRect: MutableState<Rect>, value: Rect) {
    helpQuestionRect.value = value
}

/**
 * Each of these helpers wraps one argument in the matching StatsContract.Event and sends it
 * through the given setter. No state changes here; the view model handles the event.
 */
private fun selectPeriod(setEvent: (StatsContract.Event) -> Unit, period: PeriodFilter) {
    setEvent(StatsContract.Event.SelectPeriod(period))
}

private fun toggleYear(setEvent: (StatsContract.Event) -> Unit, year: Int) {
    setEvent(StatsContract.Event.ToggleYear(year))
}

private fun toggleMonth(setEvent: (StatsContract.Event) -> Unit, monthKey: String) {
    setEvent(StatsContract.Event.ToggleMonth(monthKey))
}

private fun toggleDay(setEvent: (StatsContract.Event) -> Unit, dayKey: String) {
    setEvent(StatsContract.Event.ToggleDay(dayKey))
}

private fun toggleSession(setEvent: (StatsContract.Event) -> Unit, sessionId: Int) {
    setEvent(StatsContract.Event.ToggleSession(sessionId))
}

// Clears the selected topic and flips help mode.
private fun toggleHelpMode(helpTopic: MutableState<HelpTopic?>, helpMode: MutableState<Boolean>) {
    // The topic is cleared before the flip, so both turning help on and turning it off leave no
    // topic selected.
    writeHelpTopic(helpTopic, null)
    writeHelpMode(helpMode, !readHelpMode(helpMode))
}

private fun updateHelpQuestionRect(helpQuestionRect: MutableState<Rect>, rect: Rect) {
    writeHelpQuestionRect(helpQuestionRect, rect)
}

private fun selectHelpTopic(helpTopic: MutableState<HelpTopic?>, topic: HelpTopic?) {
    writeHelpTopic(helpTopic, topic)
}

/**
 * This always ends with help mode off, whatever the current value, whereas toggleHelpMode may
 * switch help on.
 */
private fun closeHelp(helpMode: MutableState<Boolean>, helpTopic: MutableState<HelpTopic?>) {
    writeHelpMode(helpMode, false)
    writeHelpTopic(helpTopic, null)
}

private fun closeDialog(setEvent: (StatsContract.Event) -> Unit) {
    setEvent(StatsContract.Event.Dialog.Close)
}

/**
 * Because this when is used as an expression, it must cover every case. A new PeriodFilter value
 * therefore needs a branch here or the code will not compile.
 */
private fun PeriodFilter.toSlashLabel(): String = when (this) {
    PeriodFilter.SESSION -> "/ session"
    PeriodFilter.TODAY -> "/ day"
    PeriodFilter.MONTH -> "/ month"
    PeriodFilter.ALL_TIME -> "/ all time"
}

@Composable
private fun AnalyticsContent(
    data: AnalyticsData,
    selectedPeriod: PeriodFilter,
    expandedYears: Set<Int>,
    expandedMonths: Set<String>,
    expandedDays: Set<String>,
    expandedSessions: Set<Int>,
    onSelectPeriod: (PeriodFilter) -> Unit,
    onToggleYear: (Int) -> Unit,
    onToggleMonth: (String) -> Unit,
    onToggleDay: (String) -> Unit,
    onToggleSession: (Int) -> Unit,
    onEarnMore: () -> Unit = {},
    helpZones: Map<HelpTopic, Rect> = linkedMapOf(),
    helpMode: Boolean = false,
    onHelpToggle: () -> Unit = {},
    onQuestionRect: (Rect) -> Unit = {},
) {
    val sessions = data.sessions
    // remember compares its key with equals, so buildTree runs again only when sessions changes. A
    // recomposition caused by toggling an expanded set reuses the existing tree.
    val tree = remember(sessions) { buildTree(sessions) }
    val accent = getAccentColor(MaterialTheme.colorScheme)
    // For example, MONTH gives "/ month", which is passed on as pl.
    val pl = selectedPeriod.toSlashLabel()
    val modifier = Modifier.fillMaxSize()
    val values = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
    val vertical = Arrangement.spacedBy(10.dp)
    // Every value the lambda captures is also a remember key. If a new expandedDays set or a new
    // callback arrives, a fresh lambda is built. A captured value missing from the keys would
    // leave the list drawing stale data.
    val content: LazyListScope.() -> Unit = remember(
        helpZones,
        data,
        selectedPeriod,
        onSelectPeriod,
        helpMode,
        onHelpToggle,
        onQuestionRect,
        pl,
        accent,
        tree,
        expandedYears,
        onToggleYear,
        expandedMonths,
        onToggleMonth,
        expandedDays,
        onToggleDay,
        expandedSessions,
        onToggleSession,
        onEarnMore,
    ) {
        {
            analyticsContentLazyList(
                tree = tree,
                helpZones = helpZones,
                selectedPeriod = selectedPeriod,
                onSelectPeriod = onSelectPeriod,
                helpMode = helpMode,
                onHelpToggle = onHelpToggle,
                onQuestionRect = onQuestionRect,
                data = data,
                pl = pl,
                accent = accent,
                expandedYears = expandedYears,
                onToggleYear = onToggleYear,
                expandedMonths = expandedMonths,
                onToggleMonth = onToggleMonth,
                expandedDays = expandedDays,
                onToggleDay = onToggleDay,
                expandedSessions = expandedSessions,
                onToggleSession = onToggleSession,
                onEarnMore = onEarnMore,
            )
        }
    }
    // The list fills the available space, with 16dp horizontal and 12dp vertical padding and 10dp
    // between items.
    LazyColumn(
        modifier = modifier,
        contentPadding = values,
        verticalArrangement = vertical,
        content = content,
    )
}
