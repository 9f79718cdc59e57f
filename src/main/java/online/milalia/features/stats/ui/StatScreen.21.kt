/*
 * Draws small pace charts and formats the text for a stats screen. drawPaceSparklineAxes plots a
 * nullable series inside the current canvas, with a padded vertical band, a zero line, axes, a
 * polyline broken at gaps and a marker on the last point. Callers supply minV, maxV and a nonzero
 * range. TrendSparkline is a self-contained composable that scales a non-null series itself.
 * DeviationRow uses formatMs and fmtFold to show a DeviationProfile's median offset and spread on
 * one line.
 */
package online.milalia.features.stats.ui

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
import online.milalia.features.stats.domain.entity.DeviationProfile

// ─────────────────────────────────────────────────────────────────────────────
// Detailed pace sparklines
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Draw a sparkline inside the already open [DrawScope] with:
 * - zero line at the correct y position
 * - vertical and horizontal axis lines at the edges
 * - the series polyline
 * - a marker on the last non-null point
 */
private fun DrawScope.drawPaceSparklineAxes(
    minV: Float,
    maxV: Float,
    range: Float,
    textColor: Color,
    axisAlpha: Float,
    values: List<Float?>,
    lineColor: Color,
) {
    val w = size.width
    val h = size.height
    // Values map into the band from pad to h - pad, so points and the marker stay off the top and
    // bottom edges.
    val pad = 6.dp.toPx()

    // Zero line.
    val zeroFraction = if (minV < 0f && maxV > 0f) (-minV / range) else -1f
    // zeroFraction is -1 unless the series straddles zero. For example, minV -2 and maxV 6 with
    // range 8 give 0.25, a quarter of the padded band above its bottom.
    if (zeroFraction in 0f..1f) {
        val zy = h - pad - (h - pad * 2f) * zeroFraction
        drawLine(
            color = textColor.copy(alpha = 0.15f),
            start = Offset(0f, zy),
            end = Offset(w, zy),
            strokeWidth = 1.dp.toPx(),
        )
    }

    // Axis lines.
    // Left vertical line (y-axis).
    drawLine(textColor.copy(alpha = axisAlpha), Offset(0f, 0f), Offset(0f, h), 1.dp.toPx())
    // Bottom horizontal line (x-axis).
    drawLine(textColor.copy(alpha = axisAlpha), Offset(0f, h), Offset(w, h), 1.dp.toPx())

    // Series line; a null value breaks the line.
    val path = Path()
    var pathStarted = false
    values.forEachIndexed { i, v ->
        if (v == null) { pathStarted = false; return@forEachIndexed }
        // Indices spread across the full width. With 5 values and w = 100, x is 0, 25, 50, 75,
        // 100. A lone value is centred.
        val x = if (values.size > 1) i * w / (values.size - 1) else w / 2f
        // v = minV lands at h - pad and v = maxV at pad.
        val y = h - pad - (v - minV) / range * (h - pad * 2)
        if (!pathStarted) { path.moveTo(x, y); pathStarted = true }
        else path.lineTo(x, y)
    }
    drawPath(path, lineColor, style = Stroke(1.5f.dp.toPx(), cap = StrokeCap.Round))

    // Last-point marker.
    val lastRealIdx = values.indexOfLast { it != null }
    // indexOfLast returns -1 for an empty or all-null list, so no marker is drawn.
    if (lastRealIdx >= 0) {
        val v = values[lastRealIdx]!!
        val lx = if (values.size > 1) lastRealIdx * w / (values.size - 1) else w / 2f
        val ly = h - pad - (v - minV) / range * (h - pad * 2)
        drawCircle(lineColor, 3.dp.toPx(), Offset(lx, ly))
    }
}

/** Draw a filled circle centred in the canvas. */
private fun DrawScope.drawPaceSparklineMarker(lineColor: Color) {
    // A radius of half the shorter side makes the circle span the canvas's smaller dimension.
    drawCircle(lineColor, (minOf(size.width, size.height)) / 2f)
}

@Composable
private fun TrendSparkline(values: List<Float>, color: Color) {
    // A series needs two points to form a line, and the x step divides by size - 1.
    if (values.size < 2) return
    Canvas(Modifier.fillMaxWidth().height(28.dp)) {
        val minV  = values.min(); val maxV = values.max()
        // The floor keeps a flat series from dividing by zero. Such a series is drawn along the
        // bottom margin.
        val range = (maxV - minV).coerceAtLeast(0.001f)
        val w = size.width; val h = size.height
        val path = Path()
        values.forEachIndexed { i, v ->
            val x = i * w / (values.size - 1)
            // Points fill the middle 85% of the height: minV maps to 0.925h and maxV to 0.075h.
            val y = h - ((v - minV) / range) * h * 0.85f - h * 0.075f
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color, style = Stroke(1.5f.dp.toPx(), cap = StrokeCap.Round))
        // The last index maps to x = w, so the marker sits at the right edge.
        val lx = w; val ly = h - ((values.last() - minV) / range) * h * 0.85f - h * 0.075f
        drawCircle(color, 3.dp.toPx(), Offset(lx, ly))
    }
}

/**
 * Turns a percentage into a factor, so 50 gives "÷1.5". Zero or negative gives "—", and anything
 * above 999 gives "÷>10".
 */
private fun fmtFold(pct: Double): String = when {
    pct <= 0   -> "—"
    pct > 999  -> "÷>10"
    else       -> "÷%.1f".format(1.0 + pct / 100.0)
}

@Composable
private fun DeviationRow(label: String, profile: DeviationProfile, labelColor: Color, textColor: Color, negated: Boolean = false) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        BasicText(label, style = labelStyle(11.sp, FontWeight.Medium, labelColor))
        // Negation changes only the shown value. The zero test on the next line still reads the
        // raw median.
        val displayMedian = if (negated) -profile.medianMs else profile.medianMs
        val txt = if (profile.medianMs != 0.0) "${formatMs(displayMedian)}  ${fmtFold(profile.stdPct)}" else "—"
        BasicText(txt, style = metricStyle(12.sp, FontWeight.Medium, textColor.copy(alpha = 0.88f)))
    }
}

private fun formatMs(ms: Double): String {
    val sign = if (ms < 0) "−" else "+"
    val abs = kotlin.math.abs(ms)
    // For example, -1500 gives "−1.50s" and 250 gives "+250ms". Zero shows as "+0ms".
    return if (abs >= 1000) "$sign%.2fs".format(abs / 1000) else "$sign%.0fms".format(abs)
}

private fun formatDuration(ms: Long): String {
    if (ms <= 0L) return "—"
    val s = ms / 1000L; val h = s / 3600L; val m = (s % 3600L) / 60L; val sec = s % 60L
    // For example, 3723000 gives "1h 02m 03s" and 65000 gives "1m 05s". Positive values under a
    // second show "0m 00s".
    return if (h > 0L) "${h}h %02dm %02ds".format(m, sec) else "%dm %02ds".format(m, sec)
}
