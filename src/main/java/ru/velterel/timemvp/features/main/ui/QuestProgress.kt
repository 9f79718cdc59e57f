/*
 * Renders a quest's summary block: a centered level/quest caption, an optional strip of attempt
 * pips, and a centered line with the aim time and tolerance, a row of targets, the required win
 * count, and an optional drawn checkmark. QuestProgress is the only public entry. It passes the
 * attempt count and colors to AttemptPipsRow, and the clamped progress to TargetsRow, which paints
 * empty targets with drawTarget and landed ones with AnimatedLogo. HandDrawnCheck animates its own
 * stroke once it appears. None of the composables keep state between one another; each reads only
 * its parameters and the theme.
 */
package ru.velterel.timemvp.features.main.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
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
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velterel.timemvp.ui_lib.AnimatedLogo
import ru.velterel.timemvp.ui_theme.baseTextColor
import ru.velterel.timemvp.ui_theme.getResultGreenColor

// Итоговый блок задания: заголовок "Level N · Quest …", под ним ленточка точек
// использованных попыток и строка «эталон · мишени · N× in a row / in total».
// Иконка справки прижата к правому краю строки.

// Сколько попыток на ряд. Ряды смещены в шахматном порядке.
private const val PIPS_COLS = 33

/**
 * Display-only composable with no callbacks except the caller's helpIcon slot, so any change to
 * attempts or progress must come through new parameter values on recomposition.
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
    helpIcon: @Composable () -> Unit = {}
) {
    val baseColor = MaterialTheme.colorScheme.baseTextColor

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The sub-step suffix is appended only when subStep is positive. For example, level 3,
        // task 2 and sub-step 0 gives "Level 3 · Quest 3.2", and sub-step 1 gives "Quest 3.2.1".
        BasicText(
            text = "Level $levelId · Quest $levelId.$taskId${if (subStep > 0) ".$subStep" else ""}",
            modifier = Modifier.fillMaxWidth(),
            style = TextStyle(
                color = baseColor.copy(alpha = 0.63f),
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Число точек — windowLimit, а если лимита нет — pipsColors.size.
        val attemptCount = windowLimit ?: pipsColors.size
        // A null windowLimit with an empty pipsColors gives zero pips, so both the strip and its
        // 6dp spacer are skipped and no empty gap is left.
        if (attemptCount > 0) {
            AttemptPipsRow(attemptCount, pipsColors, modifier = Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(6.dp))
        }

        Box(modifier = Modifier.fillMaxWidth()) {
            Row(modifier = Modifier.align(Alignment.Center), verticalAlignment = Alignment.CenterVertically) {
                // The tolerance span adds its own leading space, so an empty toleranceStr leaves
                // only the aim time with no trailing space.
                BasicText(buildAnnotatedString {
                    // Эталон времени и через пробел допуск — зелёным
                    withStyle(SpanStyle(color = getResultGreenColor(), fontSize = 14.sp, fontWeight = FontWeight.Bold)) { append(aimTimeStr) }
                    if (toleranceStr.isNotEmpty()) {
                        withStyle(SpanStyle(color = getResultGreenColor().copy(alpha = 0.7f), fontSize = 12.sp, fontWeight = FontWeight.Medium)) { append(" $toleranceStr") }
                    }
                })
                
                Spacer(modifier = Modifier.width(10.dp))
                // мишени
                TargetsRow(victoryCount = victoryCount, landed = progress.coerceIn(0, victoryCount), isRow = isRow)
                // The label comes from victoryCount itself, not from progress. With victoryCount 3
                // and isRow true it reads "3× in a row".
                Spacer(modifier = Modifier.width(8.dp))
                BasicText(buildAnnotatedString {
                    withStyle(SpanStyle(color = baseColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)) { append("${victoryCount}×") }
                    withStyle(SpanStyle(color = baseColor.copy(alpha = 0.85f), fontSize = 14.sp, fontWeight = FontWeight.Medium)) { append(if (isRow) " in a row" else " in total") }
                })
                // The checkmark is composed only while completed is true, so its draw-in animation
                // starts again each time completed turns true.
                if (completed) { Spacer(modifier = Modifier.width(8.dp)); HandDrawnCheck() }
            }
            // Иконка справки у правого края.
            Box(modifier = Modifier.align(Alignment.CenterEnd)) { helpIcon() }
        }
    }
}

/** Нарисованная от руки зелёная галочка достижения — прочерчивается один раз при появлении. */
@Composable
private fun HandDrawnCheck(modifier: Modifier = Modifier) {
    // The progress fraction runs from 0 to 1. It is remembered so recomposition does not restart
    // it, and LaunchedEffect(Unit) starts it only once per entry into composition.
    val t = remember { Animatable(0f) }
    LaunchedEffect(Unit) { t.animateTo(1f, animationSpec = tween(700, delayMillis = 120, easing = FastOutSlowInEasing)) }
    // t.value is read inside the draw lambda, so each animation frame only redraws the canvas and
    // does not recompose.
    Canvas(modifier = modifier.size(26.dp)) {
        val w = size.width; val h = size.height
        // Points are fractions of the canvas size, so the tick scales with the 26dp box or any
        // size the caller sets.
        val path = Path().apply { moveTo(w * 0.16f, h * 0.52f); lineTo(w * 0.42f, h * 0.78f); lineTo(w * 0.88f, h * 0.22f) }
        val pm = PathMeasure().apply { setPath(path, false) }
        val length = pm.length
        val partial = Path()
        // The segment runs from 0 up to t times the total length, so the stroke grows from the
        // short left arm toward the long right arm. With t at 0.5, half of the path's length is
        // drawn.
        pm.getSegment(0f, t.value * length, partial, true)
        drawPath(partial, color = getResultGreenColor(), style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/**
 * Ряд мишеней: первые [landed] заняты анимированным логотипом в круге, остальные —
 * пустые мишени. В режиме «подряд» мишени заходят друг на друга.
 */
@Composable
private fun TargetsRow(victoryCount: Int, landed: Int, isRow: Boolean) {
    val sz = 32.dp
    // A negative gap makes neighbouring targets overlap in row mode. With 32dp targets the step is
    // 24dp in row mode and 36dp otherwise.
    val gap = if (isRow) (-8).dp else 4.dp
    val step = sz + gap
    // For 3 targets the width is 32·3 − 8·2 = 80dp in row mode, or 32·3 + 4·2 = 104dp otherwise.
    val width = sz * victoryCount + gap * (victoryCount - 1)
    Box(modifier = Modifier.size(width, sz)) {
        // Сначала пустые мишени внизу.
        for (i in 0 until victoryCount) {
            // Empty targets start at index landed, so the filled ones always occupy the leftmost
            // slots.
            if (i >= landed) Canvas(modifier = Modifier.size(sz).offset(x = step * i)) {
                drawTarget(center = Offset(size.width / 2f, size.height / 2f), radius = size.width / 2f)
            }
        }
        // Потом занятые — поверх, логотипом в круге.
        for (i in 0 until victoryCount) {
            // The second loop runs after the first, so each landed logo is drawn above any
            // overlapping empty target to its right.
            if (i < landed) Box(modifier = Modifier.size(sz).offset(x = step * i).clip(CircleShape)) { AnimatedLogo(modifier = Modifier.fillMaxSize()) }
        }
    }
}

private fun DrawScope.drawTarget(center: Offset, radius: Float) {
    // Discs are drawn from largest to smallest, and each one covers the centre of the one before
    // it to form the rings. The outline is stroked right after the outer disc.
    drawCircle(Color(0xFFFFF6E6), radius, center)
    drawCircle(Color(0xFF2A1E00), radius, center, style = Stroke(width = 1.dp.toPx()))
    drawCircle(Color(0xFF2D2D2D), radius * 0.7894737f, center)
    drawCircle(Color(0xFF378ADD), radius * 0.57894737f, center)
    drawCircle(Color(0xFFD14848), radius * 0.36842105f, center)
    drawCircle(Color(0xFFFFD500), radius * 0.13157895f, center)
}

/**
 * Ленточка попыток из [total] ячеек: сыгранная попытка — закрашенная точка цвета из [colors],
 * остальные — кольцо базового цвета с прозрачностью.
 * По [PIPS_COLS] на ряд, нечётные ряды сдвинуты на полъячейки.
 */
@Composable
private fun AttemptPipsRow(total: Int, colors: List<Color>, modifier: Modifier = Modifier) {
    val empty = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.43f)
    // Ceiling division: a total of 33 gives 1 row, and 34 gives 2 rows.
    val rows = if (total <= 0) 0 else (total - 1) / PIPS_COLS + 1
    val rowHDp = 7.dp
    val rowGapDp = 2.dp
    // The height grows with the row count: two rows give 7·2 + 2 = 16dp.
    val totalH = if (rows <= 0) 0.dp else rowHDp * rows + rowGapDp * (rows - 1)
    Canvas(modifier = modifier.height(totalH)) {
        if (total <= 0) return@Canvas
        // The cell width always divides the full width by PIPS_COLS, even when the only row is
        // partly filled, so pips keep the same spacing regardless of total.
        val col = size.width / PIPS_COLS
        // The dot diameter is 60% of the cell, clamped between 1.8dp and 6dp, then halved to a
        // radius. At density 1 with a width of 330px, the cell is 10px and the radius is 3px.
        val rDp = (col * 0.60f).coerceIn(1.8.dp.toPx(), 6.dp.toPx()) / 2f
        val rowHPx = rowHDp.toPx()
        val rowGapPx = rowGapDp.toPx()
        // In the example above the stroke is 1.35px, above the 0.6dp floor.
        val strokeW = (0.45f * rDp).coerceAtLeast(0.6.dp.toPx())
        repeat(rows) { rowIdx ->
            val first = rowIdx * PIPS_COLS
            // The last row holds only the remainder: with a total of 40, row 1 draws 7 pips.
            val here = minOf(PIPS_COLS, total - first)
            val xOff = if (rowIdx % 2 == 1) col / 2f else 0f
            val cy = rowIdx * (rowHPx + rowGapPx) + rowHPx / 2f
            repeat(here) { i ->
                val idx = first + i
                val cx = xOff + i * col + col / 2f
                // A pip is filled only if colors has an entry at its index. Indices past the end
                // of the list show as rings, and extra colors beyond total are ignored.
                val c = colors.getOrNull(idx)
                if (c != null) {
                    drawCircle(color = c, radius = rDp, center = Offset(cx, cy))
                } else {
                    // The ring's radius is reduced by half the stroke width so its outer edge
                    // matches a filled dot. With a 3px radius and a 1.35px stroke, the ring radius
                    // is 2.325px.
                    drawCircle(color = empty, radius = (rDp - strokeW / 2f).coerceAtLeast(0.5f), center = Offset(cx, cy), style = Stroke(width = strokeW))
                }
            }
        }
    }
}
