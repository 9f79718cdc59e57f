/*
 * Draws a histogram of timing errors in milliseconds on an x axis that runs from -scaleMax to
 * +scaleMax, with zero in the middle, and puts second-based tick labels underneath. Both rows use
 * the same left spacer, weight and end padding, so a fraction along the upper bar canvas lands on
 * the same pixel in the lower label canvas. Inside the bar canvas the drawing order sets the
 * layering: background zones, then the baseline and count gridlines, then dashed markers, then
 * bars on top. formatTick builds the bottom labels, and the accuracy value picks how many decimals
 * they show.
 */
package online.milalia.features.main.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import online.milalia.core.utils.Accuracy
import online.milalia.features.main.domain.DistribBucket
import online.milalia.ui_theme.getBaseTextColor
import online.milalia.ui_theme.resultBlueColor
import online.milalia.ui_theme.resultGreenColor
import online.milalia.ui_theme.resultRedColor

/**
 * Left inset for both rows; both rows must use this same constant or the bottom labels drift away
 * from the bars.
 */
val CHART_LABEL_WIDTH = 64.dp

/**
 * End padding for both canvases; like the left inset, it must match in both rows so the two
 * canvases have the same width.
 */
val CHART_SC_PAD      = 32.dp

/**
 * @param suppressErrorMs   If non-null, the bucket that contains this value (or the nearest
 *                          bucket) will display one fewer error -- interpolated by
 *                          [suppressReleaseFrac] so the bar changes smoothly instead of jumping.
 * @param suppressReleaseFrac 0f..1f progress of the release animation. At 0 the bar is one
 *                          count shorter than actual; at 1 it is back at full height.
 *                          Driven by the caller.
 */
@Composable
fun DistribChart(
    buckets: List<DistribBucket>,
    scaleMaxMs: Double,
    earlyMs: Double = 0.0,
    lateMs: Double = 0.0,
    absoluteMs: Double = 0.0,   // 0 = hidden
    accuracy: Accuracy = Accuracy.DECISECONDS,
    modifier: Modifier = Modifier,
    suppressErrorMs: Double? = null,
    suppressReleaseFrac: Float = 0f
) {
    // With no buckets nothing is drawn, not even the axis; this also keeps the later slot-width
    // division from dividing by a zero bucket count.
    if (buckets.isEmpty()) return

    // Interpolated count for the bar that will "absorb" the suppressed error gradually.
    // This is resolved inside effectiveBarCount() using suppressReleaseFrac.
    val suppressedEffectiveBarIdx = suppressErrorMs?.let { msVal: Double ->
        // Exact match first; nearest bucket as fallback
        buckets.indexOfFirst { b -> msVal >= b.startMs && msVal < b.endMs }.takeIf { it >= 0 }
            ?: buckets.indices.minByOrNull { idx -> abs(buckets[idx].centerMs - msVal) }
    }

    // One measurer is shared by both canvases for the count labels and the bottom tick labels.
    val textMeasurer  = rememberTextMeasurer()
    val gridColor     = getBaseTextColor(MaterialTheme.colorScheme).copy(alpha = 0.2f)
    val labelStyle = TextStyle(
        color      = getBaseTextColor(MaterialTheme.colorScheme).copy(alpha = 0.53f),
        fontSize   = 9.sp,
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Normal
    )
    val rawCount = buckets.maxOfOrNull { b: DistribBucket -> b.count } ?: 1
    // The count axis never tops out below 5, so a largest count of 2 draws at 2/5 of the usable
    // height instead of filling the canvas.
    val maxCount = maxOf(rawCount, 5)   // minimum axis top
    // Clamping to 1 keeps every division by scaleMax finite when the caller passes zero or a
    // negative value.
    val scaleMax = scaleMaxMs.coerceAtLeast(1.0)

    val centerLabelStyle = TextStyle(
        color      = getBaseTextColor(MaterialTheme.colorScheme).copy(alpha = 0.9f),
        fontSize   = 7.sp,
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Medium
    )
    // Style for the count labels drawn against the right edge of the bar canvas.
    val yLabelStyle = TextStyle(
        color      = getBaseTextColor(MaterialTheme.colorScheme).copy(alpha = 0.53f),
        fontSize   = 7.sp,
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Normal
    )

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Both rows: [CHART_LABEL_WIDTH Spacer] [Canvas weight(1f), end padding CHART_SC_PAD].
        // Top row: histogram canvas; Bottom row: tick label canvas
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Spacer(Modifier.width(CHART_LABEL_WIDTH))
            // This Column's only child (the canvas) must fill width.
            // verticalArrangement/horizontalAlignment don't affect single-child alignment.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = CHART_SC_PAD),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The histogram area is a fixed 48dp tall; everything vertical below is derived
                // from that height.
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                ) {
                    val w = size.width
                    val h = size.height
                    val topPad = 6.dp.toPx()        // space above histogram
                    // 2dp is kept below the baseline, so with h = 48dp the usable height is 40dp
                    // and the baseline sits at 46dp.
                    val usableH = h - 2.dp.toPx() - topPad
                    val baseLineY = topPad + usableH  // y coordinate of bars base / x-axis

                    // Maps ms to a 0..1 fraction; with scaleMax = 500, -250ms gives (-0.5 + 1) / 2
                    // = 0.25, and values past either end are pinned to 0 or 1.
                    fun xFromMs(ms: Double) =
                        ((ms / scaleMax + 1.0) / 2.0).toFloat().coerceIn(0f, 1f)

                    // The suppressed bar is the first bucket with startMs <= value < endMs, or
                    // otherwise the one whose centre is nearest; with count 3 and frac 0.4 it
                    // shows 2.4, and with count 1 and frac 0 it shows 0, which the barH check then
                    // skips.
                    fun effectiveBarCount(bucketIdx: Int, actualCount: Int): Float =
                        if (bucketIdx == suppressedEffectiveBarIdx)
                            (actualCount - 1 + suppressReleaseFrac).coerceAtLeast(0f)
                        else
                            actualCount.toFloat()

                    // The early marker is drawn on the negative side at -earlyMs; -1 means hidden
                    // and can't clash with a real position, because real positions are clamped to
                    // 0..1.
                    val xEarly =
                        if (earlyMs > 0.0) ((-earlyMs / scaleMax + 1.0) / 2.0).toFloat().coerceIn(0f, 1f) else -1f
                    // The late marker sits at +lateMs and is shown only for a positive value.
                    val xLate  =
                        if (lateMs  > 0.0) ((lateMs  / scaleMax + 1.0) / 2.0).toFloat().coerceIn(0f, 1f) else -1f
                    // The absolute marker is shown for any non-zero value, so a negative value
                    // lands left of centre.
                    val xAbs   =
                        if (absoluteMs != 0.0) ((absoluteMs / scaleMax + 1.0) / 2.0).toFloat().coerceIn(0f, 1f) else -1f

                    // Shaded background zones early/late
                    if (xEarly >= 0f) drawRect(
                        color   = resultRedColor.copy(alpha = 0.07f),
                        topLeft = Offset(0f, topPad),
                        size    = Size(w * xEarly, usableH)
                    )
                    // The late zone runs from the late marker to the right edge; the early zone
                    // mirrors it from the left edge.
                    if (xLate >= 0f) drawRect(
                        color   = resultBlueColor.copy(alpha = 0.07f),
                        topLeft = Offset(w * xLate, topPad),
                        size    = Size(w - w * xLate, usableH)
                    )

                    // Baseline at the bottom of the usable height, which is also where every bar
                    // starts.
                    drawLine(
                        color       = gridColor,
                        start       = Offset(0f, baseLineY),
                        end         = Offset(w, baseLineY),
                        strokeWidth = 1.dp.toPx()
                    )
                    // Chooses a step of 1, 2, 5 or 10 times a power of ten, aiming for about four
                    // count gridlines.
                    run {
                        val targetTicks = 4
                        val rawStep = maxCount / targetTicks.toDouble()
                        // Example: maxCount 40 gives rawStep 10, magnitude 10 and residual 1, so
                        // the step is 10 and the ticks are 10, 20, 30, 40.
                        val magnitude = Math.pow(10.0, floor(log10(rawStep.coerceAtLeast(1.0))))
                        val residual  = rawStep / magnitude
                        // Example: maxCount 13 gives rawStep 3.25 and residual 3.25, so the step
                        // is 2 and the ticks run 2 to 12; maxCount 5 gives a step of 1.
                        val niceStep  = (when {
                            residual <= 1.5 -> 1.0
                            residual <= 3.5 -> 2.0
                            residual <= 7.5 -> 5.0
                            else            -> 10.0
                        } * magnitude).toInt().coerceAtLeast(1)
                        var tick = niceStep
                        while (tick <= maxCount) {
                            // Same height scale as the bars, so a bar of that count reaches
                            // exactly this gridline.
                            val yC = baseLineY - (tick / maxCount.toFloat()) * usableH
                            val lbl = textMeasurer.measure(tick.toString(), yLabelStyle)
                            // Labels sit right-aligned against the canvas edge, vertically centred
                            // on their line, and each gridline stops 2dp short of its label.
                            drawText(lbl, topLeft = Offset(w - lbl.size.width, yC - lbl.size.height / 2f))
                            drawLine(
                                gridColor.copy(alpha = 0.1f),
                                Offset(0f, yC), Offset(w - lbl.size.width - 2.dp.toPx(), yC),
                                0.5.dp.toPx()
                            )
                            tick += niceStep
                        }
                    }

                    // Dash pattern of 4dp on and 3dp off, shared by all three marker lines.
                    val dashEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()), 0f)

                    // Early/late/absolute marker lines
                    if (xEarly >= 0f) drawLine(
                        resultRedColor.copy(alpha = 0.9f),
                        Offset(w * xEarly, 0f), Offset(w * xEarly, baseLineY),
                        1.dp.toPx(), pathEffect = dashEffect
                    )
                    // Markers run from the very top of the canvas, above the top padding, down to
                    // the baseline.
                    if (xLate >= 0f) drawLine(
                        resultBlueColor.copy(alpha = 0.9f),
                        Offset(w * xLate, 0f),  Offset(w * xLate, baseLineY),
                        1.dp.toPx(), pathEffect = dashEffect
                    )
                    if (xAbs >= 0f) drawLine(
                        Color.White.copy(alpha = 0.75f),
                        Offset(w * xAbs, 0f), Offset(w * xAbs, baseLineY),
                        1.dp.toPx(), pathEffect = dashEffect
                    )

                    // Bars
                    val slotW = w / buckets.size.toFloat()
                    // Each bar takes 60% of an equal slot per bucket, clamped to 0.5..3dp, so bar
                    // width depends on the bucket count and not on each bucket's ms span.
                    val barW  = (slotW * 0.6f).coerceIn(0.5.dp.toPx(), 3.dp.toPx())
                    buckets.forEachIndexed { idx: Int, bucket: DistribBucket ->
                        if (bucket.count == 0) return@forEachIndexed
                        // Only buckets wholly outside ±scaleMax are skipped; a bucket that partly
                        // overlaps is drawn at its clamped centre.
                        if (bucket.endMs < -scaleMax || bucket.startMs > scaleMax) return@forEachIndexed

                        // The bucket holding zero (startMs <= 0 < endMs) is green even when its
                        // centre is slightly off zero.
                        val crossesZero = bucket.startMs <= 0.0 && 0.0 < bucket.endMs
                        val barColor = when {
                            crossesZero      -> resultGreenColor
                            // Otherwise a bucket whose centre is below zero is red (early), and
                            // any other is blue.
                            bucket.centerMs < 0.0 -> resultRedColor
                            else                   -> resultBlueColor
                        }

                        val shown = effectiveBarCount(idx, bucket.count)
                        val barH  = (shown / maxCount) * usableH
                        // A suppressed bucket of count 1 at release 0 has zero height and is
                        // skipped.
                        if (barH <= 0f) return@forEachIndexed

                        val xCenter = w * xFromMs(bucket.centerMs)
                        // The bar's left edge is clamped so bars at the extremes stay fully inside
                        // the canvas.
                        val left    = (xCenter - barW / 2f).coerceIn(0f, w - barW)

                        drawRoundRect(
                            color        = barColor.copy(alpha = 0.9f),
                            topLeft      = Offset(left, baseLineY - barH),
                            size         = Size(barW, barH),
                            cornerRadius = CornerRadius(1.5.dp.toPx())
                        )
                    }
                }
            }
        }

        // Bottom row: tick labels aligned with canvas x coords
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Spacer(Modifier.width(CHART_LABEL_WIDTH))
            // Same weight and end padding as the bar canvas, so w here equals the bar canvas
            // width.
            Canvas(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = CHART_SC_PAD)
                    .height(10.dp)
            ) {
                val w = size.width
                // The fixed fractions match xFromMs: 0.25 corresponds to -scaleMax / 2 and 0.75 to
                // +scaleMax / 2.
                listOf(
                    0f to formatTick(accuracy, -scaleMax),
                    0.25f to formatTick(accuracy, -scaleMax / 2),
                    0.5f to formatTick(accuracy, 0.0),
                    0.75f to formatTick(accuracy, scaleMax / 2),
                    1f to formatTick(accuracy, scaleMax)
                ).forEach { (frac: Float, label: String) ->
                    val measured = textMeasurer.measure(label, labelStyle)
                    val xT = w * frac - measured.size.width / 2f
                    // Labels are centred on their fraction, then clamped so the first and last
                    // ones don't spill past the canvas edges.
                    drawText(measured, topLeft = Offset(xT.coerceIn(0f, w - measured.size.width), 0f))
                }
            }
        }
    }
}

/**
 * Converts ms to seconds; zero is a bare "0", positive values get "+", and negative values get
 * their minus from the format, so 1500ms at DECISECONDS gives "+1.5" while 250ms at SECONDS rounds
 * to "+0". String.format uses the default locale, so the decimal separator can vary.
 */
private fun formatTick(accuracy: Accuracy, ms: Double): String {
    if (ms == 0.0) return "0"
    val sign = if (ms > 0) "+" else ""
    return when (accuracy) {
        Accuracy.SECONDS -> "$sign${"%.0f".format(ms / 1000.0)}"
        Accuracy.DECISECONDS -> "$sign${"%.1f".format(ms / 1000.0)}"
        Accuracy.CENTISECONDS -> "$sign${"%.2f".format(ms / 1000.0)}"
        Accuracy.MILLISECONDS  -> "$sign${"%.3f".format(ms / 1000.0)}"
    }
}
