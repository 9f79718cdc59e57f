/*
 * Adds the chance, geometric and range profile cards to a lazy list, one list item per card. Each
 * card sits in a top-start Box whose modifier passes the shared helpZones map and that card's
 * HelpTopic to helpZoneDisposable, then draws a StatCard titled with the card name and the pl
 * string. Figures come straight from one AnalyticsData and are formatted into rows.
 */
package online.milalia.features.stats.ui

import android.graphics.RectF
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import online.milalia.features.main.ui.HelpTopic
import online.milalia.features.main.ui.helpZoneDisposable
import online.milalia.features.stats.domain.entity.AnalyticsData
import online.milalia.ui_theme.baseTextColor
import online.milalia.ui_theme.resultBlueColor
import online.milalia.ui_theme.resultRedColor

// ─────────────────────────────────────────────────────────────────────────────
//  Profile cards — CHANCE / GEOMETRIC / RANGE
// ─────────────────────────────────────────────────────────────────────────────

internal fun LazyListScope.hitChanceItem(
    helpZones: Map<HelpTopic, RectF>, pl: String, data: AnalyticsData
) = item {
    Box(
        modifier = Modifier.helpZoneDisposable(helpZones, HelpTopic.STAT_CHANCE),
        contentAlignment = Alignment.TopStart
    ) { StatCard("CHANCE OF WIN", pl) { hitChanceCardContent(data) } }
}

@Composable
private fun hitChanceCardContent(data: AnalyticsData) {
    // The doubled percent sign prints a literal "%", so 42.37 becomes "42.4%"; format follows the
    // default locale's decimal separator.
    CardMetricRow("Hit rate", "%.1f%%".format(data.trueThreeHitRatePct))
    // Zero or negative values show a dash instead of a number.
    CardMetricRow("Attempts per win",
        if (data.attemptsPerWin > 0) "%.1f".format(data.attemptsPerWin) else "—")
    // When luckyIndex is zero or below, the row is left out and the card shows two rows.
    if (data.luckyIndex > 0)
        CardMetricRow("Lucky Index", "%.2f".format(data.luckyIndex),
            note = "(empirical / theoretical probability — higher is better)")
}

internal fun LazyListScope.geometricItem(
    helpZones: Map<HelpTopic, RectF>, pl: String, data: AnalyticsData
) = item {
    // Colors are read inside the item's composable lambda because MaterialTheme is only available
    // during composition.
    val colors = MaterialTheme.colorScheme
    val textColor = colors.baseTextColor
    Box(
        modifier = Modifier.helpZoneDisposable(helpZones, HelpTopic.STAT_GEOM),
        contentAlignment = Alignment.TopStart
    ) {
        StatCard("GEOMETRIC MEAN ÷ SPREAD", pl) {
            // Only the Early row passes negated = true; rows run Early, Absolute, Late, with red
            // and blue labels marking the two ends.
            DeviationRow("Early", data.deviationEarly,
                labelColor = resultRedColor, textColor = textColor, negated = true)
            DeviationRow("Absolute", data.deviationAll,
                labelColor = textColor, textColor = textColor)
            DeviationRow("Late", data.deviationLate,
                labelColor = resultBlueColor, textColor = textColor)
        }
    }
}

internal fun LazyListScope.rangeItem(
    helpZones: Map<HelpTopic, RectF>, pl: String, data: AnalyticsData
) = item {
    Box(
        modifier = Modifier.helpZoneDisposable(helpZones, HelpTopic.STAT_RANGE),
        contentAlignment = Alignment.TopStart
    ) { StatCard("RANGE OF DEVIATIONS", pl) { rangeCardContent(data) } }
}
