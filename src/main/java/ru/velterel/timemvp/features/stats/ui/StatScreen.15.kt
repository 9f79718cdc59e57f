/*
 * Draws timing-error visuals for attempts on Compose canvases. drawAttemptBar renders one attempt
 * on a horizontal axis centered on zero error. A win is shown as a green dot, and any other
 * attempt as a red bar to the left or a blue bar to the right, with an optional pre-measured
 * label. MiniHistogram sorts every attempt's error into equal buckets over a range symmetric about
 * zero. It then draws each bucket's count as a small column colored by win, tolerance or sign.
 */
package ru.velterel.timemvp.features.stats.ui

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
import ru.velterel.timemvp.features.stats.domain.entity.AttemptBarData
import ru.velterel.timemvp.ui_theme.getBaseTextColor
import ru.velterel.timemvp.ui_theme.resultBlueColor
import ru.velterel.timemvp.ui_theme.resultGreenColor
import ru.velterel.timemvp.ui_theme.resultRedColor
import kotlin.math.abs

/**
 * The caller supplies the shared scale maximum and an already measured label. The label is drawn
 * only when measuredText is non-null, and a win never draws it.
 */
private fun DrawScope.drawAttemptBar(
    maxAbsMs: Double,
    bar: AttemptBarData,
    textColor: Color,
    measuredText: TextLayoutResult?,
    bgColor: Color,
) {
    val w  = size.width
    val cx = w / 2f
    val cy = size.height / 2f
    // Clamping the scale to 1 ms avoids dividing by zero when every error is zero. The fraction is
    // capped at 1, so the bar never passes half the width. For example, with maxAbsMs 200 and
    // errorMs -50, the fraction is 0.25 and the bar is a quarter of cx long.
    val scaleMax = maxAbsMs.coerceAtLeast(1.0)
    val fraction = (abs(bar.errorMs) / scaleMax).coerceIn(0.0, 1.0).toFloat()
    val barLen = cx * fraction
    val barH   = 2.dp.toPx()
    val dotR   = 3.5.dp.toPx()
    val textGap = 3.dp.toPx()
    val cornerR = CornerRadius(barH / 2f)

    drawLine(
        color = textColor.copy(alpha = 0.12f),
        start = Offset(cx, 0f),
        end   = Offset(cx, size.height),
        strokeWidth = 0.8.dp.toPx(),
    )

    when {
        // Wins are checked first, so a win with a nonzero error still shows only the dot.
        bar.isWin -> {
            // Win: green dot at center
            drawCircle(color = resultGreenColor, radius = dotR, center = Offset(cx, cy))
        }
        bar.errorMs < 0 -> {
            // Negative error: red bar from center going left
            drawRoundRect(
                color        = resultRedColor,
                topLeft      = Offset(cx - barLen, cy - barH / 2f),
                size         = Size(barLen, barH),
                cornerRadius = cornerR,
            )
            measuredText?.let { t ->
                val tw = t.size.width.toFloat()
                val th = t.size.height.toFloat()
                // The label sits left of the bar's tip. If that would start before x = 0, it moves
                // inside the bar just right of the tip and is capped so it ends at the center
                // line.
                val tx = (cx - barLen - textGap - tw).let { if (it >= 0f) it else (cx - barLen + textGap).coerceAtMost(cx - tw) }
                val ty = cy - th / 2f
                // The background rectangle, one pixel larger on each side, hides the center line
                // and bar behind the text.
                drawRect(color = bgColor, topLeft = Offset(tx - 1f, ty - 1f), size = Size(tw + 2f, th + 2f))
                drawText(t, topLeft = Offset(tx, ty))
            }
        }
        else -> {
            // Positive error: blue bar from center going right
            drawRoundRect(
                color        = resultBlueColor,
                topLeft      = Offset(cx, cy - barH / 2f),
                size         = Size(barLen, barH),
                cornerRadius = cornerR,
            )
            measuredText?.let { t ->
                val tw = t.size.width.toFloat()
                val th = t.size.height.toFloat()
                // This mirrors the negative case. The label sits right of the tip, or inside the
                // bar ending a gap before the tip if it would overflow the width, but never left
                // of the center.
                val tx = (cx + barLen + textGap).let { if (it + tw <= w) it else (cx + barLen - textGap - tw).coerceAtLeast(cx) }
                val ty = cy - th / 2f
                drawRect(color = bgColor, topLeft = Offset(tx - 1f, ty - 1f), size = Size(tw + 2f, th + 2f))
                drawText(t, topLeft = Offset(tx, ty))
            }
        }
    }
}

@Composable
private fun MiniHistogram(bars: List<AttemptBarData>, toleranceMs: Double = 0.0) {
    // Nothing is drawn with fewer than two attempts or with less than 1 ms between the smallest
    // and largest error.
    if (bars.size < 2) return
    val textColor = getBaseTextColor(MaterialTheme.colorScheme)
    val errors = bars.map { it.errorMs }
    val minE = errors.min(); val maxE = errors.max()
    val range = maxE - minE
    if (range < 1.0) return                          // too little spread to show

    // Using the larger magnitude makes the range symmetric, so the middle of the canvas means zero
    // error. For errors from -30 to 90, maxAbs is 90 and each of the 71 buckets is about 2.54 ms
    // wide.
    val maxAbs = maxOf(abs(minE), abs(maxE)).coerceAtLeast(1.0)
    val rangeMin = -maxAbs

    // Symmetric range [-maxAbs, maxAbs] split into equal buckets
    val numBuckets = 71
    val bktW = 2.0 * maxAbs / numBuckets
    val counts = IntArray(numBuckets)
    val winCounts = IntArray(numBuckets)
    for (b in bars) {
        // Continuing that example, an error of 0 gives index 35, the middle bucket. An error of 90
        // computes to 71 and is clamped to the last bucket, 70.
        val idx = ((b.errorMs - rangeMin) / bktW).toInt().coerceIn(0, numBuckets - 1)
        counts[idx]++
        if (b.isWin) winCounts[idx]++
    }
    val maxCount = counts.max().coerceAtLeast(1)

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Label on left
        BasicText(
            "distribution",
            Modifier.width(64.dp),
            labelStyle(fontSize = 8.sp, color = textColor.copy(alpha = 0.25f)),
        )
        Canvas(modifier = Modifier.weight(1f).height(30.dp)) {
            val w = size.width
            val bktPx = w / numBuckets
            // Each column is 60% of its slot, clamped between 0.5 and 3 dp, and is centered in
            // that slot.
            val barWDp = (bktPx * 0.6f).coerceIn(0.5.dp.toPx(), 3.dp.toPx())
            val cornerR = CornerRadius(1.5.dp.toPx())
            // Center tick
            drawLine(color = Color.White.copy(alpha = 0.15f), start = Offset(w / 2f, 0f), end = Offset(w / 2f, size.height), strokeWidth = 1.dp.toPx())
            for (i in counts.indices) {
                if (counts[i] == 0) continue
                val frac = counts[i].toFloat() / maxCount
                val bh = frac * size.height * 0.9f
                val bc = rangeMin + (i + 0.5) * bktW
                // A bucket is green if any win fell into it or its center lies within the
                // tolerance. A tolerance of 0 turns off the tolerance check.
                val withinT = toleranceMs > 0 && abs(bc) <= toleranceMs
                val c = when {
                    winCounts[i] > 0 || withinT -> resultGreenColor
                    bc < 0 -> resultRedColor
                    else   -> resultBlueColor
                }
                // The clamp keeps a column inside the canvas when the clamped minimum width is
                // wider than its slot.
                val bx = (i * bktPx + (bktPx - barWDp) / 2f).coerceIn(0f, w - barWDp)
                drawRoundRect(color = c.copy(alpha = 0.9f), topLeft = Offset(bx, size.height - bh), size = Size(barWDp, bh), cornerRadius = cornerR)
            }
        }
    }
}
