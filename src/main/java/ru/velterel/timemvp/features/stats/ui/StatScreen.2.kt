/*
 * Builds three statistics cards for a lazy list: chance of win, geometric mean and spread, and
 * range of deviations. Each item function wraps its card in a Box whose modifier records the
 * card's bounds in the shared helpZones map under its own HelpTopic. A separate content composable
 * then renders that card's rows from the same AnalyticsData and period label.
 */
package ru.velterel.timemvp.features.stats.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velterel.timemvp.features.main.ui.HelpTopic
import ru.velterel.timemvp.features.main.ui.helpZoneDisposable
import ru.velterel.timemvp.features.stats.domain.entity.AnalyticsData
import ru.velterel.timemvp.ui_theme.getBaseTextColor
import ru.velterel.timemvp.ui_theme.resultBlueColor
import ru.velterel.timemvp.ui_theme.resultRedColor

// ==================== АНАЛИТИКА ====================

@Composable
private fun LazyItemScope.analyticsChanceItem(
    helpZones: MutableMap<HelpTopic, Rect>,
    period: String,
    data: AnalyticsData,
) {
    Box(modifier = Modifier.helpZoneDisposable(helpZones, HelpTopic.STAT_CHANCE)) {
        StatCard("CHANCE OF WIN", period) { chanceCardContent(data) }
    }
}

@Composable
private fun chanceCardContent(data: AnalyticsData) {
    // The pattern keeps one decimal and adds a literal percent sign, so 42.37 shows as "42.4%".
    CardMetricRow("Hit rate", "%.1f%%".format(data.trueThreeHitRatePct))
    // Any value of zero or below shows a dash instead of a number, so a period without wins never
    // reads "0.0".
    CardMetricRow("Attempts per win",
        if (data.attemptsPerWin > 0) "%.1f".format(data.attemptsPerWin) else "—")
    // The Lucky Index row is left out entirely unless the index is positive.
    if (data.luckyIndex > 0)
        CardMetricRow("Lucky Index", "%.2f".format(data.luckyIndex),
            note = "(empirical / theoretical probability — higher is better)")
}

@Composable
private fun LazyItemScope.analyticsGeomItem(
    helpZones: MutableMap<HelpTopic, Rect>,
    period: String,
    data: AnalyticsData,
) {
    // The base text color is read once from the theme and passed into the content, so all three
    // deviation rows share it.
    val textColor = getBaseTextColor(MaterialTheme.colorScheme)
    Box(modifier = Modifier.helpZoneDisposable(helpZones, HelpTopic.STAT_GEOM)) {
        StatCard("GEOMETRIC MEAN ÷ SPREAD", period) { geomCardContent(data, textColor) }
    }
}

@Composable
private fun geomCardContent(data: AnalyticsData, textColor: Color) {
    // Only the early row sets negated. Early and late use the red and blue result colors, while
    // the absolute row uses the base text color.
    DeviationRow("Early", data.deviationEarly, resultRedColor, textColor, negated = true)
    DeviationRow("Absolute", data.deviationAll, textColor, textColor)
    DeviationRow("Late", data.deviationLate, resultBlueColor, textColor)
}

@Composable
private fun LazyItemScope.analyticsRangeItem(
    helpZones: MutableMap<HelpTopic, Rect>,
    period: String,
    data: AnalyticsData,
) {
    Box(modifier = Modifier.helpZoneDisposable(helpZones, HelpTopic.STAT_RANGE)) {
        StatCard("RANGE OF DEVIATIONS", period) { rangeCardContent(data) }
    }
}

@Composable
private fun rangeCardContent(data: AnalyticsData) {
    RangeBar(
        data.rangeEarlyMs, data.rangeLateMs,
        data.earlyCount, data.periodWins, data.lateCount,
        data.topEarly, data.topLate,
    )
    Spacer(Modifier.height(4.dp))
    // The caption uses the base text color at 48% alpha, so it reads as secondary to the bar
    // above.
    BasicText(
        "The range where 97% of your results fall, with extreme outliers removed.",
        style = labelStyle(11.sp, color = getBaseTextColor(MaterialTheme.colorScheme).copy(alpha = 0.48f)),
    )
}
