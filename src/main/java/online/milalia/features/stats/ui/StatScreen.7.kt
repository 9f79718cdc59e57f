/*
 * Three private LazyListScope extensions each add one item for a year, month or week node of the
 * session tree, copying the node's attempts, geometric early and late times, true three wins and
 * lucky index into the matching Tree row. Expansion state is not kept here: the caller passes the
 * set of expanded ids and a toggle callback, and each row only reports its own id back on click.
 * All three share the same helpZones and helpZoneParts maps under the single STAT_SESSIONS topic,
 * told apart only by the part key.
 */
package online.milalia.features.stats.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import online.milalia.features.main.ui.HelpTopic
import online.milalia.features.main.ui.helpZonePartDisposable

// Lazy-list item builders for the year, month and week levels of the session tree,
// each drawing its row inside a top-left aligned box registered as a help zone part.
private fun LazyListScope.analyticsYearItem(
    yearNode: SessionYearNode,
    expandedYears: Set<Int>,
    onToggleYear: (Int) -> Unit,
    helpZones: MutableMap<HelpTopic, Rect>,
    helpMode: Boolean,
    helpZoneParts: SnapshotStateMap<HelpTopic, Map<String, Rect>>
) {
    item {
        // The part key carries a level prefix, so year, month and week entries cannot overwrite
        // each other in helpZoneParts even when a month key and a week key have the same text.
        Box(
            modifier = Modifier.helpZonePartDisposable(
                helpZones,
                HelpTopic.STAT_SESSIONS,
                helpZoneParts,
                "year-${yearNode.year}"
            )
        ) {
            // expanded is true only when this year is in expandedYears; the remembered lambda
            // keeps one onClick instance across recompositions until onToggleYear or yearNode
            // changes.
            TreeYearRow(
                year = yearNode.year,
                attempts = yearNode.totalAttempts,
                geomEarlyMs = yearNode.geomEarlyMs,
                geomLateMs = yearNode.geomLateMs,
                trueThreeWins = yearNode.trueThreeWins,
                luckyIndex = yearNode.luckyIndex,
                expanded = (yearNode.year in expandedYears),
                onClick = remember(onToggleYear, yearNode) { { onToggleYear(yearNode.year) } },
                helpMode = helpMode
            )
        }
    }
}

private fun LazyListScope.analyticsMonthItem(
    monthKey: String,
    monthNode: SessionMonthNode,
    expandedMonths: Set<String>,
    onToggleMonth: (String) -> Unit,
    helpZones: MutableMap<HelpTopic, Rect>,
    helpMode: Boolean,
    helpZoneParts: SnapshotStateMap<HelpTopic, Map<String, Rect>>
) {
    item {
        Box(
            modifier = Modifier.helpZonePartDisposable(
                helpZones,
                HelpTopic.STAT_SESSIONS,
                helpZoneParts,
                "month-$monthKey"
            )
        ) {
            // monthKey, not the display label, drives both the expanded check and the toggle, so
            // the caller's set must hold the same key strings passed in here.
            TreeMonthRow(
                label = monthNode.label,
                attempts = monthNode.totalAttempts,
                geomEarlyMs = monthNode.geomEarlyMs,
                geomLateMs = monthNode.geomLateMs,
                trueThreeWins = monthNode.trueThreeWins,
                luckyIndex = monthNode.luckyIndex,
                expanded = (monthKey in expandedMonths),
                onClick = remember(onToggleMonth, monthKey) { { onToggleMonth(monthKey) } },
                helpMode = helpMode
            )
        }
    }
}

private fun LazyListScope.analyticsWeekItem(
    weekKey: String,
    weekNode: SessionWeekNode,
    expandedWeeks: Set<String>,
    onToggleWeek: (String) -> Unit,
    helpZones: MutableMap<HelpTopic, Rect>,
    helpMode: Boolean,
    helpZoneParts: SnapshotStateMap<HelpTopic, Map<String, Rect>>
) {
    item {
        Box(
            modifier = Modifier.helpZonePartDisposable(
                helpZones,
                HelpTopic.STAT_SESSIONS,
                helpZoneParts,
                "week-$weekKey"
            )
        ) {
            // weekKey drives expansion, the part key and the remembered toggle lambda, which is
            // rebuilt only when onToggleWeek or weekKey changes.
            TreeWeekRow(
                label = weekNode.label,
                attempts = weekNode.totalAttempts,
                geomEarlyMs = weekNode.geomEarlyMs,
                geomLateMs = weekNode.geomLateMs,
                trueThreeWins = weekNode.trueThreeWins,
                luckyIndex = weekNode.luckyIndex,
                expanded = (weekKey in expandedWeeks),
                onClick = remember(onToggleWeek, weekKey) { { onToggleWeek(weekKey) } },
                helpMode = helpMode
            )
        }
    }
}
