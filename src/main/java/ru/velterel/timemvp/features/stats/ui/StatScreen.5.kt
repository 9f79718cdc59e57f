/*
 * Shows one statistic as a small faded label stacked above a larger semibold value, both centered
 * horizontally. Whole-number values get digit grouping before display.
 */
package ru.velterel.timemvp.features.stats.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.util.Locale

// ===========================================================================================================
// КОМПОНЕНТЫ
// ===========================================================================================================

@Composable
private fun CompactStat(value: String, label: String, textColor: Color) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label is emitted first, so it sits above the number.
        BasicText(
            text = label,
            style = labelStyle(size = 9.sp, color = textColor.copy(alpha = subtleText))
        )
        BasicText(
            text = formatNumber(value),
            style = metricStyle(16.sp, FontWeight.SemiBold, textColor)
        )
    }
}

// Groups digits with spaces; non-numeric values are returned unchanged
private fun formatNumber(value: String): String {
    // Decimals, blanks and whole numbers too large for a Long also fail here and show as given.
    val number = value.toLongOrNull() ?: return value
    // 1234567 becomes "1,234,567" and then "1 234 567".
    return String.format(Locale.US, "%,d", number).replace(',', ' ')
}
