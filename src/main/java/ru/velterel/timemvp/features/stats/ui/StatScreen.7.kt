/*
 * Draws a statistics range bar with Compose. RangeBar turns the early, green and late attempt
 * counts into fractions and turns the early and late deviations into a center fraction. It then
 * stacks a caption, a 10dp canvas of segments, a 27dp canvas of captions and a constrained box of
 * chip labels. drawRangeSegments and drawRangeCaptions paint into the DrawScope they are given,
 * and RangeBarLabels lays out PercentageChip labels in the BoxWithConstraintsScope passed to it,
 * so each must be called from inside that scope.
 */
package ru.velterel.timemvp.features.stats.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import ru.velterel.timemvp.features.stats.domain.entity.TopDeviation
import ru.velterel.timemvp.ui_theme.getBaseTextColor

/**
 * Paints three rounded segments left to right (red, green, blue), separated by 1dp gaps. Widths
 * follow the count fractions and heights are scaled against the largest fraction. Each segment
 * with a positive count gets its count drawn centered on it.
 */
fun drawRangeSegments(
    redFrac: Float,
    grnFrac: Float,
    bluFrac: Float,
    earlyCount: Long,
    textMeasurer: TextMeasurer,
    countStyle: TextStyle,
    greenCount: Long,
    greenCountStyle: TextStyle,
    lateCount: Long,
    scope: DrawScope
): Unit {
  with(scope) {
    val sw = scope.size.width
    val maxBarH = 10.dp.toPx()
    val gap = 1.dp.toPx()
    // A fraction under 0.05 gets the 2dp minimum height; otherwise height is proportional to the
    // largest fraction, so the biggest segment is 10dp tall. Because tiny fractions never reach
    // the division, an all-zero input also lands on 2dp.
    fun barH(frac: Float): Float =
        (if (frac < 0.05f) 2.dp.toPx() else maxBarH * (frac / maxOf(redFrac, grnFrac, bluFrac))).coerceIn(2.dp.toPx(), maxBarH)
    val hR = barH(redFrac)
    val hG = barH(grnFrac)
    val hB = barH(bluFrac)
    val total = sw - 2 * gap
    // Clamp чтобы края были rounded

    fun radR(h: Float) = CornerRadius(h / 2)

    // Each segment is at least as wide as its own height, so the rounded ends stay whole. Example
    // at density 1 with width 300 and fractions 0.5, 0.3 and 0.2: heights are 10, 6 and 4, total
    // is 298, rRed is 149 and rGrn is 89.4.
    val rRed = (total * redFrac).coerceIn(hR, total - 2 * (hG / 2f))
    val rGrn = (total * grnFrac).coerceIn(hG, total - 2 * (hB / 2f))
    // Blue takes whatever width remains (59.6 in the example), so the three segments plus two gaps
    // always add up to the canvas width.
    val rBlu = total - rRed - rGrn
    var x = 0f
    scope.drawRoundRect(
        color = Color_Red400,
        topLeft = Offset(x, 0f),
        size = Size(rRed, hR),
        cornerRadius = radR(hR)
    )
    // Advancing x by the previous width plus the gap keeps the segments flush, with exactly one
    // gap between each pair.
    x += rRed + gap
    scope.drawRoundRect(
        color = Color_Green500,
        topLeft = Offset(x, 0f),
        size = Size(rGrn, hG),
        cornerRadius = radR(hG)
    )
    x += rGrn + gap
    scope.drawRoundRect(
        color = Color_Blue400,
        topLeft = Offset(x, 0f),
        size = Size(rBlu, hB),
        cornerRadius = radR(hB)
    )
    // Label centers repeat the same x sums used for the segments, and each label's y is half its
    // own segment height. A zero count draws no label.
    if (earlyCount > 0) {
      drawCountLabel(
          scope = scope,
          time = earlyCount.toString(),
          center = Offset(rRed / 2f, hR / 2),
          textMeasurer = textMeasurer,
          style = countStyle
      )
    }
    if (greenCount > 0) {
      drawCountLabel(
          scope = scope,
          time = greenCount.toString(),
          center = Offset(rRed + gap + rGrn / 2f, hG / 2),
          textMeasurer = textMeasurer,
          style = greenCountStyle
      )
    }
    if (lateCount > 0) {
      drawCountLabel(
          scope = scope,
          time = lateCount.toString(),
          center = Offset(rRed + gap + rGrn + gap + rBlu / 2f, hB / 2),
          textMeasurer = textMeasurer,
          style = countStyle
      )
    }
  }
}

fun drawRangeCaptions(
    textMeasurer: TextMeasurer,
    captionStyle: TextStyle,
    scope: DrawScope
): Unit {
  with(scope) {
    // The captions are measured up front so their widths can be used to center "on time" and
    // right-align "late".
    val earlyCaptionLayout = textMeasurer.measure(AnnotatedString("early"), captionStyle)
    val onTimeCaptionLayout = textMeasurer.measure(AnnotatedString("on time"), captionStyle)
    val lateCaptionLayout = textMeasurer.measure(AnnotatedString("late"), captionStyle)

    val redColor   = Color_Red400
    val greenColor = Color_Green500
    val blueColor  = Color_Blue400

    val redSize = 4.dp.toPx()
    val blueSize = 6.dp.toPx()
    val greenSize = 4.dp.toPx()

    // blueBoxCenter (1.5dp + 4dp = 5.5dp), converted to pixels, is the x
    // coordinate shared by the blue and red dots and the "on time" caption.
    val cx = blueBoxCenter.toPx()
    // 1. синий кружок
    scope.drawCircle(
        color = blueColor,
        radius = blueSize / 2,
        center = Offset(cx, blueSize / 2)
    )

    // 2. зелёный кружок
    scope.drawCircle(
        color = greenColor,
        radius = greenSize / 2,
        center = Offset(greenSize / 2, greenSize / 2)
    )

    // 3. красный кружок — по центру с синим
    scope.drawCircle(
        color = redColor,
        radius = redSize / 2,
        center = Offset(cx, redSize / 2)
    )

    // --- подписи под кружками
    val captionTopY = 8.dp.toPx()

    val earlyX= 0f;
    scope.drawText(
        textLayoutResult = earlyCaptionLayout,
        topLeft = Offset(earlyX, captionTopY)
    )

    // Subtracting half the measured width centers the caption under cx.
    val onTimeX = cx - onTimeCaptionLayout.size.width / 2;
    scope.drawText(
        textLayoutResult = onTimeCaptionLayout,
        topLeft = Offset(onTimeX, captionTopY)
    )

    // Right-aligns "late" against the canvas edge.
    val lateX = scope.size.width - lateCaptionLayout.size.width;
    scope.drawText(
        textLayoutResult = lateCaptionLayout,
        topLeft = Offset(lateX, captionTopY)
    )
  }
}

@Composable
fun RangeBarLabels(
    topEarly: List<TopDeviation>,
    topLate: List<TopDeviation>,
    earlyMs: Double,
    lateMs: Double,
    centerFrac: Float,
    textMeasurer: TextMeasurer,
    modeLabelStyle: TextStyle,
    captionStyle: TextStyle,
    scope: BoxWithConstraintsScope
): Unit {
  // barW is a plain dp number, so clampX and the chip offsets all work in dp units.
  val barWidthDp = scope.maxWidth
  val barW = barWidthDp.value
  val labelWidthDp = 130.dp
  val sideOffsetDp = 4.dp
  // Keeps a label of the given width inside the bar. A label wider than the bar is pinned to 0.
  fun clampX(left: Float, width: Float): Float =
      if (barW >= width) left.coerceIn(0f, barW - width) else 0f

  // anchorDp = абсолютная дп-координата точки привязки лейбла на баре
  // preferLeft: true = лейбл идёт левее anchorDp
  @Composable
  fun placeAnchored(
      anchorDp: Dp,
      preferLeft: Boolean,
      deviation: String,
      time: String,
      labelColor: Color,
      idx: Int,
      gap: Dp
  ) {
    val labelWDp = labelWidthDp
    // With preferLeft the chip's right edge sits on the anchor; otherwise its left edge does.
    // Example: anchor 120dp with preferLeft gives -10dp, which clampX moves to 0.
    val naturalLeft = if (preferLeft)
      anchorDp - labelWDp
    else
      anchorDp
    val left = clampX(naturalLeft.value, labelWDp.value)

    PercentageChip(
        modifier = Modifier.width(labelWDp).offset(x = left.dp),
        deviation = deviation,
        time = time,
        labelColor = labelColor,
        idx = idx,
        hPadding = 4,
    )
  }

  // центр "on time" бокса
  val centerTime = 0

  val showEarly = topEarly.isNotEmpty()
  val showLate = topLate.isNotEmpty()
  // With late entries present, the first early entry is shown; otherwise the last one is.
  val earlyIdx = if (showLate) 0 else topEarly.size - 1;
  val lateIdx = 0

  // кол-во сдвигов при overflow → gap уменьшается пропорционально
  val shiftCount = topEarly.size + topLate.size
  val naturalGap = sideOffsetDp
  val stepMs = 10.dp
  val shiftTotal = (stepMs * shiftCount).coerceAtMost(barWidthDp / 2)
  // Example with a 300dp bar, two early and one late: shiftTotal is 30dp, (4 + 60 - 300) / 2 is
  // negative and is raised to 2dp, so sideGap is 4 - 4 = 0dp.
  val extraGap = ((naturalGap + shiftTotal * 2 - barWidthDp) / 2).coerceAtLeast(2.dp)
  val sideGap = naturalGap - extraGap * 2

  // ── ранний кружок ─────────────────────────────────────────────────────
  if (showEarly) {
    val top = topEarly[earlyIdx]
    // The early anchor moves left of the center by 10dp per late entry. With centerFrac 0.4 in the
    // example it is 120 - 10 = 110dp, and preferLeft gives -20dp, clamped to 0.
    val anchorEarly = barWidthDp * centerFrac - sideGap - stepMs * (topLate.size);
    placeAnchored(
        anchorDp = anchorEarly,
        preferLeft = true,
        deviation = top.percentage,
        time = top.time,
        labelColor = Color_Red400,
        idx = earlyIdx,
        gap = stepMs
    )
  }

  // ── on time кружок (всегда idx=0) ─────────────────────────────────────
  run {
    placeAnchored(
        anchorDp = barWidthDp * centerFrac,
        preferLeft = true,
        deviation = "on time",
        time = centerTime.toString(),
        labelColor = Color_Blue400,
        idx = 0,
        gap = stepMs
    )
  }

  // ── поздний кружок ────────────────────────────────────────────────────
  if (showLate) {
    val top = topLate.first()
    // The late anchor moves right of the center by 10dp per early entry. In the example it is 120
    // + 20 = 140dp, inside the 0 to 170dp range, so the chip starts at 140dp.
    val anchorLate = barWidthDp * centerFrac + sideGap + stepMs * (topEarly.size);
    placeAnchored(
        anchorDp = anchorLate,
        preferLeft = false,
        deviation = top.percentage,
        time = top.time,
        labelColor = Color_Red500,
        idx = lateIdx,
        gap = stepMs
    )
  }
}

@Composable
private fun RangeBar(
    earlyMs: Double,
    lateMs: Double,
    earlyCount: Long = 0L,
    greenCount: Long = 0L,
    lateCount: Long = 0L,
    topEarly: List<TopDeviation> = emptyList(),
    topLate: List<TopDeviation> = emptyList(),
) {
  val textColor = MaterialTheme.colorScheme.getBaseTextColor()
  val textMeasurer = rememberTextMeasurer()

  // share of the early deviation in the total spread, kept off the bar edges
  val totalDev = abs(earlyMs) + abs(lateMs)
  // Example: earlyMs -300 and lateMs 700 give 300 / 1000 = 0.3. The clamp keeps the center off the
  // bar ends, and with zero total deviation the center is the middle.
  val centerFrac = if (totalDev > 0.0) {
    (abs(earlyMs) / totalDev).toFloat().coerceIn(0.02f, 0.98f)
  } else {
    0.5f
  }

  // Raising the total to at least 1 means all-zero counts yield fractions of 0 instead of NaN from
  // 0 / 0.
  val totalCount = (earlyCount + greenCount + lateCount).coerceAtLeast(1L)
  val redFrac = earlyCount.toFloat() / totalCount
  val grnFrac = greenCount.toFloat() / totalCount
  val bluFrac = lateCount.toFloat() / totalCount

  val countStyle = TextStyle(
      color = Color.White.copy(alpha = 0.9f),
      fontSize = 9.sp,
      fontWeight = FontWeight.Bold,
      fontFamily = InterFamily,
      letterSpacing = 0.em,
  )
  // The green count uses black text, while the red and blue counts use near-white.
  val greenCountStyle = countStyle.copy(color = Color.Black)
  val captionStyle = TextStyle(
      color = textColor.copy(alpha = 0.53f),
      fontSize = 9.sp,
      fontWeight = FontWeight.Medium,
      fontFamily = InterFamily,
      letterSpacing = 0.05.em,
  )
  val modeLabelStyle = TextStyle(
      fontSize = 9.sp,
      fontWeight = FontWeight.SemiBold,
      fontFamily = InterFamily,
      letterSpacing = 0.em,
  )

  Column(modifier = Modifier.fillMaxWidth()) {
    BasicText(text = "attempts ratio", style = captionStyle)
    Spacer(modifier = Modifier.height(2.dp))
    // The canvas height matches the 10dp maximum segment height in drawRangeSegments.
    Canvas(modifier = Modifier.fillMaxWidth().height(10.dp)) {
      drawRangeSegments(
          redFrac,
          grnFrac,
          bluFrac,
          earlyCount,
          textMeasurer,
          countStyle,
          greenCount,
          greenCountStyle,
          lateCount,
          this
      )
    }
    // 27dp leaves room for the dots and for captions starting 8dp down.
    Canvas(modifier = Modifier.fillMaxWidth().height(27.dp)) {
      drawRangeCaptions(textMeasurer, captionStyle, this)
    }
    // BoxWithConstraints supplies the maxWidth that RangeBarLabels uses as the bar width.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
      RangeBarLabels(
          topEarly,
          topLate,
          earlyMs,
          lateMs,
          centerFrac,
          textMeasurer,
          modeLabelStyle,
          captionStyle,
          this
      )
    }
  }
}

/**
 * Centers the measured text on the given point by shifting the top-left by half the layout's width
 * and height. The text is drawn through the scope parameter.
 */
private fun DrawScope.drawCountLabel(
    scope: DrawScope,
    time: String,
    center: Offset,
    textMeasurer: TextMeasurer,
    style: TextStyle,
) {
  val layout = textMeasurer.measure(text = AnnotatedString(time),style = style)
  val left = center.x - layout.size.width / 2f
  val top = center.y - layout.size.height / 2f
  scope.drawText(textLayoutResult = layout, topLeft = Offset(left, top))
}

private val BigBoxSize = 4.dp
private val MiniBoxSize = 3.dp
/**
 * 1.5dp + 4dp = 5.5dp.
 */
private val blueBoxCenter = (MiniBoxSize / 2) + BigBoxSize
