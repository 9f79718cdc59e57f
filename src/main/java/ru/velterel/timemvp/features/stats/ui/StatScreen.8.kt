/*
 * Renders a rounded bar split at a fraction of its width into a red left part and a blue right
 * part, prints the early and late values at either end, and draws a white tick for each deviation
 * at its error position within the range. A separate helper formats a deviation as unsigned
 * seconds with three decimals, followed by its count.
 */
package ru.velterel.timemvp.features.stats.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.abs
import ru.velterel.timemvp.features.stats.domain.entity.TopDeviation
import ru.velterel.timemvp.ui_theme.ResultBlueColor
import ru.velterel.timemvp.ui_theme.ResultRedColor

// Draws the range bar on a canvas: the early and late side tinted, the labels, and the tick marks.
private fun DrawScope.drawRangeBar(
    textMeasurer: TextMeasurer,
    earlyMs: Double,
    lateMs: Double,
    centerFrac: Float,
    modeDeviations: List<Pair<Int, TopDeviation>>,
    rangeStartMs: Double,
    totalRange: Double,
    valueStyleWhite: TextStyle
) {
    val radius = 6.dp.toPx()
    val barWidth = size.width
    // centerFrac is not clamped here; for example, 0.4 on a 300 px bar puts the split at 120 px.
    val splitX = barWidth * centerFrac
    // The rounded path clips both fills, so the colour split follows the bar's corners.
    val path = Path().apply {
        addRoundRect(
            RoundRect(
                left = 0f,
                top = 0f,
                right = size.width,
                bottom = size.height,
                cornerRadius = CornerRadius(radius, radius)
            )
        )
    }

    clipPath(path, ClipOp.Intersect) {
        drawRect(
            color = ResultRedColor,
            topLeft = Offset(0f, 0f),
            size = Size(splitX, size.height)
        )
        drawRect(
            color = ResultBlueColor,
            topLeft = Offset(splitX, 0f),
            size = Size(size.width - splitX, size.height)
        )
    }

    val labelLeft = formatMs(earlyMs)
    val labelRight = formatMs(lateMs)
    // Both labels are centred vertically, and the right one is right-aligned by subtracting its
    // measured width and the padding.
    val leftLayout = textMeasurer.measure(text = labelLeft, style = valueStyleWhite)
    val rightLayout = textMeasurer.measure(text = labelRight, style = valueStyleWhite)
    val padding = 8.dp.toPx()
    drawText(
        textLayoutResult = leftLayout,
        topLeft = Offset(
            padding,
            (size.height - leftLayout.size.height) / 2f
        )
    )
    drawText(
        textLayoutResult = rightLayout,
        topLeft = Offset(
            size.width - rightLayout.size.width - padding,
            (size.height - rightLayout.size.height) / 2f
        )
    )

    // A zero or negative range would divide by zero or invert positions, so no ticks are drawn in
    // that case.
    if (totalRange > 0.0) {
        val tickColor = Color.White.copy(alpha = 0.95f)
        // The stroke is kept to at least one pixel on low-density screens.
        val strokeWidth = 1.dp.toPx().coerceAtLeast(1f)
        // With rangeStartMs -200 and totalRange 400, an errorMs of 100 maps to 0.75 of the width,
        // and out-of-range values are pinned to the edges.
        modeDeviations.forEach { (_, stats) ->
            val x = ((stats.errorMs - rangeStartMs) / totalRange).toFloat()
                .coerceIn(0f, 1f)
            val px = size.width * x
            drawLine(
                color = tickColor,
                start = Offset(px, 0f),
                end = Offset(px, size.height),
                strokeWidth = strokeWidth
            )
        }
    }
}

private fun formatDeviationLabel(stats: TopDeviation): String {
    // abs drops the sign, so in a locale with comma grouping and dot decimals, an errorMs of -1500
    // with a count of 12345 becomes "1.500 x 12 345".
    val seconds = abs(stats.errorMs) / 1000.0
    val countText = String.format(Locale.US, "%,d", stats.count).replace(',', ' ')
    return String.format("%.3f x %s", seconds, countText)
}
