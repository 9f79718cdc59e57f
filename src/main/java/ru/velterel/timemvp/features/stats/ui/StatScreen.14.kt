/*
 * Draws a statistics list of attempt bars, one row per attempt, on a shared horizontal scale.
 * AttemptBarsSection finds the largest absolute error across all bars and passes it to every
 * AttemptBarRow, so bar lengths stay comparable between rows. Each row picks a result colour,
 * formats the duration and signed error text, then lays out a number column, a time column and a
 * Canvas that delegates drawing to drawAttemptBar. Two small helpers run a toggle callback and
 * flip a thumb icon for thumb-down sessions.
 */
package ru.velterel.timemvp.features.stats.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import ru.velterel.timemvp.features.stats.domain.entity.AttemptBarData
import ru.velterel.timemvp.features.stats.domain.entity.SessionTreeData
import ru.velterel.timemvp.ui_theme.baseBackgroundColor
import ru.velterel.timemvp.ui_theme.baseTextColor
import ru.velterel.timemvp.ui_theme.resultBlueColor
import ru.velterel.timemvp.ui_theme.resultGreenColor
import ru.velterel.timemvp.ui_theme.resultRedColor

fun invokeToggle(onToggle: () -> Unit) {
    onToggle()
}

// A thumb-down session flips the thumb icon upside down.
fun applyThumbRotation(session: SessionTreeData, graphicsLayer: GraphicsLayerScope) {
    if (session.thumbUp == false) graphicsLayer.rotationZ = 180f
}

// AttemptBarsSection: 3 dp vertical gap between bars.
@Composable
private fun AttemptBarsSection(bars: List<AttemptBarData>) {
    // maxOf needs at least one bar. The floor of 1.0 keeps the scale nonzero when every error is
    // 0; errors of -250 and 100 ms give a scale of 250.
    val maxAbs = bars.maxOf { abs(it.errorMs) }.coerceAtLeast(1.0)
    Column(
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        bars.forEach { AttemptBarRow(it, maxAbs) }
    }
}

/**
 * Each row shares maxAbsMs from the section so that its bar is drawn to the same scale as the
 * others.
 */
@Composable
private fun AttemptBarRow(bar: AttemptBarData, maxAbsMs: Double) {
    // A win is always green whatever the error sign; otherwise a negative error is red, and zero
    // or positive is blue.
    val barColor  = when {
        bar.isWin -> resultGreenColor
        bar.errorMs < 0 -> resultRedColor
        else -> resultBlueColor
    }
    val textColor = MaterialTheme.colorScheme.baseTextColor
    val bgColor   = MaterialTheme.colorScheme.baseBackgroundColor
    val textMeasurer = rememberTextMeasurer()

    // The duration precision follows accuracy directly; 1234 ms at accuracy 2 gives "1.23", and a
    // duration of 0 shows no time.
    val timeStr = if (bar.durationMs > 0L)
        "%.${bar.accuracy}f".format(bar.durationMs / 1000.0)
    else ""
    val errorText = if (bar.isWin) ""
    else {
        val absVal = abs(bar.errorMs / 1000.0)
        // Accuracy values other than 0, 1 and 3 fall back to two decimals.
        val fmt = when (bar.accuracy) { 0 -> "%.0f"; 1 -> "%.1f"; 3 -> "%.3f"; else -> "%.2f" }
        // Dropping one leading zero shortens sub-second values; -450 ms at two decimals becomes
        // "0.45", then ".45", then "-.45".
        val raw = fmt.format(absVal).removePrefix("0")
        if (bar.errorMs < 0) "-$raw" else raw
    }

    val valueStyle = TextStyle(color = barColor, fontSize = 9.sp,
        fontWeight = FontWeight.Normal, fontFamily = FontFamily.Monospace)
    // The text is measured only when there is an error label, so wins pass null to the bar
    // drawing.
    val measuredText =
        if (errorText.isNotEmpty()) textMeasurer.measure(errorText, valueStyle) else null

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 1.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed 20 dp number column → bar start is identical across all rows.
        BasicText(
            text = bar.number.toString(),
            modifier = Modifier.width(20.dp),
            style = labelStyle(9.sp, color = textColor.copy(alpha = 0.43f)),
        )
        // Time column: fixed 44 dp slot, so all bar origins are identical regardless of the inner text length.
        BasicText(
            text = timeStr,
            modifier = Modifier.width(44.dp),
            style = TextStyle(color = barColor, fontSize = 11.sp,
                fontWeight = FontWeight.Normal, fontFamily = FontFamily.Monospace),
        )
        // Bar area: fills remaining width.
        Canvas(modifier = Modifier.weight(1f).height(20.dp)) {
            drawAttemptBar(maxAbsMs, bar, textColor, measuredText, bgColor, this)
        }
    }
}
