/*
 * Builds parts of the statistics screen: a pace-of-learning card and the sessions log tree, made
 * of a column header band, year rows and month rows. The card and the header band each tag their
 * layout area with a HelpTopic in the shared helpZones map through helpZoneDisposable. The tree
 * rows hold no expansion state. The caller passes in the sets of expanded years and month keys and
 * gets the clicked year or month key back through a toggle callback.
 */
package ru.velterel.timemvp.features.stats.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velterel.timemvp.features.main.ui.HelpTopic
import ru.velterel.timemvp.features.main.ui.helpZoneDisposable
import ru.velterel.timemvp.features.stats.domain.entity.AnalyticsData
import ru.velterel.timemvp.ui_theme.getBaseTextColor

// ── Pace of Learning composable ───────────────────────────────────────────────

@Composable
private fun analyticsPaceItem(
    helpZones: Map<HelpTopic, Rect>,
    pl: String,
    data: AnalyticsData,
    accent: Color,
) {
    // The Box carries the help-zone modifier, so the STAT_PACE area is the whole card, chart
    // included.
    Box(
        modifier = Modifier.helpZoneDisposable(helpZones, HelpTopic.STAT_PACE),
        contentAlignment = Alignment.TopStart,
    ) {
        StatCard("PACE OF LEARNING", pl) {
            // A sparkline needs at least two points. With zero or one value the card shows only
            // the metric row.
            if (data.paceChartValues.size >= 2) {
                PaceSparklineChart(
                    values = data.paceChartValues,
                    lineColor = accent.copy(alpha = 0.65f),
                    xLabels = data.paceChartLabels,
                )
                // The spacer sits inside the same branch, so no gap is left when the chart is
                // skipped.
                Spacer(Modifier.height(6.dp))
            }
            // "%+.1f" always prints a sign and one decimal, e.g. 2.0 gives "+2.0" and -0.46 gives
            // "-0.5". String.format uses the default locale, so the decimal separator can be a
            // comma.
            CardMetricRow(
                "SC/att",
                "%+.1f".format(data.paceOfLearning),
                note = "Growth in Serenity Index per attempt",
            )
        }
    }
}

// ── Sessions Log composables ──────────────────────────────────────────────────

/** Column header band for the sessions log tree. */
@Composable
private fun sessionsLogItem(helpZones: Map<HelpTopic, Rect>) {
    // The base text colour is read once and reused at different alphas for the title and the
    // column labels.
    val baseColor = MaterialTheme.colorScheme.getBaseTextColor()
    // The title takes all width left over by weight(1f). The three labels after it have fixed
    // widths built from the TREE_ constants.
    Row(Modifier.fillMaxWidth().helpZoneDisposable(helpZones, HelpTopic.STAT_SESSIONS), verticalAlignment = Alignment.CenterVertically) {
        BasicText(
            "SESSIONS LOG",
            modifier = Modifier.weight(1f),
            style = labelStyle(10.sp, FontWeight.SemiBold, baseColor.copy(alpha = subtleText)),
        )
        BasicText(
            "lucky",
            modifier = Modifier.width(TREE_COL_LUCKY),
            style = labelStyle(9.sp, FontWeight.SemiBold, baseColor.copy(alpha = 0.5f)).copy(textAlign = TextAlign.Center),
        )
        // The "mean" label's width is the sum of the left, slash and right element widths, so it
        // is centred over that whole span.
        BasicText(
            "mean",
            modifier = Modifier.width(TREE_EL_LEFT_W + TREE_EL_SLASH_W + TREE_EL_RIGHT_W),
            style = labelStyle(9.sp, FontWeight.SemiBold, baseColor.copy(alpha = 0.5f)).copy(textAlign = TextAlign.Center),
        )
        BasicText(
            "att4win",
            modifier = Modifier.width(TREE_COL_ATT4WIN),
            style = labelStyle(9.sp, FontWeight.SemiBold, baseColor.copy(alpha = 0.5f)).copy(textAlign = TextAlign.Center),
        )
    }
}

/** Year-level row in the sessions log tree. */
@Composable
private fun sessionYearItem(
    yearNode: SessionYearNode,
    expandedYears: Set<Int>,
    onToggleYear: (Int) -> Unit,
) {
    // A row is expanded when its year is in expandedYears. The click lambda is remembered against
    // onToggleYear and yearNode, so it is rebuilt only when either one changes.
    TreeYearRow(
        year         = yearNode.year,
        attempts     = yearNode.totalAttempts,
        geomEarlyMs  = yearNode.geomEarlyMs,
        geomLateMs   = yearNode.geomLateMs,
        trueThreeWins = yearNode.trueThreeWins,
        luckyIndex   = yearNode.luckyIndex,
        expanded     = yearNode.year in expandedYears,
        onClick      = remember(onToggleYear, yearNode) { { onToggleYear(yearNode.year) } },
    )
}

/** Month-level row in the sessions log tree. */
@Composable
private fun sessionMonthItem(
    monthNode: SessionMonthNode,
    expandedMonths: Set<String>,
    monthKey: String,
    onToggleMonth: (String) -> Unit,
) {
    // Expansion and toggling use the separate monthKey, not monthNode.label. The click lambda is
    // remembered against onToggleMonth and monthKey.
    TreeMonthRow(
        label        = monthNode.label,
        attempts     = monthNode.totalAttempts,
        geomEarlyMs  = monthNode.geomEarlyMs,
        geomLateMs   = monthNode.geomLateMs,
        trueThreeWins = monthNode.trueThreeWins,
        luckyIndex   = monthNode.luckyIndex,
        expanded     = monthKey in expandedMonths,
        onClick      = remember(onToggleMonth, monthKey) { { onToggleMonth(monthKey) } },
    )
}
