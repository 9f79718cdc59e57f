/*
 * Builds rows and display strings for the stats screen. CardMetricRow puts a label, with an
 * optional note under it, at the start of a full-width row and a value at its end. The format
 * helpers turn raw numbers into text and show an em dash when a value is zero or negative.
 * TreeYearRow passes one year's totals to TreeRow as the unindented top level of the tree, with a
 * bold label.
 */
package online.milalia.features.stats.ui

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
import kotlin.math.roundToInt
import online.milalia.ui_theme.baseTextColor

/**
 * All text colors in the row come from the theme's base text color: the label is drawn at 0.73
 * alpha, the note at the subtleText alpha, and the value at full color unless valueColor is given.
 */
@Composable
private fun CardMetricRow(
    label: String,
    value: String,
    /** [Color.Unspecified] ⇒ использовать базовый цвет текста темы. */
    valueColor: Color = Color.Unspecified,
    note: String? = null,
) {
    val base = MaterialTheme.colorScheme.baseTextColor
    // SpaceBetween pushes the label column to the start and the value to the end of the row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            BasicText(
                label,
                style = labelStyle(size = 11.sp, weight = FontWeight.Medium, color = base.copy(alpha = 0.73f)),
            )
            // Without a note the label column holds one line, so the row stays shorter.
            if (note != null) {
                BasicText(
                    note,
                    style = labelStyle(size = 9.sp, color = base.copy(alpha = subtleText)),
                )
            }
        }
        BasicText(
            value,
            style = metricStyle(
                size = 12.sp,
                weight = FontWeight.Medium,
                color = if (valueColor == Color.Unspecified) base else valueColor,
            ),
        )
    }
}

/** Геометрия уже в `ms`; округляем до целого. */
private fun formatGeomMs(ms: Double, @Suppress("UNUSED_PARAMETER") early: Boolean): String =
    if (ms <= 0.0) "—"
    else ms.roundToInt().toString()

/**
 * Прикиды на 3: попыток в среднем на один правдивый 3 (≈обратная доля, не геом).
 * Большие значения разделяем пробелами (визуально как «тысячи»), суффикс десятых — когда ≥ 1000.
 */
private fun formatAttemptsPerWin(attempts: Int, trueThreeWins: Int): String {
    // Guards the division below, so that zero wins shows a dash instead of an infinite or NaN
    // ratio.
    if (trueThreeWins <= 0) return "—"
    val ratio = attempts.toDouble() / trueThreeWins.toDouble()
    return if (ratio >= 1000.0) {
        val whole = ratio.toLong()
        // The tenth is cut off, not rounded. For example, 12345 attempts over 10 wins gives
        // 1234.5, so whole is 1234 and tenth is 5. In a locale that groups with commas this prints
        // "1 234.5".
        val tenth = ((ratio - whole) * 10.0).toLong()
        val grouped = String.format("%,d", whole).replace(',', ' ')
        "$grouped.$tenth"
    } else {
        // Below 1000 the ratio is rounded to one decimal, so 7 attempts over 2 wins prints "3.5".
        String.format("%.1f", ratio)
    }
}

private fun formatLucky(value: Double): String =
    when {
        // A lucky index of zero or less shows as a dash, and any other value prints with two
        // decimals.
        value <= 0.0 -> "—"
        else -> String.format("%.2f", value)
    }

/**
 * The caller owns the expansion state and passes it in through expanded, then updates it in
 * onClick.
 */
@Composable
private fun TreeYearRow(
    year: Int,
    attempts: Int,
    geomEarlyMs: Double,
    geomLateMs: Double,
    trueThreeWins: Int,
    luckyIndex: Double,
    expanded: Boolean,
    onClick: () -> Unit,
    helpMode: Boolean = false,
) {
    // Строка года — верхний уровень дерева, без отступа.
    TreeRow(
        indent = 0.dp,
        label = year.toString(),
        attempts = attempts,
        geomEarlyMs = geomEarlyMs,
        geomLateMs = geomLateMs,
        wins = trueThreeWins,
        lucky = luckyIndex,
        expanded = expanded,
        labelStyle = metricStyle(
            size = 14.sp,
            weight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.baseTextColor,
        ),
        onClickTree = onClick,
        helpModeEnabled = helpMode,
    )
}
