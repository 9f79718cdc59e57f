/*
 * Renders one row of a session statistics list in Compose: either a session separator or a result
 * row with the shot number, the time text, a centered deviation bar with mean markers, and an SC
 * column. The caller supplies the bar scale and the means; the row derives its color and error
 * label from state.error and state.isWin. Text is measured before drawing so the bar and its label
 * can share the canvas without overlapping. When twinGroupHeight or neighborGroupHeight is
 * positive, the row also draws a freehand oval behind itself, sized as that many row heights.
 * drawFreehandOval chooses one of twelve MarkerConfig shapes from a seed and strokes a smoothed,
 * jittered path, so the same row gets the same shape on every redraw.
 */
package ru.velterel.timemvp.features.main.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Random

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

import ru.velterel.timemvp.R
import ru.velterel.timemvp.core.utils.Accuracy
import ru.velterel.timemvp.ui_lib.Icon
import ru.velterel.timemvp.ui_theme.baseBackgroundColor
import ru.velterel.timemvp.ui_theme.baseTextColor
import ru.velterel.timemvp.ui_theme.resultBlueColor
import ru.velterel.timemvp.ui_theme.resultGreenColor
import ru.velterel.timemvp.ui_theme.resultRedColor
import ru.velterel.timemvp.ui_theme.resultYellowColor
import ru.velterel.timemvp.ui_theme.statisticTextStyle

/**
 * scaleMaxMs is the error in milliseconds that fills one half of the bar canvas. The early and
 * late means are drawn only when positive, and the absolute mean only when nonzero. accuracy is
 * used only when state.accuracy is null.
 */
@Composable
fun SessionStatisticItem(
    state: SessionStatisticItemState,
    scaleMaxMs: Double = 200.0,
    earlyMeanMs: Double = 0.0,
    lateMeanMs: Double = 0.0,
    absoluteMeanMs: Double = 0.0,
    accuracy: Accuracy = Accuracy.CENTISECONDS,
    showScm: Boolean = true,
    isScmHeader: Boolean = false,
    twinGroupHeight: Int = 0,
    neighborGroupHeight: Int = 0
) {
    // The measurer serves both the error label and the time-text width used for the group ovals.
    val textMeasurer = rememberTextMeasurer()
    // Session separator
    if (state.isSessionHeader) {
        SessionHeaderRow(
            label = state.sessionLabel,
            dateLabel = state.sessionDateLabel,
            thumbUp = state.sessionThumbUp
        )
        // Header rows stop here, so they get no bar, no oval and no SC column.
        return
    }
    // state.error is treated as seconds here; for example, -0.042 becomes -42 ms, which is then
    // compared against scaleMaxMs.
    val errorMs = state.error * 1000
    val isWin = state.isWin
    // A zero error is not early, so unless it is a win it is drawn blue on the late side.
    val isEarly = state.error < 0

    // A win is green whatever its sign; otherwise early is red and late is blue. The bar and label
    // reuse this color.
    val timeColor = if (isWin) resultGreenColor
    else if (isEarly) resultRedColor
    else resultBlueColor
    val barColor = timeColor

    // Format error value compactly (without "s" unit - color indicates direction)
    val errorText = if (!isWin) {
        // Wins get an empty label, so measuredText stays null and no label is drawn.
        val absVal = abs(state.error)
        // The row's own accuracy takes precedence over the parameter.
        val decimals = when (state.accuracy ?: accuracy) {
            Accuracy.SECONDS      -> "%.0f"
            Accuracy.DECISECONDS  -> "%.1f"
            Accuracy.CENTISECONDS -> "%.2f"
            Accuracy.MILLISECONDS -> "%.3f"
        }
        val formatted = decimals.format(absVal)
        // For example, 0.042 at CENTISECONDS formats as "0.04" and shows as ".04", or as "-.04"
        // when early; values of 1 or more keep their leading digit.
        val withoutLeadingZero = formatted.removePrefix("0")
        val prefix = if (isEarly) "-" else ""
        "$prefix$withoutLeadingZero"
    } else ""

    // The label is monospace at 10sp in the bar color; it is measured once here so the canvas can
    // reserve its width.
    val valueStyle = TextStyle(
        color = barColor,
        fontSize = 10.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Monospace
    )
    // Pre-measure text width so we can reserve space in the bar
    val measuredText = if (errorText.isNotEmpty()) textMeasurer.measure(errorText, valueStyle) else null

    // dimColor is used only for the center axis, which multiplies it by a further alpha of 0.55.
    val dimColor = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.1f)
    // panelBg is painted behind the label to mask the dashed mean lines and the bar beneath the
    // text.
    val panelBg = MaterialTheme.colorScheme.baseBackgroundColor

    // Measure time text width so the group oval ends right after the digits
    val twinShot = state.twinShot
    // This must match the style of the time BasicText below; otherwise the oval's right edge
    // drifts off the end of the digits.
    val timeTextStyle = statisticTextStyle.copy(color = timeColor, fontSize = 11.sp, textAlign = TextAlign.Start)
    // The width is 0 when the row is in no twin or neighbor group, or when the time is empty,
    // which avoids measuring ungrouped rows.
    val timeTextWidthPx = remember(state.time, twinShot, state.neighborShot) {
        if ((!twinShot && !state.neighborShot) || state.time.isEmpty()) 0
        else textMeasurer.measure(state.time, timeTextStyle).size.width
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 2.dp)
            .drawBehind {
                // The seed is the start timestamp, or number × 7919 when the timestamp is 0; row
                // 3, for example, gets 23757. Either way the oval shape stays stable across
                // recompositions.
                val seed = state.startTimestamp.takeIf { it != 0L } ?: (state.number * 7919L)
                // The oval starts 5dp above this row and spans twinGroupHeight row heights
                // downward. Its right edge is the 20dp number column plus the time width plus
                // padding, so it encloses both the number and the time.
                if (twinGroupHeight > 0) {
                    val pad = 5.dp.toPx()
                    val right = 20.dp.toPx() + timeTextWidthPx + pad
                    drawFreehandOval(-pad, right, -pad, size.height * twinGroupHeight + pad, seed, resultGreenColor)
                }
                if (neighborGroupHeight > 0) {
                    val pad = 5.dp.toPx()
                    val right = 20.dp.toPx() + timeTextWidthPx + pad
                    // Adding 13 to the seed gives a neighbor oval on the same row a different
                    // shape from the twin oval.
                    drawFreehandOval(-pad, right, -pad, size.height * neighborGroupHeight + pad, seed + 13, resultYellowColor)
                }
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Number left-aligned so all digits start at the same x
        BasicText(
            text = "${state.number}",
            modifier = Modifier.width(20.dp),
            style = statisticTextStyle.copy(
                color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.53f),
                fontSize = 9.sp, fontWeight = FontWeight.Normal, textAlign = TextAlign.Start
            )
        )
        BasicText(
            text = state.time,
            modifier = Modifier.width(44.dp),
            style = statisticTextStyle.copy(
                color = timeColor,
                fontSize = 11.sp, textAlign = TextAlign.Start
            )
        )
        // The canvas takes all the width left between the 64dp of left columns and the 64dp SC
        // column.
        Canvas(modifier = Modifier
            .weight(1f)
            .height(22.dp)
        ) {
            // cx is the zero-error axis; each half of the width stands for scaleMax milliseconds.
            val cx = size.width / 2f
            val cy = size.height / 2f

            // Clamping to at least 1 keeps the division below away from zero and negative scales.
            val scaleMax = scaleMaxMs.coerceAtLeast(1.0)
            // With a scale of 200 and an error of 50 ms, fraction is 0.25 and the bar covers a
            // quarter of the half-width; errors beyond 200 ms clamp to the full half.
            val fraction = (abs(errorMs) / scaleMax)
                .coerceIn(0.0, 1.0).toFloat()
            val barLen   = cx * fraction
            val barH     = 2.5f.dp.toPx()
            val dotR     = 4.5f.dp.toPx()
            val tx       = 3.dp.toPx()


            val dashFx = PathEffect.dashPathEffect(
                floatArrayOf(4.dp.toPx(), 3.dp.toPx()), 0f
            )
            // fracX maps signed milliseconds across the full width: -scaleMax maps to 0, 0 to 0.5
            // and +scaleMax to 1. For example, 100 ms on a 200 scale gives 0.75.
            fun fracX(meanMs: Double): Float =
                ((meanMs / scaleMax + 1.0) / 2.0).toFloat().coerceIn(0f, 1f)
            // -1 marks a mean that is not drawn. The early mean arrives as a positive magnitude
            // and is negated to land left of center.
            val xEarly = if (earlyMeanMs > 0.0) fracX(-earlyMeanMs) else -1f
            val xLate  = if (lateMeanMs  > 0.0) fracX( lateMeanMs)  else -1f
            // The absolute mean keeps its sign, so it can fall on either side.
            val xAbs   = if (absoluteMeanMs != 0.0) fracX(absoluteMeanMs) else -1f
            // Tints the area from the left edge to the early mean; the late tint below runs from
            // the late mean to the right edge.
            if (xEarly >= 0f) drawRect(color = resultRedColor.copy(alpha = 0.07f),
                topLeft = Offset(0f, 0f),
                size = Size(size.width * xEarly, size.height)
            )
            if (xLate >= 0f) drawRect(color = resultBlueColor.copy(alpha = 0.07f),
                topLeft = Offset(size.width * xLate, 0f),
                size = Size(size.width - size.width * xLate, size.height)
            )
            // Center axis marking zero error.
            drawLine(dimColor.copy(alpha = 0.55f),
                Offset(cx, 0f),
                Offset(cx, size.height),
                1.dp.toPx()
            )
            if (xEarly >= 0f) drawLine(color = resultRedColor.copy(alpha = 0.40f),
                start = Offset(size.width * xEarly, 0f),
                end = Offset(size.width * xEarly, size.height),
                strokeWidth = 1.dp.toPx(),
                pathEffect = dashFx
            )
            if (xLate >= 0f) drawLine(color = resultBlueColor.copy(alpha = 0.40f),
                start = Offset(size.width * xLate, 0f),
                end = Offset(size.width * xLate, size.height),
                strokeWidth = 1.dp.toPx(),
                pathEffect = dashFx
            )
            if (xAbs >= 0f) drawLine(color = Color.White.copy(alpha = 0.35f),
                start = Offset(size.width * xAbs, 0f),
                end = Offset(size.width * xAbs, size.height),
                strokeWidth = 1.dp.toPx(),
                pathEffect = dashFx
            )

            // A win draws only a dot at center, with no bar or label.
            if (isWin) {
                drawCircle(resultGreenColor, dotR, Offset(cx, cy))
            } else if (isEarly) {
                // For an early shot the label sits left of the bar's end, with a tx gap. With
                // cx=100, barLen=80, tx=6 and textW=30, idealTx is -16, which does not fit, so the
                // bar shrinks to 64 and the label is pinned at x=0.
                val textW = measuredText?.size?.width?.toFloat() ?: 0f
                val idealTx = cx - barLen - tx - textW
                val fits = idealTx >= 0f
                val visibleLen = if (fits) barLen else (cx - textW - tx).coerceAtLeast(0f)
                drawRoundRect(resultRedColor,
                    topLeft = Offset(cx - visibleLen, cy - barH / 2),
                    size = Size(visibleLen, barH),
                    cornerRadius = CornerRadius(barH / 2)
                )
                if (measuredText != null) {
                    // When the label does not fit, it is pinned to the canvas's left edge.
                    val tx2 = if (fits) idealTx else 0f
                    val ty2 = cy - measuredText.size.height / 2f
                    // The mask extends 2px on each side and 1px above and below the text.
                    drawRect(panelBg,
                        topLeft = Offset(tx2 - 2f, ty2 - 1f),
                        size = Size(textW + 4f, measuredText.size.height.toFloat() + 2f)
                    )
                    drawText(measuredText, topLeft = Offset(tx2, ty2))
                }
            } else {
                val textW = measuredText?.size?.width?.toFloat() ?: 0f
                // This mirrors the early case. The label fits if its right edge stays within the
                // width; otherwise the bar is shortened to leave textW + tx before the right edge,
                // and the label is pinned there.
                val idealTx = cx + barLen + tx
                val fits = idealTx + textW <= size.width
                val visibleLen = if (fits) barLen else (size.width - cx - textW - tx).coerceAtLeast(0f)
                drawRoundRect(resultBlueColor,
                    topLeft = Offset(cx, cy - barH / 2),
                    size = Size(visibleLen, barH),
                    cornerRadius = CornerRadius(barH / 2)
                )
                if (measuredText != null) {
                    val tx2 = if (fits) idealTx else (size.width - textW)
                    val ty2 = cy - measuredText.size.height / 2f
                    drawRect(panelBg,
                        topLeft = Offset(tx2 - 2f, ty2 - 1f),
                        size = Size(textW + 4f, measuredText.size.height.toFloat() + 2f)
                    )
                    drawText(measuredText, topLeft = Offset(tx2, ty2))
                }
            }
        }
        // The SC header row shows a bold "SC". Other rows show scm to two decimals, or a blank
        // when showScm is false or scm is null.
        BasicText(
            text = when {
                isScmHeader -> "SC"
                !showScm || state.scm == null -> ""
                else -> "%.2f".format(state.scm)
            },
            modifier = Modifier.width(64.dp),
            style = statisticTextStyle.copy(
                color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = if (isScmHeader) 0.6f else 0.45f),
                fontSize = 10.sp,
                fontWeight = if (isScmHeader) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.End
            )
        )
    }
}

/**
 * Draws a separator row: an optional date at the start, two equally weighted hairlines around the
 * centered label, and an optional thumb icon before the right line.
 */
@Composable
private fun SessionHeaderRow(
    label: String,
    dateLabel: String = "",
    thumbUp: Boolean? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Date label at the very start of the line
        if (dateLabel.isNotEmpty()) {
            BasicText(
                text = "$dateLabel  ",
                style = statisticTextStyle.copy(
                    color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.9f),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold
                )
            )
        }
        // Left line
        Box(Modifier.weight(1f).height(0.5f.dp).background(MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.15f)))
        BasicText(
            text = "  $label  ",
            style = statisticTextStyle.copy(
                color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.43f),
                fontSize = 9.sp,
                textAlign = TextAlign.Center
            )
        )
        // Thumb icon before the right divider line
        if (thumbUp != null) {
            val iconId = R.drawable.ic_thumb_up
            // A single thumb-up drawable serves both states; false rotates it 180° and tints it
            // gray, true tints it green, and null hides it.
            Icon(
                painter = painterResource(iconId),
                modifier = Modifier
                    .padding(end = 4.dp)
                    .size(11.dp)
                    .graphicsLayer { if (!thumbUp) rotationZ = 180f },
                tint = if (thumbUp) resultGreenColor else Color(0xFFB8B8B8)
            )
        }
        // Right line
        Box(Modifier.weight(1f).height(0.5f.dp).background(MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.15f)))
    }
}

/**
 * Describes one marker shape: tilt in degrees, multipliers on the two radii, whether the stroke
 * starts near the bottom, and whether it sweeps a second, shrinking loop.
 */
private data class MarkerConfig(
    val tiltDeg: Float,
    val rxFactor: Float,
    val ryFactor: Float,
    val startAtBottom: Boolean,
    val doubleLoop: Boolean
)

/**
 * Draws a hand-drawn circle around [rectLeft..rectRight] x [rectTop..rectBottom].
 * [seed] selects one of several distinct marker shapes:
 *  - standard slight/strong tilt, standard oval
 *  - oval elongated along or across the text
 *  - bottom-start (marker started at the bottom)
 *  - double-loop (two overlapping arcs)
 */
private fun DrawScope.drawFreehandOval(
    rectLeft: Float, rectRight: Float, rectTop: Float, rectBottom: Float,
    seed: Long,
    color: Color
) {
    /**
     * This pad only sets the length of the lift-off tail; the caller has already padded the
     * rectangle.
     */
    val pad = 5.dp.toPx()
    val cx = (rectLeft + rectRight) / 2f
    val cy = (rectTop + rectBottom) / 2f
    val rxBase = (rectRight - rectLeft) / 2f
    val ryBase = (rectBottom - rectTop) / 2f
    /**
     * Seeding java.util.Random makes the jitter repeat exactly for a given seed. Each point draws
     * three numbers in a fixed order, so changing the number of draws reshapes every marker.
     */
    val rnd = Random(seed)

    // Pre-defined marker configurations (12 distinct shapes)
    val configs = listOf(
        MarkerConfig(-12f, 1.00f, 1.00f, startAtBottom = false, doubleLoop = false), // slight tilt
        MarkerConfig( 0f, 1.00f, 1.00f, startAtBottom = false, doubleLoop = true),  // double loop
        MarkerConfig( 0f, 1.00f, 1.00f, startAtBottom = true,  doubleLoop = false), // start at bottom
        MarkerConfig( 0f, 1.00f, 0.92f, startAtBottom = false, doubleLoop = false), // wider than tall
        MarkerConfig(-10f, 1.00f, 0.92f, startAtBottom = false, doubleLoop = false),
        MarkerConfig(9f, 1.00f, 0.92f, startAtBottom = false, doubleLoop = false),
        MarkerConfig(-10f, 1.00f, 1.00f, startAtBottom = true,  doubleLoop = false),
        MarkerConfig( 0f, 1.00f, 1.00f, startAtBottom = true,  doubleLoop = true),
        MarkerConfig(-13f, 1.00f, 1.00f, startAtBottom = false, doubleLoop = true),
        MarkerConfig( 0f, 1.00f, 0.88f, startAtBottom = false, doubleLoop = false), // flatter, wider than tall
        MarkerConfig( 0f, 0.92f, 1.00f, startAtBottom = false, doubleLoop = false), // narrower than tall
        MarkerConfig( 10f, 1.00f, 1.00f, startAtBottom = true,  doubleLoop = false),
    )
    /**
     * Converting to unsigned keeps negative seeds in range. For example, seed 23757 mod 12 is 9,
     * which selects the flatter oval.
     */
    val cfg = configs[(seed.toULong() % configs.size.toULong()).toInt()]

    val rx = rxBase * cfg.rxFactor
    val ry = ryBase * cfg.ryFactor
    val tilt = Math.toRadians(cfg.tiltDeg.toDouble())

    // Arc: start angle (near the bottom or near the top) and total sweep
    val steps = if (cfg.doubleLoop) 22 else 14
    /**
     * A double loop sweeps 2.8π over 22 steps and overlaps its own start; a single loop sweeps 2π
     * over 14 steps and closes near where it began.
     */
    val totalArc = if (cfg.doubleLoop) 2.8 * PI else 2.0 * PI
    // Bottom-start: begin just past the bottom; otherwise just past the top
    val startAngle = if (cfg.startAtBottom)
        (PI / 2 + 0.3)    // ~107 deg - just left of bottom
    else
        (-PI / 2 + 0.3)   // ~-73 deg - just right of top

    val cosT = cos(tilt)
    val sinT = sin(tilt)

    val points = mutableListOf<Offset>()
    /**
     * The range is inclusive, so steps + 1 points are produced.
     */
    for (i in 0..steps) {
        val unjit = startAngle + (i.toDouble() / steps) * totalArc
        // The angle jitter is at most ±0.05 radians.
        val angle = unjit + (rnd.nextDouble() - 0.5) * 0.10  // reduced jitter — cleaner sweep

        // For double-loop: shrink gradually over the sweep
        val progress = i.toDouble() / steps
        // The radius shrinks linearly to 65% by the end of the sweep, so the second pass of a
        // double loop runs inside the first.
        val loopScale = if (cfg.doubleLoop) {
            (1.0 - progress * 0.35)
        } else 1.0

        // Minimal freehand noise so the ellipse stays clean
        val rxEff = rx * loopScale * (1.0 + (rnd.nextDouble() - 0.5) * 0.10)
        // Each radius also varies by up to ±5% per point.
        val ryEff = ry * loopScale * (1.0 + (rnd.nextDouble() - 0.5) * 0.10)

        val localX = cos(angle) * rxEff
        val localY = sin(angle) * ryEff

        // Rotate by tilt
        val rx2 = localX * cosT - localY * sinT
        // This is a standard 2D rotation. With screen y pointing down, a positive tilt turns the
        // oval clockwise.
        val ry2 = localX * sinT + localY * cosT

        points.add(Offset((cx + rx2).toFloat(), (cy + ry2).toFloat()))
    }

    val path = Path()
    path.moveTo(points[0].x, points[0].y)
    /**
     * Each sampled point acts as a control point, and the curve passes through the midpoints
     * between neighbors, which smooths the corners of the polygon.
     */
    for (i in 0 until points.size - 1) {
        val mid = Offset(
            (points[i].x + points[i + 1].x) / 2f,
            (points[i].y + points[i + 1].y) / 2f
        )
        path.quadraticBezierTo(points[i].x, points[i].y, mid.x, mid.y)
    }
    /**
     * The last segment reaches the final point. The tail after it shifts x by up to ±7px at random
     * and moves y by pad + 2px, downward for bottom-start shapes and upward otherwise.
     */
    path.lineTo(points.last().x, points.last().y)

    // Short tail where the marker lifts off
    path.lineTo(
        points.last().x + ((rnd.nextDouble() - 0.5) * 14.0).toFloat(),
        points.last().y + if (cfg.startAtBottom) pad + 2f else -pad - 2f
    )

    /**
     * Round caps and joins keep the 2.2dp stroke's ends and tight curves looking like a marker.
     */
    drawPath(
        path = path,
        color = color,
        style = Stroke(width = 2.2f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
}
