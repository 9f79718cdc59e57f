/*
 * Renders the period summary of an AnalyticsData as small composables. Each summaryHeader function
 * turns one metric into a string and hands it to SummaryValue, while SummaryStat stacks a faded
 * label above any such value slot. Counts pass through formatNumber for digit grouping, rates fall
 * back to a dash unless positive, and the coin amount is drawn beside an icon in a Row.
 */
package online.milalia.features.stats.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.milalia.features.stats.domain.entity.AnalyticsData
import online.milalia.ui_lib.CoinIcon
import online.milalia.ui_theme.resultGreenColor

/**
 * Alpha factor applied to the label colour in SummaryStat, so labels draw at 60% of the text
 * colour's opacity.
 */
private val subtleText = 0.6f

@Composable
private fun summaryHeaderDuration(data: AnalyticsData, textColor: Color) {
    SummaryValue(text = formatDuration(data.periodPlayTimeMs), color = textColor)
}

@Composable
private fun summaryHeaderSessions(data: AnalyticsData, textColor: Color) {
    SummaryValue(text = formatNumber(data.periodSessionsCount.toString()), color = textColor)
}

@Composable
private fun summaryHeaderAttempts(data: AnalyticsData, textColor: Color) {
    SummaryValue(text = formatNumber(data.periodAttempts.toString()), color = textColor)
}

/**
 * Ignores any caller colour and always uses the result green; 12 wins and a periodPrecise of 30
 * read "12/30".
 */
@Composable
private fun summaryHeaderWins(data: AnalyticsData) {
    SummaryValue(
        text = "${formatNumber(data.periodWins.toString())}/${formatNumber(data.periodPrecise.toString())}",
        color = resultGreenColor,
    )
}

@Composable
private fun summaryHeaderScm(data: AnalyticsData, textColor: Color) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoinIcon(modifier = Modifier.size(14.dp))
        Spacer(modifier = Modifier.width(4.dp))
        // Always two decimals, with the decimal separator taken from the default locale, so 3.456
        // shows as 3.46.
        SummaryValue(text = String.format("%.2f", data.periodScm), color = textColor)
    }
}

@Composable
private fun summaryHeaderPace(data: AnalyticsData, textColor: Color) {
    // A zero or negative pace shows a dash; a positive one gets one decimal place, so 2.34 shows
    // as "2.3 att/min".
    SummaryValue(
        text = if (data.paceOfPlayPerMin > 0) String.format("%.1f att/min", data.paceOfPlayPerMin) else "—",
        color = textColor,
    )
}

@Composable
private fun summaryHeaderDensity(data: AnalyticsData, textColor: Color) {
    // Same fallback as pace: only a positive density is shown as a number, such as "12.0 min/day".
    SummaryValue(
        text = if (data.practiceDensityMinPerDay > 0) String.format("%.1f min/day", data.practiceDensityMinPerDay) else "—",
        color = textColor,
    )
}

@Composable
private fun SummaryStat(
    label: String,
    textColor: Color,
    value: @Composable () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        BasicText(
            text = label,
            style = labelStyle(size = 9.sp, color = textColor.copy(alpha = subtleText)),
        )
        value()
    }
}

@Composable
private fun SummaryValue(text: String, color: Color) {
    BasicText(text = text, style = metricStyle(size = 14.sp, weight = FontWeight.SemiBold, color = color))
}

// Groups digits with spaces; non-numeric input is returned unchanged.
private fun formatNumber(value: String): String {
    val number = value.toLongOrNull() ?: return value
    // Under a locale that groups digits with commas, 1234567 becomes "1,234,567" and then "1 234
    // 567".
    return "%,d".format(number).replace(',', ' ')
}
