/*
 * Builds parts of a statistics screen in Compose: a label/value row with an optional note, text
 * formatters for metric values, and year and month rows of a tree. The formatters show a dash when
 * a value is zero or below, or when there are no wins to divide by. Year and month rows pass the
 * same metrics and click callback to TreeRow and differ only in indent and text style. All text
 * colors start from getBaseTextColor for the current MaterialTheme color scheme, with alpha
 * lowering the weight of secondary text.
 */
package ru.velterel.timemvp.features.stats.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.roundToInt
import ru.velterel.timemvp.ui_theme.getBaseTextColor

// Alpha for secondary notes under labels.
private val subtleText = 0.85f

/** Строка карты: лейбл + значение, под лейблом — необязательная заметка. */
@Composable
private fun CardMetricRow(
    label: String,
    value: String,
    valueColor: Color = Color.Unspecified,
    note: String? = null
) {
    // The base color is read once and reused for the label, the note and, by default, the value.
    val textColor = getBaseTextColor(MaterialTheme.colorScheme)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label and note stack on the left while SpaceBetween pushes the value to the far
        // right edge.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            BasicText(label, style = labelStyle(11.sp, FontWeight.Medium, textColor.copy(alpha = 0.73f)))
            if (note != null) {
                BasicText(
                    note,
                    style = labelStyle(9.sp, color = textColor.copy(alpha = subtleText))
                )
            }
        }
        // Color.Unspecified serves as a marker for no override, so the value falls back to the
        // base text color.
        BasicText(
            value,
            style = metricStyle(12.sp, FontWeight.Medium, if (valueColor == Color.Unspecified) textColor else valueColor)
        )
    }
}

/**
 * A value of zero or below shows a dash; otherwise the milliseconds are rounded to a whole number,
 * so 123.6 becomes "124".
 */
private fun formatGeomMs(ms: Double, early: Boolean): String =
    if (ms <= 0.0) "—" else ms.roundToInt().toString()

/**
 * Returns attempts divided by true-three wins, or a dash when there are no such wins, which also
 * avoids dividing by zero.
 */
private fun formatAttemptsPerWin(attempts: Int, trueThreeWins: Int): String {
    if (trueThreeWins <= 0) return "—"
    val ratio = attempts.toDouble() / trueThreeWins.toDouble()
    // Large ratios are grouped with spaces and keep one truncated decimal, so 12345 attempts over
    // 10 wins gives 1234.5 and prints "1 234.5"; smaller ratios such as 7/2 print as "3.5".
    return if (ratio >= 1000) {
        val intPart = ratio.toLong()
        val frac = ((ratio - intPart) * 10).toLong()
        "%s.%d".format("%,d".format(Locale.US, intPart).replace(',', ' '), frac)
    } else {
        "%.1f".format(ratio)
    }
}

/**
 * A value of zero or below shows a dash; otherwise it prints two decimals.
 */
private fun formatLucky(l: Double): String =
    if (l <= 0.0) "—" else "%.2f".format(l)

// ─── Tree rows (иерархия Год → Месяц) ───────────────────────────────────────

@Composable
private fun TreeYearRow(
    year: Int, attempts: Int, geomEarlyMs: Double, geomLateMs: Double,
    trueThreeWins: Int, luckyIndex: Double,
    expanded: Boolean, onClick: () -> Unit
) {
    // Year rows use zero indent and a larger bold style to stand above month rows.
    TreeRow(
        indent = 0.dp,
        label = year.toString(),
        attempts = attempts,
        geomEarlyMs = geomEarlyMs,
        geomLateMs = geomLateMs,
        trueThreeWins = trueThreeWins,
        luckyIndex = luckyIndex,
        expanded = expanded,
        style = metricStyle(14.sp, FontWeight.Bold, getBaseTextColor(MaterialTheme.colorScheme)),
        onClick = onClick
    )
}

@Composable
private fun TreeMonthRow(
    label: String, attempts: Int, geomEarlyMs: Double, geomLateMs: Double,
    trueThreeWins: Int, luckyIndex: Double,
    expanded: Boolean, onClick: () -> Unit
) {
    // Month rows are indented 12 dp and use slightly dimmer, lighter text than year rows.
    TreeRow(
        indent = 12.dp,
        label = label,
        attempts = attempts,
        geomEarlyMs = geomEarlyMs,
        geomLateMs = geomLateMs,
        trueThreeWins = trueThreeWins,
        luckyIndex = luckyIndex,
        expanded = expanded,
        style = metricStyle(13.sp, FontWeight.Medium, getBaseTextColor(MaterialTheme.colorScheme).copy(alpha = 0.9f)),
        onClick = onClick
    )
}
