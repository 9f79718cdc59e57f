/*
 * Draws the stats screen's sparklines, a deviation row, and text formatters. Both sparklines scale
 * each value by (v - minV) / range and flip it, so the minimum sits low and the maximum sits high.
 * The pace canvas takes minV, maxV and range from its caller, while TrendSparkline computes them
 * from its own list. The formatting helpers are pure functions that build display strings.
 */
package ru.velterel.timemvp.features.stats.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.exp
import kotlin.math.ln
import ru.velterel.timemvp.features.stats.domain.entity.DeviationProfile

// ── Pace sparkline canvas block ───────────────────────────────────────────────

private fun DrawScope.paceSparklineCanvas(
    minV: Float,
    maxV: Float,
    range: Float,
    textColor: Color,
    axisAlpha: Float,
    values: List<Float?>,
    lineColor: Color,
) {
    val w   = size.width
    val h   = size.height
    val pad = 6.dp.toPx()

    // Zero-line
    val zeroFraction = if (minV < 0f && maxV > 0f) -minV / range else -1f
    // zeroFraction is -1 unless zero lies strictly inside the range, which skips the line. For
    // example, minV = -2, maxV = 6 and range = 8 give 0.25, so the line sits a quarter of the way
    // up the padded height.
    if (zeroFraction in 0f..1f) {
        val zy = h - pad - (h - 2f * pad) * zeroFraction
        drawLine(
            color       = textColor.copy(alpha = 0.15f),
            start       = Offset(0f, zy),
            end         = Offset(w, zy),
            strokeWidth = 1.dp.toPx(),
        )
    }
    // Axes
    drawLine(textColor.copy(alpha = axisAlpha), Offset(0f, 0f), Offset(0f, h), 1.dp.toPx())
    drawLine(textColor.copy(alpha = axisAlpha), Offset(0f, h),  Offset(w, h),  1.dp.toPx())

    // Polyline — segment ends at each null; only drawn when ≥ 2 consecutive points exist.
    val path      = Path()
    // A null resets this flag, so the next real point starts a new subpath with moveTo. A lone
    // point between nulls therefore adds no visible stroke.
    var segmentOpen = false
    values.forEachIndexed { i, v ->
        if (v == null) { segmentOpen = false; return@forEachIndexed }
        // Indices are spread evenly across the width, and a single value is centred. With 5 values
        // and w = 200, index 2 lands at x = 100.
        val x = if (values.size > 1) i * w / (values.size - 1) else w / 2f
        // Canvas y grows downward, so minV maps to h - pad and minV + range maps to pad.
        val y = h - pad - ((v - minV) / range) * (h - 2f * pad)
        if (!segmentOpen) { path.moveTo(x, y); segmentOpen = true }
        else               { path.lineTo(x, y) }
    }
    drawPath(path, lineColor, style = Stroke(width = 1.5f.dp.toPx(), cap = StrokeCap.Round))

    // End-dot on last real point.
    val lastRealIdx = values.indexOfLast { it != null }
    if (lastRealIdx >= 0) {
        // The non-null assertion holds because indexOfLast only returns an index whose value is
        // non-null.
        val v  = values[lastRealIdx]!!
        val ex = if (values.size > 1) lastRealIdx * w / (values.size - 1) else w / 2f
        val ey = h - pad - ((v - minV) / range) * (h - 2f * pad)
        drawCircle(lineColor, radius = 3.dp.toPx(), center = Offset(ex, ey))
    }
}

/**
 * Fills the smaller side of the draw area with a circle at its default centre.
 */
private fun DrawScope.paceSparklineEndDot(lineColor: Color) =
    drawCircle(lineColor, radius = size.minDimension / 2f)

// ── Trend sparkline ───────────────────────────────────────────────────────────

@Composable
private fun TrendSparkline(
    values: List<Float>,
    color:  Color,
) {
    // At least two points are required because x divides by size - 1.
    if (values.size < 2) return
    Canvas(modifier = Modifier.fillMaxWidth().height(28.dp)) {
        val minV = values.min(); val maxV = values.max()
        // The floor avoids dividing by zero when all values are equal. All points then sit at
        // 0.925 h.
        val range = (maxV - minV).coerceAtLeast(0.001f)
        val w = size.width; val h = size.height
        val path = Path()
        values.forEachIndexed { i, v ->
            val x = i * w / (values.size - 1)
            // Values fill the band from 7.5% to 92.5% of the height. With h = 28, the minimum
            // draws at y = 25.9 and the maximum at y = 2.1.
            val y = h - ((v - minV) / range) * h * 0.85f - h * 0.075f
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color, style = Stroke(width = 1.5f.dp.toPx(), cap = StrokeCap.Round))
        // The end dot's x is w because the last index always maps to the full width.
        val ex = w; val ey = h - ((values.last() - minV) / range) * h * 0.85f - h * 0.075f
        drawCircle(color, radius = 3.dp.toPx(), center = Offset(ex, ey))
    }
}

// ── DeviationRow: median Δ + fold symbol ──────────────────────────────────────

private fun fmtFold(pct: Double) = when {
    // A spread of 50% shows as ÷1.5, and a spread of 999% shows as ÷11.0.
    pct <= 0.0  -> "—"
    pct > 999.0 -> "÷>10"
    else        -> "÷${"%.1f".format(1.0 + pct / 100.0)}"
}

@Composable
private fun DeviationRow(
    label:      String,
    profile:    DeviationProfile,
    labelColor: Color,
    textColor:  Color,
    negated:    Boolean = false,
) {
    Row(
        modifier              = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment     = Alignment.CenterVertically,
    ) {
        BasicText(label, style = labelStyle(11.sp, FontWeight.Medium, labelColor))
        BasicText(
            text = if (profile.medianMs != 0.0) {
                val displayMs = if (negated) -profile.medianMs else profile.medianMs
                "${formatMs(displayMs)}  ${fmtFold(profile.stdPct)}"
            } else "—",
            style = metricStyle(12.sp, FontWeight.Medium, textColor.copy(alpha = 0.88f)),
        )
    }
}

// ── Pure helpers ──────────────────────────────────────────────────────────────

private fun formatMs(ms: Double): String {
    // Zero gets a plus sign, and negatives use a Unicode minus.
    val sign  = if (ms < 0) "−" else "+"
    val absMs = Math.abs(ms)
    // 1534 gives "+1.53s" and -250 gives "−250ms". Rounding lets 999.6 print as "+1000ms".
    return if (absMs >= 1_000.0) "${sign}%.2fs".format(absMs / 1_000.0)
    else                         "${sign}%.0fms".format(absMs)
}

private fun formatDuration(ms: Long): String {
    if (ms <= 0L) return "—"
    // Integer division drops leftover milliseconds. 3,725,000 gives "1h 02m 05s" and 65,000 gives
    // "1m 05s".
    val totalSec = ms / 1_000L
    val h = totalSec / 3_600L
    val m = (totalSec % 3_600L) / 60L
    val s = totalSec % 60L
    return if (h > 0L) "${h}h ${"%02d".format(m)}m ${"%02d".format(s)}s"
    else               "%dm %02ds".format(m, s)
}

/**
 * Geometric mean of the positive values, computed as `exp(Σ ln(x) / n)`.
 * Returns 0.0 when there are no positive values.
 */
private fun geometricMean(values: List<Double>): Double {
    val valid = values.filter { it > 0.0 }
    if (valid.isEmpty()) return 0.0
    // Averaging logarithms avoids the overflow a direct product of many large values could reach.
    val logSum = valid.sumOf { ln(it) }
    return exp(logSum / valid.size)
}
