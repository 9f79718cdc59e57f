/*
 * Builds pieces of the statistics screen in Compose: the body of the range card, a lazy-list item
 * for the pace card, and the header row of the sessions log. paceItem adds one item whose Box
 * registers the card in the help-zone map under STAT_PACE. sessionsHeader registers its row as the
 * "header" part of STAT_SESSIONS in the shared sessionsTreeParts map. The header's column widths
 * come from the TREE_ constants, so any row meant to line up under it must use the same widths.
 */
package online.milalia.features.stats.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.milalia.features.main.ui.helpZoneDisposable
import online.milalia.features.main.ui.helpZonePartDisposable
import online.milalia.features.main.ui.HelpTopic
import online.milalia.features.stats.domain.entity.AnalyticsData
import online.milalia.ui_theme.getBaseTextColor

// Range bar followed by a short note explaining what the range covers
@Composable
private fun RangeCardContent(data: AnalyticsData) {
    // The period wins are passed as the green count, next to the early and late counts, together
    // with the millisecond bounds of the range.
    RangeBar(
        earlyMs = data.rangeEarlyMs,
        lateMs = data.rangeLateMs,
        earlyCount = data.earlyCount,
        greenCount = data.periodWins,
        lateCount = data.lateCount,
        topEarly = data.topEarly,
        topLate = data.topLate
    )
    Spacer(Modifier.height(4.dp))
    // The note uses the theme's base text colour at 48% alpha so it reads as secondary to the bar
    // above it.
    val textColor = getBaseTextColor(MaterialTheme.colorScheme)
    BasicText(
        "The range where 97% of your results fall, with extreme outliers removed.",
        style = labelStyle(size = 11.sp, color = textColor.copy(alpha = 0.48f))
    )
}

internal fun LazyListScope.paceItem(
    helpZones: HelpZoneMap,
    pl: String,
    data: AnalyticsData,
    accent: Color
) {
    item {
        Box(Modifier.helpZoneDisposable(helpZones, HelpTopic.STAT_PACE)) {
            StatCard(title = "PACE OF LEARNING", period = pl) {
                // A sparkline needs at least two points to draw a line. With zero or one value,
                // both the chart and its spacer are skipped and only the metric row shows.
                if (data.paceChartValues.size >= 2) {
                    PaceSparklineChart(
                        values = data.paceChartValues,
                        lineColor = accent.copy(alpha = 0.65f),
                        xLabels = data.paceChartLabels
                    )
                    // This spacer sits inside the condition, so the gap appears only when a chart
                    // is drawn.
                    Spacer(Modifier.height(6.dp))
                }
                // The "%+.1f" format always shows a sign and one decimal, so 0.34 becomes "+0.3"
                // and -1.25 becomes "-1.3".
                CardMetricRow(
                    label = "SC/att",
                    value = "%+.1f".format(data.paceOfLearning),
                    note = "Growth in Serenity Index per attempt"
                )
            }
        }
    }
}

@Composable
internal fun LazyItemScope.sessionsHeader(
    helpZones: HelpZoneMap,
    sessionsTreeParts: SnapshotStateMap<String, Rect>
) {
    val colors = MaterialTheme.colorScheme
    val baseColor = getBaseTextColor(colors)
    Row(
        modifier = Modifier.fillMaxWidth().helpZonePartDisposable(helpZones, HelpTopic.STAT_SESSIONS, sessionsTreeParts, "header"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Weight 1f gives the title all leftover width, which pushes the three fixed-width columns
        // to the right edge.
        BasicText(
            "SESSIONS LOG",
            Modifier.weight(1f),
            style = labelStyle(size = 10.sp, weight = FontWeight.SemiBold, color = baseColor.copy(alpha = subtleText))
        )
        BasicText(
            "lucky",
            modifier = Modifier.width(TREE_COL_LUCKY),
            style = labelStyle(
                size = 9.sp,
                weight = FontWeight.SemiBold,
                color = baseColor.copy(alpha = 0.50f)
            ).copy(textAlign = TextAlign.Center)
        )
        // This column's width is the sum of the three element widths, so the "mean" label spans
        // all three parts as one centred heading.
        BasicText(
            "mean",
            modifier = Modifier.width(TREE_EL_LEFT_W + TREE_EL_SLASH_W + TREE_EL_RIGHT_W),
            style = labelStyle(
                size = 9.sp,
                weight = FontWeight.SemiBold,
                color = baseColor.copy(alpha = 0.50f)
            ).copy(textAlign = TextAlign.Center)
        )
        BasicText(
            "att4win",
            modifier = Modifier.width(TREE_COL_ATT4WIN),
            style = labelStyle(
                size = 9.sp,
                weight = FontWeight.SemiBold,
                color = baseColor.copy(alpha = 0.50f)
            ).copy(textAlign = TextAlign.Center)
        )
    }
}
