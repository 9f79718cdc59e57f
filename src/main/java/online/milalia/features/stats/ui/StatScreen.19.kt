/*
 * Draws timing-error visuals for attempts on a Compose canvas: one horizontal bar per attempt
 * showing its signed error from a center line, and a small histogram of errors across many
 * attempts. Both map error magnitudes onto a symmetric range whose half-width is at least 1 ms.
 * drawAttemptBar runs inside a caller's canvas and takes the shared scale maximum and an optional
 * pre-measured label. MiniHistogram buckets the errors itself. In both, wins are green, negative
 * errors red and positive errors blue.
 */
package online.milalia.features.stats.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.milalia.features.stats.domain.entity.AttemptBarData
import online.milalia.ui_theme.baseTextColor
import online.milalia.ui_theme.resultBlueColor
import online.milalia.ui_theme.resultGreenColor
import online.milalia.ui_theme.resultRedColor
import kotlin.math.abs

/**
 * Maps maxAbsMs to half the width; e.g. w=200, maxAbsMs=50, errorMs=-25 gives fraction 0.5 and a
 * 50 px red bar from x=50 to the center at 100, while errors beyond maxAbsMs clamp to the full
 * half-width.
 */
private fun DrawScope.drawAttemptBar(
    maxAbsMs: Double,
    bar: AttemptBarData,
    textColor: Color,
    measuredText: TextLayoutResult?,
    bgColor: Color,
) {
    val w = size.width
    val h = size.height
    val cx = w / 2f
    val cy = h / 2f

    // The 1.0 floor keeps the divisor positive when maxAbsMs is zero or negative.
    val scaleMax = maxAbsMs.coerceAtLeast(1.0)
    val fraction = (abs(bar.errorMs) / scaleMax).coerceIn(0.0, 1.0).toFloat()
    val barLen = cx * fraction
    val barH = 2.dp.toPx()
    val dotR = 3.5f.dp.toPx()
    val textGap = 3.dp.toPx()
    val cornerR = CornerRadius(barH / 2f)

    // center marker line — subtle
    drawLine(
        color = textColor.copy(alpha = 0.12f),
        start = Offset(cx, 0f),
        end = Offset(cx, h),
        strokeWidth = 0.8f.dp.toPx(),
    )

    // Wins are checked first, so a win draws only the dot, never a bar or label, whatever the sign
    // of errorMs; a non-win with errorMs of exactly 0 falls to the blue branch with a zero-length
    // bar.
    if (bar.isWin) {
        // win — solid green dot at center
        drawCircle(color = resultGreenColor, radius = dotR, center = Offset(cx, cy))
    } else if (bar.errorMs < 0) {
        // negative error — red bar left of center
        drawRoundRect(
            color = resultRedColor,
            topLeft = Offset(cx - barLen, cy - barH / 2f),
            size = Size(barLen, barH),
            cornerRadius = cornerR,
        )
        if (measuredText != null) {
            val tw = measuredText.size.width.toFloat()
            val th = measuredText.size.height.toFloat()
            // When the label would cross x=0, it moves to just right of the bar tip, capped so its
            // right edge stays at the center; e.g. cx=100, barLen=90, gap=3, tw=20 gives -13, then
            // min(13, 80)=13.
            var margin = (cx - barLen - textGap - tw) // left of the bar end
            if (margin < 0) { // if text not fits then draw on right side
                margin = (cx - barLen + textGap).coerceAtMost(cx - tw)
            }
            val y = cy - th / 2f
            // A 1 px padded background rect hides the bar and center line behind the label.
            drawRect(color = bgColor, topLeft = Offset(margin - 1f, y - 1f), size = Size(tw + 2f, th + 2f))
            drawText(measuredText, topLeft = Offset(margin, y))
        }
    } else {
        // positive error — blue bar right of center
        drawRoundRect(
            color = resultBlueColor,
            topLeft = Offset(cx, cy - barH / 2f),
            size = Size(barLen, barH),
            cornerRadius = cornerR,
        )
        if (measuredText != null) {
            val tw = measuredText.size.width.toFloat()
            val th = measuredText.size.height.toFloat()
            var margin = (cx + barLen + textGap) // right of the bar end
            if (margin + tw > w) { // if text not fits then draw on left side
                // Mirror of the negative case; coerceAtLeast(cx) keeps the label's left edge at or
                // past the center line.
                margin = (cx + barLen - textGap - tw).coerceAtLeast(cx)
            }
            val y = cy - th / 2f
            drawRect(color = bgColor, topLeft = Offset(margin - 1f, y - 1f), size = Size(tw + 2f, th + 2f))
            drawText(measuredText, topLeft = Offset(margin, y))
        }
    }
}

// ── Distribution histogram ──
// NUM_BUCKETS equal buckets covering [-scaleMax, +scaleMax]; empty buckets are not drawn.
// Only compose if >= 2 data points.

private const val NUM_BUCKETS = 71

@Composable
private fun MiniHistogram(bars: List<AttemptBarData>, toleranceMs: Double = 0.0) {
    if (bars.size < 2) return
    val textColor = MaterialTheme.colorScheme.baseTextColor
    val errors = bars.map { it.errorMs }
    val minE = errors.min()
    val maxE = errors.max()
    // Returns nothing when the spread is under 1 ms, where all bars would land in one or two
    // buckets.
    if (maxE - minE < 1.0) return // all errors nearly identical — no useful distribution

    // symmetric range around center
    val scaleMax = maxOf(abs(minE), abs(maxE)).coerceAtLeast(1.0)
    val rangeMin = -scaleMax
    // e.g. scaleMax=71 gives 71 buckets each 2 ms wide, spanning -71 to +71.
    val bucketW = 2.0 * scaleMax / NUM_BUCKETS

    val counts = IntArray(NUM_BUCKETS)
    val wins = IntArray(NUM_BUCKETS)
    for (bar in bars) {
        // With rangeMin=-71 and bucketW=2, errorMs=0 maps to 35.5, truncated to 35, the middle
        // bucket; errorMs=+71 maps to 71 and is clamped into the last bucket, 70.
        val idx = ((bar.errorMs - rangeMin) / bucketW).toInt().coerceIn(0, NUM_BUCKETS - 1)
        counts[idx]++
        if (bar.isWin) wins[idx]++
    }
    val maxCount = counts.max().coerceAtLeast(1)

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        val labelStyle = labelStyle(
            fontSize = 8.sp,
            color = textColor.copy(alpha = 0.25f),
        )
        // Fixed-width label, so the weighted Canvas gets the rest of the row.
        BasicText("distribution", modifier = Modifier.width(64.dp), style = labelStyle)
        Canvas(
            modifier = Modifier
                .weight(1f)
                .height(30.dp),
        ) {
            val w = size.width
            // slot width per bucket; gap is the drawn bar width inside the slot
            val barW = w / NUM_BUCKETS
            // The drawn bar width is 60% of the slot, held between 0.5 dp and 3 dp.
            val gap = (0.6f * barW).coerceIn(0.5f.dp.toPx(), 3.dp.toPx())
            val cornerR = CornerRadius(1.5f.dp.toPx())

            // center mark
            drawLine(
                color = Color.White.copy(alpha = 0.15f),
                start = Offset(w / 2f, 0f),
                end = Offset(w / 2f, size.height),
                strokeWidth = 1.dp.toPx(),
            )

            for (i in 0 until NUM_BUCKETS) {
                val c = counts[i]
                if (c == 0) continue
                // Heights are relative to the fullest bucket, which reaches 90% of the canvas;
                // bars grow up from the bottom.
                val h = (c.toFloat() / maxCount) * size.height * 0.9f
                val y = size.height - h
                // bucket center in ms
                val bucketCenter = rangeMin + (i + 0.5) * bucketW
                val inTolerance = toleranceMs > 0 && abs(bucketCenter) <= toleranceMs
                // Any win in a bucket makes it green; the tolerance band applies only when
                // toleranceMs is positive and the bucket center lies within it.
                val barColor = when {
                    wins[i] > 0 -> resultGreenColor
                    inTolerance -> resultGreenColor
                    bucketCenter < 0 -> resultRedColor
                    else -> resultBlueColor
                }
                // Centers the bar in its slot and clamps it so it never spills past either canvas
                // edge.
                val x = (i * barW + (barW - gap) / 2f).coerceIn(0f, w - gap)
                drawRoundRect(
                    color = barColor.copy(alpha = 0.9f),
                    topLeft = Offset(x, y),
                    size = Size(gap, h),
                    cornerRadius = cornerR,
                )
            }
        }
    }
}
