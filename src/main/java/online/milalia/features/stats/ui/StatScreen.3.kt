/*
 * Builds the rows of a lazy list from a year → month → week → day → session tree, using expansion
 * sets that the caller owns. Each toggle callback only reports a node key back to the caller. When
 * the sets change, this builder runs again and emits child rows only under expanded nodes. Every
 * row gets the same helpZones map and sessionsTreeParts state map. The order of the item calls is
 * the order of the rows on screen.
 */
package online.milalia.features.stats.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import online.milalia.core.utils.PeriodFilter
import online.milalia.features.stats.domain.entity.AnalyticsData

// Fills the lazy list of the analytics screen: a sticky header, the summary items and the nested
// tree of years, months, weeks, days and sessions, each level shown only when its parent is expanded.
@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.analyticsContentItems(
    tree: List<SessionYearNode>,
    helpZones: MutableMap<String, QuestionHintFullWindowZone>,
    selectedPeriod: PeriodFilter,
    onSelectPeriod: (PeriodFilter) -> Unit,
    helpMode: Boolean,
    onHelpToggle: () -> Unit,
    onQuestionRect: (String, Rect) -> Unit,
    data: AnalyticsData,
    onShiftPeriod: (Int) -> Unit,
    pl: String,
    accent: Long,
    sessionsTreeParts: SnapshotStateMap<String, SessionsTreeParts>,
    expandedYears: Set<Int>,
    onToggleYear: (Int) -> Unit,
    expandedMonths: Set<String>,
    onToggleMonth: (String) -> Unit,
    expandedWeeks: Set<String>,
    onToggleWeek: (String) -> Unit,
    expandedDays: Set<String>,
    onToggleDay: (String) -> Unit,
    expandedSessions: Set<Long>,
    onToggleSession: (Long) -> Unit,
    onEarnMore: () -> Unit
) {
    // stickyHeader needs the ExperimentalFoundationApi opt-in and keeps the period controls pinned
    // while the rows below scroll.
    stickyHeader {
        analyticsHeader(helpZones, selectedPeriod, onSelectPeriod, helpMode, onHelpToggle, onQuestionRect, data, onShiftPeriod)
    }

    item {
        helpZonesItem(helpZones, data, helpMode)
    }

    item {
        plSummaryItem(helpZones, pl, data)
    }

    item {
        plChartItem(helpZones, pl, data)
    }

    item {
        plTableItem(helpZones, pl, data)
    }

    item {
        plAccentItem(helpZones, pl, data, accent)
    }

    item {
        sessionsTreeHeaderItem(helpZones, sessionsTreeParts)
    }

    // A year row is always emitted, but its months are added only while that year is in
    // expandedYears.
    tree.forEach { yNode ->
        item {
            yearItem(helpZones, sessionsTreeParts, yNode, expandedYears, onToggleYear, helpMode)
        }

        if (yNode.year in expandedYears) {
            yNode.months.forEach { mNode ->
                val mKey = "${yNode.year}-${mNode.month}"
                item {
                    monthItem(helpZones, sessionsTreeParts, mKey, mNode, expandedMonths, onToggleMonth, helpMode)
                }

                if (mKey in expandedMonths) {
                    mNode.weeks.forEach { wNode ->
                        val wKey = "${yNode.year}-${mNode.month}-${wNode.weekOfYear}"
                        item {
                            weekItem(helpZones, sessionsTreeParts, wKey, wNode, expandedWeeks, onToggleWeek, helpMode)
                        }

                        if (wKey in expandedWeeks) {
                            wNode.days.forEach { dNode ->
                                val dKey = "${yNode.year}-${mNode.month}-${dNode.day}"
                                item {
                                    dayItem(dNode, helpZones, sessionsTreeParts, dKey, expandedDays, onToggleDay, helpMode)
                                }

                                if (dKey in expandedDays) {
                                    // This emits one row per session, and each row checks its own
                                    // expansion against the Long values in expandedSessions.
                                    items(dNode.sessions) { session ->
                                        sessionItem(session, helpZones, sessionsTreeParts, expandedSessions, data, onToggleSession, helpMode)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // statScreenFirstItemContent() is called here while the list is built, and the lambda it
    // returns becomes this item's content.
    item(content = statScreenFirstItemContent())
    item {
        earnMoreItem(onEarnMore)
    }
    item(content = statScreenLastItemContent())
}
