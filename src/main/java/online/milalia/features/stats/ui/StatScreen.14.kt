/*
 * Draws a horizontal range bar for a list of TopDeviation modes: a bordered strip with a fixed
 * caption, one vertical marker per mode at its error's fraction of the value range, and a coloured
 * text label near each marker. Inside BoxWithConstraints the available width decides the layout.
 * Each label is first centred on its marker. If neighbouring labels collide, they are spread
 * apart, and a connector canvas above the strip then draws leader lines from each marker to its
 * moved label. The layout list is computed once per input and width, and both canvases read it.
 */
package online.milalia.features.stats.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.floor
import online.milalia.features.stats.domain.entity.TopDeviation
import online.milalia.ui_theme.ResultBlueColor
import online.milalia.ui_theme.ResultRedColor
import online.milalia.ui_theme.baseTextColor

@Composable
private fun RangeBar(
    sortedModes: List<Pair<*, TopDeviation>>,
    floorFormatting: (TopDeviation) -> String,
    modeLabelStyle: TextStyle,
) {
    // minOf and maxOf throw on an empty list, so sortedModes must hold at least one mode.
    val minErr = sortedModes.minOf { it.second.errorMs }
    val maxErr = sortedModes.maxOf { it.second.errorMs }
    val hasZero = minErr < 0 && maxErr > 0

    // The bounds are widened to whole milliseconds only when the errors straddle zero. For
    // example, -3.4 and 5.2 give a range of -4 to 6 and a span of 10, so an error of 0 sits at
    // fraction 0.4.
    val rangeStart = if (hasZero) floor(minErr) else minErr
    val rangeEnd   = if (hasZero) ceil(maxErr)  else maxErr
    // If every error is equal, the span is set to 2.0 to avoid dividing by zero, and every marker
    // gets fraction 0.
    val span       = if (rangeEnd == rangeStart) 2.0 else rangeEnd - rangeStart

    // One TextMeasurer for both measurement (accurate widths) and drawing
    val textMeasurer = rememberTextMeasurer()
    val baseColor    = MaterialTheme.colorScheme.baseTextColor
    val captionStyle = MaterialTheme.typography.labelMedium.copy(color = baseColor.copy(alpha = 0.7f))

    val floorH      = 44.dp

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        val w = with(density) { maxWidth.toPx() }

        val captionW    = textMeasurer.measure("Top-frequency error", captionStyle).size.width
        val clearancePx = with(density) { 6.dp.toPx() }
        val rightPadPx  = with(density) { 6.dp.toPx() }
        // The caption is padded 6dp from the left edge, so labels start one clearance after that
        // padding plus the caption width plus another clearance, which keeps them clear of the
        // caption text.
        val labelLeftPx = captionW + clearancePx + clearancePx   // labels won't start before here
        val comfortGapPx  = with(density) { 30.dp.toPx() }
        val minLabelGapPx = 0f

        data class LayoutItem(
            val mode: TopDeviation,
            val labelX: Float,
            val labelW: Float,
            val color: Color,
            val text: String,
            val stripFrac: Float,
            val spread: Boolean
        )

        // The layout is recomputed only when the modes or the width change; it holds label
        // positions in pixels, measured with the same style used for drawing.
        val layout = remember(sortedModes, w) {
            // 1. Measure
            val items = sortedModes.map { (_, mode) ->
                val err   = mode.errorMs
                val text  = floorFormatting(mode)
                // Negative errors are red; zero and positive errors are blue.
                val color = if (err < 0.0) ResultRedColor else ResultBlueColor
                val lr    = textMeasurer.measure(text, modeLabelStyle.copy(color = color))
                Triple(mode, lr, color to text)
                LayoutItem(mode, 0f, lr.size.width.toFloat(), color, text,
                    ((err - rangeStart) / span).toFloat().coerceIn(0f, 1f), false)
            }

            // 2. Start with strip-centered X clamped to safe bounds
            val clamped = items.map { item ->
                val centredX = item.stripFrac * w - item.labelW / 2f
                // Labels are centred on their marker, then kept between the caption and the right
                // padding.
                item.copy(labelX = centredX.coerceIn(labelLeftPx, w - item.labelW - rightPadPx))
            }

            // 3. Check adjacent overlaps
            val hasOverlap = clamped.zipWithNext().any { (a, b) ->
                a.labelX + a.labelW + minLabelGapPx > b.labelX
            }
            /**
             * Only neighbours in list order are compared, so the overlap test relies on
             * sortedModes already running left to right.
             */
            if (!hasOverlap) return@remember clamped

            // 4. Overlap: re-place the labels and mark them as spread
            val n = clamped.size
            /**
             * With two labels, their centres average to a midpoint and the labels sit comfortGapPx
             * apart around it. For example, centres at 100 and 110 with a 30px gap give a midpoint
             * of 105, so the first label ends at 90 and the second starts at 120.
             */
            if (n == 2) {
                // Two labels: symmetric split around the midpoint of their centres
                val a = clamped[0]; val b = clamped[1]
                val midX = (a.labelX + a.labelW / 2f + (b.labelX + b.labelW / 2f)) / 2f
                var ax = midX - comfortGapPx / 2f - a.labelW
                var bx = comfortGapPx / 2f + midX
                // shift both back into bounds
                if (ax < labelLeftPx) { val shift = labelLeftPx - ax; ax += shift; bx += shift }
                val maxBx = w - b.labelW - rightPadPx
                if (bx > maxBx) { val shift = bx - maxBx; ax -= shift; bx -= shift }
                listOf(a.copy(labelX = ax, spread = true), b.copy(labelX = bx, spread = true))
            } else {
                // 3+ labels: spread evenly between labelLeftPx and right edge
                clamped.mapIndexed { i, item ->
                    val x  = (w - labelLeftPx - rightPadPx) * (i.toFloat() / (n - 1))
                    item.copy(labelX = (labelLeftPx + x - item.labelW / 2f).coerceIn(labelLeftPx, w - item.labelW - rightPadPx), spread = true)
                }
            }
        }

        val isSpread = layout.any { it.spread }
        // When labels have been spread, the connector row is taller to make room for leader lines.
        val connectorH = if (isSpread) 14.dp else 10.dp

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This canvas draws nothing unless the labels were spread; the connector row still
            // takes its height.
            Canvas(modifier = Modifier.fillMaxWidth().height(connectorH)) {
                val s = 2.dp.toPx()
                val dotR = s
                val sw = 1.dp.toPx()

                // ── Classify spread labels as above (>= 0ms) or below (< 0ms) ──
                val spreadLabels = if (isSpread) layout else emptyList()
                // Zero and positive errors route their horizontal leader near the bottom of the
                // row, and negative errors route theirs along the top, so the two groups' leaders
                // stay on separate levels.
                val above = spreadLabels.filter { it.mode.errorMs >= 0 }
                val below = spreadLabels.filter { it.mode.errorMs < 0 }

                // ── Above-zero drop-lines ──
                above.forEach { item ->
                    val sx  = item.stripFrac * size.width
                    val lCx = item.labelX + item.labelW / 2f
                    drawLine(item.color.copy(alpha = 0.45f), Offset(sx, size.height), Offset(sx, size.height - s), strokeWidth = sw)
                    drawCircle(item.color.copy(alpha = 0.45f), radius = dotR, center = Offset(sx, size.height - s))
                    drawLine(item.color, Offset(sx, size.height - s), Offset(lCx, size.height - s), strokeWidth = sw)
                    drawCircle(item.color, radius = dotR, center = Offset(lCx, size.height - s))
                }

                // ── Below-zero drop-lines ──
                below.forEach { item ->
                    val sx  = item.stripFrac * size.width
                    val lCx = item.labelX + item.labelW / 2f
                    // For negative errors, a faint vertical line climbs from the marker dot to the
                    // top, where the solid leader runs to the label centre.
                    drawLine(item.color.copy(alpha = 0.45f), Offset(sx, size.height - s), Offset(sx, s), strokeWidth = sw)
                    drawCircle(item.color.copy(alpha = 0.45f), radius = dotR, center = Offset(sx, size.height - s))
                    drawLine(item.color, Offset(sx, s), Offset(lCx, s), strokeWidth = sw)
                    drawCircle(item.color, radius = dotR, center = Offset(lCx, s))
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(floorH)
                    .border(1.dp, MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.08f), RoundedCornerShape(4.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                // Caption
                BasicText(text = "Top-frequency error", modifier = Modifier.align(Alignment.CenterStart).padding(start = 6.dp), style = captionStyle)
                // Strip markers + mode labels
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Each marker is drawn at its strip fraction of the width, and its label at
                    // the layout's labelX, centred vertically in the strip.
                    layout.forEach { item ->
                        val cx = item.stripFrac * size.width
                        drawLine(item.color.copy(alpha = 0.45f), Offset(cx, 0f), Offset(cx, size.height), strokeWidth = 1f)
                        // The label is measured again with the same text and style as in the
                        // layout step, so its drawn size matches the width used for placement.
                        val measured = textMeasurer.measure(item.text, modeLabelStyle.copy(color = item.color))
                        drawText(measured, topLeft = Offset(item.labelX, (size.height - measured.size.height) / 2f))
                    }
                }
            }
        }
    }
}
