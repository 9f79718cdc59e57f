/*
 * Two DrawScope helpers paint the stats range bar and its marker, each sized by whatever canvas
 * calls it. drawRangeBarSegments converts three width fractions into red, green and blue segments
 * laid left to right, clips them to one rounded rectangle, then centers a count label in each
 * segment that is wide enough. formatCount supplies those labels. drawSerenityMarker draws a green
 * vertical line capped by triangles at the canvas center, with two captions. If the fractions sum
 * above 1, the blue segment is cut off at the right edge by the clip.
 */
package online.milalia.features.stats.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp
import online.milalia.ui_theme.ResultBlueColor
import online.milalia.ui_theme.ResultGreenColor
import online.milalia.ui_theme.ResultRedColor

// ─── Range Bar Canvas ─────────────────────────────────────────────────────────

private fun DrawScope.drawRangeBarSegments(
    redFrac: Float,
    grnFrac: Float,
    bluFrac: Float,
    earlyCount: Long,
    textMeasurer: TextMeasurer,
    countStyle: TextStyle,
    greenCount: Long,
    greenCountStyle: TextStyle,
    lateCount: Long,
) {
    val cr = 3f.dp.toPx()
    val w = size.width
    // Example: width 300 with fractions 0.2, 0.5 and 0.3 gives 60, 150 and 90 px, so green starts
    // at 60 and blue at 210.
    val rW = w * redFrac
    val gW = w * grnFrac
    val bW = w * bluFrac

    // Round the outer corners only by clipping to a rounded-rect shape
    val path = Path().apply {
        addRoundRect(
            RoundRect(0f, 0f, w, size.height, CornerRadius(cr))
        )
    }
    // Clipping the three plain rects rounds only the bar's outer ends; rounding each rect
    // separately would also round the joins between segments.
    clipPath(path) {
        drawRect(ResultRedColor, topLeft = Offset(0f, 0f), size = Size(rW, size.height))
        drawRect(ResultGreenColor, topLeft = Offset(rW, 0f), size = Size(gW, size.height))
        drawRect(ResultBlueColor, topLeft = Offset(rW + gW, 0f), size = Size(bW, size.height))
    }

    // Count labels inside each segment
    val cy = size.height / 2f
    // A label is drawn only for a nonzero count in a segment wider than 16 raw pixels, not dp, and
    // is centered on that segment's midpoint.
    if (earlyCount > 0 && rW > 16f) {
        val ml = textMeasurer.measure(formatCount(earlyCount), countStyle)
        drawText(ml, topLeft = Offset(rW / 2f - ml.size.width / 2f, cy - ml.size.height / 2f))
    }
    // Green uses its own style, and its midpoint is offset by the red width.
    if (greenCount > 0 && gW > 16f) {
        val ml = textMeasurer.measure(formatCount(greenCount), greenCountStyle)
        drawText(ml, topLeft = Offset(rW + gW / 2f - ml.size.width / 2f, cy - ml.size.height / 2f))
    }
    if (lateCount > 0 && bW > 16f) {
        val ml = textMeasurer.measure(formatCount(lateCount), countStyle)
        drawText(ml, topLeft = Offset(rW + gW + bW / 2f - ml.size.width / 2f, cy - ml.size.height / 2f))
    }
}

/**
 * Example: 1234567 formats as 1,234,567 and becomes 1 234 567; values under 1000, negatives
 * included, are printed unchanged.
 */
private fun formatCount(n: Long): String =
    if (n >= 1000L) String.format("%,d", n).replace(',', ' ') else n.toString()

// ─── Serenity Marker Canvas ───────────────────────────────────────────────────

private fun DrawScope.drawSerenityMarker(
    textMeasurer: TextMeasurer,
    captionStyle: TextStyle,
) {
    val cx = size.width / 2f
    val h = size.height
    val tw = 2.dp.toPx()
    // tw is half a triangle's base and th its height; the line spans only between the two triangle
    // bases.
    val th = 11.dp.toPx()
    val gap = 6.dp.toPx()

    // Top triangle (points up)
    drawPath(
        Path().apply {
            moveTo(cx - tw, th)
            lineTo(cx + tw, th)
            lineTo(cx, 0f)
            close()
        },
        color = ResultGreenColor,
    )

    // Vertical line
    drawLine(
        color = ResultGreenColor,
        start = Offset(cx, th),
        end = Offset(cx, h - th),
        strokeWidth = 1.5f.dp.toPx(),
    )

    // Bottom triangle (points down)
    drawPath(
        Path().apply {
            moveTo(cx - tw, h - th)
            lineTo(cx + tw, h - th)
            lineTo(cx, h)
            close()
        },
        color = ResultGreenColor,
    )

    // "Serenity point" caption to the right of the marker
    val serenityMl = textMeasurer.measure("Serenity point", captionStyle)
    // The caption is vertically centered, starting one gap past the triangles' right edge.
    drawText(serenityMl, topLeft = Offset(cx + tw + gap, (h - serenityMl.size.height) / 2f))

    // "range of deviation" caption at the bottom left
    val devMl = textMeasurer.measure("range of deviation", captionStyle)
    // This caption sits flush with the canvas bottom-left corner.
    drawText(devMl, topLeft = Offset(0f, h - devMl.size.height))
}
