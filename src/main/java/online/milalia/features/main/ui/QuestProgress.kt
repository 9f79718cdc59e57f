/*
 * Builds a quest's progress block in Compose: a header line, a grid of attempt pips, and a row
 * with the aim time, a row of targets and the required victory count. QuestProgress works out the
 * header text, the pip count and the landed count (progress clamped to the range 0 to
 * victoryCount), then hands them to private composables that each draw one part.
 * TargetsCenteredRow is a custom Layout that keeps the targets centred whatever the widths of its
 * side texts. Two remembered Animatables drive the motion: one fades the final header towards
 * green, the other draws the checkmark in once.
 */
package online.milalia.features.main.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.milalia.ui_lib.AnimatedLogo
import online.milalia.ui_theme.getBaseTextColor
import online.milalia.ui_theme.resultGreenColor

/** Number of pips per row in the attempt grid. */
private const val PIPS_COLS = 33

/**
 * Lays out "<aim> <tolerance>" on the left edge, the target row on the horizontal
 * center, then trailing content on the right.
 */
@Composable
private fun TargetsCenteredRow(
  aimContent: @Composable () -> Unit,
  targetsContent: @Composable () -> Unit,
  trailingContent: @Composable () -> Unit,
) {
  // The three children are matched to measurables by position (aim, targets, trailing), so
  // reordering them breaks the measure block.
  Layout(
    content = {
      Box { aimContent() }
      Box { targetsContent() }
      Row(verticalAlignment = Alignment.CenterVertically) { trailingContent() }
    },
    modifier = Modifier.fillMaxWidth(),
  ) { measurables, constraints ->
    val aim = measurables[0].measure(constraints.copy(minWidth = 0))
    // The Layout fills the width, so the incoming minWidth equals maxWidth; clearing it lets each
    // child wrap its content instead of being stretched to full width.
    val target = measurables[1].measure(constraints.copy(minWidth = 0))
    val trailing = measurables[2].measure(constraints.copy(minWidth = 0))
    val width = constraints.maxWidth
    // The row is as tall as its tallest child, and each child is placed at height minus its own
    // height, so all three share a bottom edge.
    val height = maxOf(aim.height, target.height, trailing.height)
    layout(width, height) {
      aim.placeRelative(0, height - aim.height)
      // Centres the targets on the full width, ignoring the side widths. For example, width 360
      // and target 130 gives 115. A target wider than the row clamps to 0.
      val center = (((width - target.width) / 2).coerceAtLeast(0)).coerceAtMost(
        (width - target.width).coerceAtLeast(0),
      )
      target.placeRelative(center, height - target.height)
      // The trailing content sits flush against the right edge.
      trailing.placeRelative(width - trailing.width, height - trailing.height)
    }
  }
}

/**
 * A stroked checkmark that is drawn out along a PathMeasure from 0 to its full
 * length once the quest is complete.
 */
@Composable
private fun HandDrawnCheck(modifier: Modifier = Modifier) {
  // Starts at 0 and runs once per entry into composition: after 120 ms it animates to 1 over 700
  // ms. Each redraw reads the current value.
  val reveal = androidx.compose.runtime.remember { androidx.compose.animation.core.Animatable(0f) }
  androidx.compose.runtime.LaunchedEffect(Unit) {
    reveal.animateTo(
      targetValue = 1f,
      animationSpec = androidx.compose.animation.core.tween(
        durationMillis = 700,
        delayMillis = 120,
        easing = androidx.compose.animation.core.FastOutSlowInEasing,
      ),
    )
  }
  Canvas(modifier = modifier.size(26.dp)) {
    val w = size.width
    val h = size.height
    // The points are fractions of the canvas, so the check scales with the 26 dp size: a short
    // down-stroke, then a longer up-stroke.
    val path = Path().apply {
      moveTo(w * 0.16f, h * 0.52f)
      lineTo(w * 0.42f, h * 0.78f)
      lineTo(w * 0.88f, h * 0.22f)
    }
    val measure = PathMeasure().also { it.setPath(path, false) }
    val length = measure.length
    val visible = Path()
    // Copies the first reveal fraction of the total length into visible. At 0.5, half the combined
    // length of both strokes is drawn.
    measure.getSegment(0f, length * reveal.value, visible, true)
    drawPath(
      path = visible,
      color = resultGreenColor,
      style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
  }
}

/**
 * Places victoryCount slots of 30 dp; slots below landed show the animated logo and the others
 * show a drawn target.
 */
@Composable
private fun TargetsRow(victoryCount: Int, landed: Int, isRow: Boolean) {
  val size = 30.dp
  // In-a-row mode overlaps the slots with a negative gap, giving a 22.5 dp step. For 3 victories
  // the width is 90 - 15 = 75 dp, against 90 + 8 = 98 dp in total mode.
  val spacing = if (isRow) -7.5f.dp else 4.dp
  val step = size + spacing
  val totalWidth = size * victoryCount + spacing * (victoryCount - 1)
  Box(modifier = Modifier.size(width = totalWidth, height = size)) {
    for (index in 0 until victoryCount) {
      if (index >= landed) {
        Canvas(
          modifier = Modifier
            .size(size)
            .offset(x = step * index, y = 0.dp),
        ) {
          // Inside the Canvas, this.size is the pixel size of the drawing area, not the 30 dp
          // value of the outer size.
          drawTarget(center = Offset(this.size.width / 2f, this.size.height / 2f), radius = this.size.width / 2f)
        }
      }
    }
    // Logos are composed in a second pass after all targets, so where slots overlap, the landed
    // logos paint above the empty targets.
    for (index in 0 until victoryCount) {
      if (index < landed) {
        Box(
          modifier = Modifier
            .size(size)
            .offset(x = step * index, y = 0.dp)
            .clip(CircleShape),
        ) {
          AnimatedLogo(modifier = Modifier.fillMaxSize())
        }
      }
    }
  }
}

/**
 * Draws filled circles from largest to smallest around one centre, each painting over the middle
 * of the previous one. A 1 dp outline is added on the outer disc.
 */
private fun DrawScope.drawTarget(center: Offset, radius: Float) {
  drawCircle(Color(0xFFFFF6E6), radius, center)
  drawCircle(Color(0xFF2A1E00), radius, center, style = Stroke(width = 1.dp.toPx()))
  drawCircle(Color(0xFF2D2D2D), radius * 0.7894737f, center)
  drawCircle(Color(0xFF378ADD), radius * 0.57894737f, center)
  drawCircle(Color(0xFFD14848), radius * 0.36842105f, center)
  drawCircle(Color(0xFFFFD500), radius * 0.13157895f, center)
}

/**
 * Grid of attempt pips, [PIPS_COLS] per row with every second row shifted by half
 * a cell: played attempts are filled with their color, the rest are empty rings.
 */
@Composable
private fun AttemptPipsRow(total: Int, colors: List<Color>, modifier: Modifier = Modifier) {
  val emptyColor = getBaseTextColor(MaterialTheme.colorScheme).copy(alpha = 0.43f)
  // Ceiling division: 33 pips give 1 row and 40 give 2. Zero or fewer give no rows and a
  // zero-height canvas.
  val rows = if (total <= 0) 0 else (total - 1) / PIPS_COLS + 1
  val rowH = 5.5.dp
  val rowGap = 2.dp
  // Two rows give 5.5 × 2 + 2 = 13 dp.
  val gridHeight = if (rows <= 0) 0.dp else rowH * rows + rowGap * (rows - 1)
  Canvas(modifier = modifier.height(gridHeight)) {
    if (total <= 0) return@Canvas
    // A cell is at most 10 dp and shrinks to fit all columns across the width; leftPad centres
    // that block of columns.
    val cell = minOf(10.dp.toPx(), size.width / PIPS_COLS)
    val leftPad = (size.width - PIPS_COLS * cell) / 2f
    // A pip is 55% of a cell, clamped to 1.8–5.5 dp; a 10 dp cell gives 5.5 dp.
    val diameter = (0.55f * cell).coerceIn(1.8.dp.toPx(), 5.5.dp.toPx())
    val r = diameter / 2f
    val rowHPx = rowH.toPx()
    val rowGapPx = rowGap.toPx()
    val ringStroke = (0.45f * r).coerceAtLeast(0.6.dp.toPx())
    for (row in 0 until rows) {
      val rowStart = row * PIPS_COLS
      val rowCount = minOf(PIPS_COLS, total - rowStart)
      // Odd rows move right by half a cell to stagger the grid.
      val rowOffset = if (row % 2 == 1) cell / 2f else 0f
      val cy = row * (rowHPx + rowGapPx) + rowHPx / 2f
      for (col in 0 until rowCount) {
        val idx = rowStart + col
        val cx = leftPad + rowOffset + col * cell + cell / 2f
        // Pips past the end of colors have no colour and are drawn as empty rings, so a short list
        // leaves its tail unplayed.
        val played = colors.getOrNull(idx)
        if (played != null) {
          drawCircle(played, r, Offset(cx, cy))
        } else {
          // The ring radius is reduced by half the stroke, so its outer edge lines up with the
          // edge of a filled pip.
          drawCircle(
            emptyColor,
            (r - ringStroke / 2f).coerceAtLeast(0.5f),
            Offset(cx, cy),
            style = Stroke(width = ringStroke),
          )
        }
      }
    }
  }
}

/**
 * Per-quest progress block: a header with the help icon at the trailing edge,
 * the attempt-pips grid, then the aim time, the target row and the required
 * number of victories.
 */
@Composable
fun QuestProgress(
  levelId: Int,
  taskId: Int,
  subStep: Int = 0,
  aimTimeStr: String,
  toleranceStr: String,
  victoryCount: Int,
  isRow: Boolean,
  progress: Int,
  windowLimit: Int?,
  pipsColors: List<Color> = emptyList(),
  completed: Boolean = false,
  helpIcon: @Composable () -> Unit = {},
) {
  val textColor = getBaseTextColor(MaterialTheme.colorScheme)
  // Only this exact level, task and sub-step pair gets the special header and the pulse.
  val isFinalBaseline = levelId == 3 && taskId == 5 && subStep == 0
  // For example, level 2, task 4, sub-step 1 reads "Quest 2.4.1"; sub-step 0 drops the last part.
  val headerText = if (isFinalBaseline) "LAST QUEST" else "Quest $levelId.$taskId" + if (subStep > 0) ".$subStep" else ""
  // Only the final-baseline header pulses towards the result green.
  val pulse = androidx.compose.runtime.remember { androidx.compose.animation.core.Animatable(0f) }
  if (isFinalBaseline) {
    // The loop runs until this composable leaves composition; the LaunchedEffect is only created
    // while isFinalBaseline is true.
    androidx.compose.runtime.LaunchedEffect(Unit) {
      kotlinx.coroutines.delay(180_000L) // first flash after 3 min
      while (true) {
        // The header jumps to full green, then fades back to its base colour over 4 s.
        pulse.snapTo(1f)
        pulse.animateTo(0f, androidx.compose.animation.core.tween(4_000, easing = androidx.compose.animation.core.FastOutSlowInEasing))
        kotlinx.coroutines.delay(180_000L)
      }
    }
  }
  val headerColor = run {
    val base = textColor.copy(alpha = 0.63f)
    // The pulse value blends the dimmed text colour towards green: 0 gives the base colour and 1
    // gives full green.
    if (isFinalBaseline) androidx.compose.ui.graphics.lerp(base, online.milalia.ui_theme.resultGreenColor, pulse.value)
    else base
  }
  Column(modifier = Modifier.fillMaxWidth()) {
    // Centered header with the help icon at the trailing edge.
    androidx.compose.foundation.layout.Box(modifier = Modifier.fillMaxWidth().height(24.dp)) {
      androidx.compose.foundation.text.BasicText(
        modifier = Modifier.fillMaxWidth().padding(top = 9.dp),
        text = headerText,
        style = androidx.compose.ui.text.TextStyle(
          color = headerColor,
          fontSize = 10.sp,
          fontWeight = FontWeight.Medium,
          textAlign = TextAlign.Center,
        ),
      )
      androidx.compose.foundation.layout.Box(modifier = Modifier.align(Alignment.CenterEnd)) { helpIcon() }
    }
    Spacer(Modifier.height(12.5f.dp))
    // windowLimit wins when set. For example, a limit of 50 with 12 colours gives 50 pips, 38 of
    // them empty rings. A null limit shows only the played pips.
    val attemptPipCount = windowLimit ?: pipsColors.size
    // With no pips, both the grid and its spacer are left out.
    if (attemptPipCount > 0) {
      AttemptPipsRow(
        total = attemptPipCount,
        colors = pipsColors,
        modifier = Modifier.fillMaxWidth(),
      )
      Spacer(Modifier.height(14.dp))
    }
    // Aim time on the left, targets centered, required victories on the right.
    TargetsCenteredRow(
      aimContent = {
        // The aim time in result green; the tolerance stays a quieter step of
        // the same hue so the aim time remains the dominant element.
        BasicText(buildAnnotatedString {
          withStyle(SpanStyle(color = online.milalia.ui_theme.resultGreenColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)) { append(aimTimeStr) }
          if (toleranceStr.isNotEmpty()) {
            withStyle(SpanStyle(color = online.milalia.ui_theme.resultGreenColor.copy(alpha = 0.7f), fontSize = 12.sp, fontWeight = FontWeight.Medium)) { append(" $toleranceStr") }
          }
        })
      },
      targetsContent = {
        TargetsRow(
          victoryCount = victoryCount,
          landed = progress.coerceIn(0, victoryCount),
          isRow = isRow,
        )
      },
      trailingContent = {
        BasicText(buildAnnotatedString {
          withStyle(SpanStyle(color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)) { append("$victoryCount×") }
          // The suffix follows isRow, the same flag that switches the targets between overlapped
          // and spaced.
          withStyle(SpanStyle(color = textColor.copy(alpha = 0.85f), fontSize = 14.sp, fontWeight = FontWeight.Medium)) { append(if (isRow) " in a row" else " in total") }
        })
        if (completed) {
          // The gap and checkmark are added only for a completed quest; each time they enter
          // composition, the check draws itself in again.
          Spacer(Modifier.width(8.dp))
          // Checkmark drawn on once the quest is complete.
          HandDrawnCheck()
        }
      },
    )
    Spacer(Modifier.height(16.dp))
  }
}
