/*
 * Draws a period summary card from one AnalyticsData value: a coins and play-time row, a row of
 * three compact counters, and an optional pace and practice strip. The function holds no state of
 * its own, so every label and number is recomputed from data and the theme text color on each
 * recomposition. Shared helpers labelStyle, metricStyle, formatDuration, CompactStat and the
 * subtleText alpha set the look. This code only chooses which value goes where and when the last
 * strip appears.
 */
package ru.velterel.timemvp.features.stats.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velterel.timemvp.features.stats.domain.entity.AnalyticsData
import ru.velterel.timemvp.ui_theme.getBaseTextColor
import ru.velterel.timemvp.ui_theme.resultGreenColor

/**
 * Fill for the whole card, declared at file level so it is built once rather than on every
 * recomposition.
 */
private val cardBg = Color(0xFF1A1A1A)

@Composable
private fun SummaryHeader(data: AnalyticsData) {
    // Resolved once per recomposition and reused by every label and value; labels are dimmed by
    // copying it at the subtleText alpha rather than by picking another color.
    val textColor = getBaseTextColor(MaterialTheme.colorScheme)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(cardBg)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Main metrics row: Coins + Play Time
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom
        ) {
            // The coin column stays left-aligned, and the row's SpaceBetween arrangement pushes
            // the play-time column to the opposite edge.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                BasicText(
                    "SERENITY COINS",
                    style = labelStyle(9.sp, color = textColor.copy(alpha = subtleText))
                )
                // Always two decimals in the default locale, so 3.14159 shows as 3.14, and a
                // locale that uses comma decimals shows 3,14.
                BasicText(
                    String.format("%.2f", data.periodScm),
                    style = metricStyle(16.sp, FontWeight.SemiBold, textColor)
                )
            }
            // End alignment keeps the play-time label and value flush right, mirroring the coin
            // column on the left.
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                BasicText(
                    "PLAY TIME",
                    style = labelStyle(9.sp, color = textColor.copy(alpha = subtleText))
                )
                // The raw millisecond count is passed unchanged, and formatDuration alone decides
                // how it reads.
                BasicText(
                    formatDuration(data.periodPlayTimeMs),
                    style = metricStyle(16.sp, FontWeight.SemiBold, textColor)
                )
            }
        }

        // Compact stats row: Sessions, Attempts, Wins
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Counts are shown with plain toString, so no grouping or locale formatting is applied
            // to large values.
            CompactStat(
                value = data.periodSessionsCount.toString(),
                label = "SESSIONS",
                textColor = textColor
            )
            CompactStat(
                value = data.periodAttempts.toString(),
                label = "ATTEMPTS",
                textColor = textColor
            )
            // Only wins use resultGreenColor instead of the theme text color, which sets them
            // apart from sessions and attempts.
            CompactStat(
                value = data.periodWins.toString(),
                label = "WINS",
                textColor = resultGreenColor
            )
        }

        // Pace + Density row (if available)
        if (data.paceOfPlayPerMin > 0.0 || data.practiceDensityMinPerDay > 0.0) {
            // Reached when either pace or practice is positive; if both are zero, negative or NaN,
            // the whole strip is left out.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF111111), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    BasicText(
                        "PACE OF PLAY",
                        style = labelStyle(8.sp, color = textColor.copy(alpha = subtleText))
                    )
                    // Each value checks its own sign, so a pace of 2.34 with practice 0 shows "2.3
                    // att/min" beside a dash.
                    BasicText(
                        if (data.paceOfPlayPerMin > 0.0) String.format("%.1f att/min", data.paceOfPlayPerMin) else "—",
                        style = metricStyle(13.sp, FontWeight.SemiBold, textColor)
                    )
                }
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    BasicText(
                        "PRACTICE",
                        style = labelStyle(8.sp, color = textColor.copy(alpha = subtleText))
                    )
                    // One decimal, so 12.56 shows as 12.6 min/day; a zero or negative value shows
                    // a dash even while the strip is visible because of pace.
                    BasicText(
                        if (data.practiceDensityMinPerDay > 0.0) String.format("%.1f min/day", data.practiceDensityMinPerDay) else "—",
                        style = metricStyle(13.sp, FontWeight.SemiBold, textColor)
                    )
                }
            }
        }
    }
}
