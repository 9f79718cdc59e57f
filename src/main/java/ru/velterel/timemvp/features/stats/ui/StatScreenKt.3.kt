/*
 * Extends a LazyListScope with the rows of the analytics screen, turning one AnalyticsData and the
 * caller's expansion sets into a flat run of list items. The caller owns the selected period and
 * every expanded set; this code only reads them and hands the toggle callbacks down, so when that
 * state changes the rows are rebuilt with subtrees added or removed. Each header and chart row is
 * wrapped in helpZoneDisposable with its own HelpTopic, which ties it to helpZones. The session
 * tree is flattened year, month, day, session, and a deeper row is emitted only when its own key
 * and all its ancestors' keys are expanded.
 */
package ru.velterel.timemvp.features.stats.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale
import ru.velterel.timemvp.core.utils.PeriodFilter
import ru.velterel.timemvp.features.main.ui.HelpTopic
import ru.velterel.timemvp.features.main.ui.helpZoneDisposable
import ru.velterel.timemvp.features.stats.domain.entity.AnalyticsData
import ru.velterel.timemvp.ui_theme.baseBackgroundColor
import ru.velterel.timemvp.ui_theme.baseTextColor

// Builds the lazy list items of the analytics screen: the sticky period header,
// the summary block, the charts, the session tree and the closing sections.
fun LazyListScope.analyticsItems(
    data: AnalyticsData,
    pl: String,
    accent: Long,
    tree: List<SessionYearNode>,
    expandedYears: Set<Int>,
    onToggleYear: (Int) -> Unit,
    expandedMonths: Set<String>,
    onToggleMonth: (String) -> Unit,
    expandedDays: Set<String>,
    onToggleDay: (String) -> Unit,
    expandedSessions: Set<String>,
    onToggleSession: (String) -> Unit,
    selectedPeriod: PeriodFilter,
    onSelectPeriod: (PeriodFilter) -> Unit,
    onEarnMore: () -> Unit,
    helpMode: Boolean,
    onHelpToggle: () -> Unit,
    helpZones: Map<HelpTopic, Rect>,
    onQuestionRect: (Rect?) -> Unit
) {
    // ── Sticky header: tabs + context label ──────────────────────────────────
    stickyHeader {
        // The opaque theme background matters because the header stays pinned while other rows
        // scroll beneath it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.baseBackgroundColor)
                .padding(vertical = 4.dp)
                .helpZoneDisposable(helpZones, HelpTopic.STAT_PERIOD)
        ) {
            // The pill gets both the period selection and the help callbacks; onQuestionRect is
            // passed through unchanged.
            PeriodPill(
                selectedPeriod,
                onSelectPeriod,
                helpMode,
                onHelpToggle,
                onQuestionRect
            )
            // Context sub-label — что именно выбрано
            val contextLabel = when (selectedPeriod) {
                // SESSION labels the session with the greatest startTime. For example, with
                // startTimes 100 and 250 the label names the session at 250. An empty session list
                // makes maxByOrNull return null, so no label is drawn.
                PeriodFilter.SESSION -> data.sessions.maxByOrNull { it.startTime }
                    ?.let { "Session #${it.sessionNumber}" }
                // TODAY and MONTH format the device's current time at composition, not a date
                // taken from data. TODAY follows the default locale with a day/month/year pattern,
                // while MONTH is forced to English and shows the standalone month name followed by
                // a four-digit year.
                PeriodFilter.TODAY -> SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                    .format(java.util.Date())
                PeriodFilter.MONTH -> SimpleDateFormat("LLLL yyyy", Locale.ENGLISH)
                    .format(java.util.Date())
                PeriodFilter.ALL_TIME -> null
            }
            // A null label comes from ALL_TIME, or from SESSION when there are no sessions; either
            // way the header shows only the pill.
            if (contextLabel != null) {
                BasicText(
                    text = contextLabel,
                    modifier = Modifier
                        .align(Alignment.End)
                        .padding(top = 2.dp, end = 4.dp),
                    style = labelStyle(
                        10.sp,
                        FontWeight.Medium,
                        MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.63f)
                    )
                )
            }
        }
    }

    // ── Summary ───────────────────────────────────────────────────────────────
    item {
        // Each section box exists only to carry its help zone; TopStart keeps the content anchored
        // where the zone's bounds are taken.
        Box(
            modifier = Modifier.helpZoneDisposable(helpZones, HelpTopic.STAT_SUMMARY),
            contentAlignment = Alignment.TopStart
        ) { SummaryHeader(data) }
    }

    // ── Графики ───────────────────────────────────────────────────────────────
    item {
        Box(
            modifier = Modifier.helpZoneDisposable(helpZones, HelpTopic.STAT_BLOCK_1),
            contentAlignment = Alignment.TopStart
        ) { Block1Chart(data = data, pl = pl) }
    }
    item {
        Box(
            modifier = Modifier.helpZoneDisposable(helpZones, HelpTopic.STAT_BLOCK_2),
            contentAlignment = Alignment.TopStart
        ) { Block2Chart(data = data, pl = pl) }
    }
    item {
        Box(modifier = Modifier.helpZoneDisposable(helpZones, HelpTopic.STAT_BLOCK_EFFICIENCY),
            contentAlignment = Alignment.TopStart) { Block3Chart(data = data, pl = pl) }
    }
    item {
        Box(modifier = Modifier.helpZoneDisposable(helpZones, HelpTopic.STAT_BLOCK_WEEKDAY),
            contentAlignment = Alignment.TopStart) { Block4Chart(data = data, pl = pl, accent = accent) }
    }
    item {
        Box(modifier = Modifier.helpZoneDisposable(helpZones, HelpTopic.STAT_BLOCK_COMP),
            contentAlignment = Alignment.TopStart) { Block5Chart() }
    }

    // ── Дерево сессий ─────────────────────────────────────────────────────────
    tree.forEach { year ->
        item {
            // A year row is always emitted, whether or not the year is expanded.
            SessionYearItem(year, expandedYears, onToggleYear)
        }
        // When a year is collapsed, all of its descendants are dropped, even if their keys stay in
        // expandedMonths or expandedDays. Those rows therefore come back already open when the
        // year is expanded again.
        if (year.year in expandedYears) {
            year.months.forEach { month ->
                val mk = "${year.year}-${month.month}"
                item {
                    SessionMonthItem(month, expandedMonths, mk, onToggleMonth)
                }
                if (mk in expandedMonths) {
                    month.days.forEach { day ->
                        val dk = "${year.year}-${month.month}-${day.day}"
                        item {
                            SessionDayItem(day, expandedDays, dk, onToggleDay)
                        }
                        if (dk in expandedDays) {
                            // Sessions are added with items() and no key, so rows are identified
                            // by position. SessionItem receives the whole data and the
                            // expandedSessions set and works out its own expansion.
                            items(day.sessions) { session ->
                                SessionItem(session, expandedSessions, data, onToggleSession)
                            }
                        }
                    }
                }
            }
        }
    }

    // ── Единица работы ───────────────────────────────────────────────────────
    item {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // This title uses a fixed blue instead of the theme colors used elsewhere, so it does
            // not follow theme changes.
            BasicText(
                text = "Единица работы",
                style = TextStyle(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF1D4ED8)
                )
            )
        }
    }

    // ── Earn More ─────────────────────────────────────────────────────────────
    item { EarnMoreSection(onEarnMore = onEarnMore) }

    // ── Кофе ──────────────────────────────────────────────────────────────────
    item { CoffeeSection() }
}
