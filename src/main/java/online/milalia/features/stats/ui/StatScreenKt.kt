/*
 * Draws a horizontal range bar for timing deviations, with an early side in red and a late side in
 * blue. The strip is split in proportion to the summed absolute early and late errors, and those
 * two totals are printed inside its ends. Each mode row from assignModesToFloors gets a white
 * tick, and the same rows, sorted, are handed to rangeBarCaptionLayout for the captions below.
 * Ticks and captions use the same rangeStart and span, so both map an error value to the same
 * horizontal fraction.
 */
package online.milalia.features.stats.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.milalia.features.stats.domain.entity.TopDeviation
import online.milalia.ui_theme.resultBlueColor
import online.milalia.ui_theme.resultRedColor

@Composable
private fun RangeBar(topEarly: List<TopDeviation>, topLate: List<TopDeviation>) {
    // Early and late totals are plain sums of errorMs; only their absolute values are used for
    // sizing, so sign conventions in the lists do not change the split.
    val earlyMs = topEarly.sumOf { it.errorMs }
    val lateMs = topLate.sumOf { it.errorMs }
    val total = Math.abs(earlyMs) + Math.abs(lateMs)
    // Example: early sum -300 and late sum 100 give total 400 and centerFrac 0.75, so red fills
    // the left three quarters. When both lists are empty or sum to zero, the bar is split evenly
    // at 0.5.
    val centerFrac = if (total > 0) (Math.abs(earlyMs) / total).toFloat().coerceIn(0f, 1f) else 0.5f
    val textMeasurer = rememberTextMeasurer()
    val modeLabelStyle = TextStyle(
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        color = OnSurfaceVariant
    )
    // Unlike modeLabelStyle, this style is remembered, so the same instance survives
    // recomposition.
    val captionStyle = remember {
        TextStyle(
            fontSize = 11.sp,
            color = OnSurfaceVariant
        )
    }
    // The constraints scope supplies maxWidth, which is converted to pixels for the layout below.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth(), content = {
        val maxWidthPx = with(LocalDensity.current) { maxWidth.toPx() }
        val modeRows = remember(topEarly, topLate) { assignModesToFloors(topEarly, topLate) }
        // The bar spans from the earliest deviation (negative side) to the latest one.
        val rangeStart = -Math.abs(earlyMs)
        val span = Math.abs(earlyMs) + Math.abs(lateMs)
        val valueStyleWhite = metricStyle(11.sp, FontWeight.SemiBold, Color.White)
        val stripHeight = 22.dp
        Column(modifier = Modifier.fillMaxWidth()) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(stripHeight)
            ) {
                val cornerPx = 6.dp.toPx()
                // splitX is where red ends and blue begins; at centerFrac 0 or 1 one of the two
                // rects has zero width.
                val splitX = size.width * centerFrac
                // The rounded path clips both rects, so the colour boundary stays square while the
                // outer corners are rounded.
                val path = Path().apply {
                    addRoundRect(RoundRect(0f, 0f, size.width, size.height, CornerRadius(cornerPx)))
                }
                // Early part in red, late part in blue, clipped to the rounded strip.
                clipPath(path) {
                    drawRect(
                        color = resultRedColor,
                        topLeft = Offset(0f, 0f),
                        size = Size(splitX, size.height)
                    )
                    drawRect(
                        color = resultBlueColor,
                        topLeft = Offset(splitX, 0f),
                        size = Size(size.width - splitX, size.height)
                    )
                }
                val leftText = formatMs(earlyMs)
                val rightText = formatMs(lateMs)
                val leftMl = textMeasurer.measure(leftText, valueStyleWhite)
                val rightMl = textMeasurer.measure(rightText, valueStyleWhite)
                val innerPad = 8.dp.toPx()
                // The early total sits at the left inner padding and is centred vertically in the
                // strip.
                drawText(
                    leftMl,
                    topLeft = Offset(innerPad, (size.height - leftMl.size.height) / 2f)
                )
                // The late total is right-aligned by subtracting its measured width and the
                // padding from the strip width.
                drawText(
                    rightMl,
                    topLeft = Offset(
                        size.width - rightMl.size.width - innerPad,
                        (size.height - rightMl.size.height) / 2f
                    )
                )
                // Guarding on span keeps the division in the tick loop from dividing by zero.
                if (span > 0.0) {
                    // A thin tick at the position of every mode.
                    val tickColor = Color.White.copy(alpha = 0.95f)
                    val tickPx = 1.dp.toPx().coerceAtLeast(1f)
                    for ((_, dev) in modeRows) {
                        // Example with rangeStart -300 and span 400: an error of -300 maps to 0, 0
                        // maps to 0.75 (the colour split), and 100 maps to 1. Out-of-range values
                        // are clamped to the edges.
                        val frac = ((dev.errorMs - rangeStart) / span).toFloat().coerceIn(0f, 1f)
                        val x = size.width * frac
                        drawLine(
                            color = tickColor,
                            start = Offset(x, 0f),
                            end = Offset(x, size.height),
                            strokeWidth = tickPx
                        )
                    }
                }
            }
            // Captions appear only when there is at least one mode and a non-zero span, the same
            // condition the ticks need.
            if (modeRows.isNotEmpty() && span > 0.0) {
                val labelHeight = 15.dp
                // Seconds with three decimals and the count with space-grouped thousands.
                val formatLabel: (TopDeviation) -> String = remember {
                    { dev ->
                        val countStr = "%,d".format(dev.count).replace(',', ' ')
                        "%.3f x %s".format(Math.abs(dev.errorMs) / 1000.0, countStr)
                    }
                }
                // Largest absolute deviations come first; the caption layout receives the rows in
                // this order.
                val sortedRows = modeRows.sortedBy { -Math.abs(it.second.errorMs) }
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    // It receives the same rangeStart and span as the ticks, so each caption can
                    // be positioned against its tick.
                    rangeBarCaptionLayout(
                        sortedRows = sortedRows,
                        textMeasurer = textMeasurer,
                        labelStyleWhite = captionStyle,
                        formatLabel = formatLabel,
                        labelStyleByColor = modeLabelStyle,
                        rangeStart = rangeStart,
                        span = span,
                        labelHeight = labelHeight,
                    )
                }
            }
        }
    })
}
