/*
 * Renders one row of a per-shot timing statistics list, either as a session header or as a shot
 * row. A shot row shows the shot number, its time, a two-sided error scale and an SC cell.
 * SessionStatisticItem derives the bar colour and a compact error label from state.error and
 * measures that label. On a Canvas it then draws a bar from the centre, scaled against scaleMaxMs,
 * plus optional dashed mean lines. When the twin-outline setting from LocalStorageService is on
 * and a group height is positive, drawBehind calls drawFreehandOval, which uses buildGlyphPath to
 * dim the stroke over the time digits. Each outline is seeded from the start timestamp or the shot
 * number, so its shape is the same on every redraw.
 */
package online.milalia.features.main.ui

import android.graphics.Paint
import android.graphics.Typeface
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
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Random
import kotlin.math.abs
import online.milalia.R
import online.milalia.core.data.LocalStorageService
import online.milalia.core.utils.Accuracy
import online.milalia.ui_lib.Icon
import online.milalia.ui_theme.baseBackgroundColor
import online.milalia.ui_theme.baseTextColor
import online.milalia.ui_theme.resultBlueColor
import online.milalia.ui_theme.resultGreenColor
import online.milalia.ui_theme.resultRedColor
import online.milalia.ui_theme.resultYellowColor
import online.milalia.ui_theme.statisticTextStyle
import org.koin.compose.currentKoinScope

/**
 * Lays out a header as an optional date, a hairline, the label, an optional thumb icon and a
 * second hairline. An empty dateLabel leaves out the date and a null thumbUp leaves out the icon.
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
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The two trailing spaces keep the date text apart from the first hairline.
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
        // Both hairlines carry weight(1f), so they split the width left after the texts and icon
        // equally between them.
        Box(modifier = Modifier
            .weight(1f)
            .height(0.5.dp)
            .background(MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.15f)))
        BasicText(
            text = "  $label  ",
            style = statisticTextStyle.copy(
                color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.43f),
                fontSize = 9.sp,
                textAlign = TextAlign.Center
            )
        )
        // False reuses the thumb-up drawable rotated by 180 degrees and tinted grey, while true
        // keeps it upright and tinted green.
        if (thumbUp != null) {
            Icon(
                modifier = Modifier
                    .padding(end = 4.dp)
                    .size(11.dp)
                    .graphicsLayer { if (!thumbUp) rotationZ = 180f },
                painter = painterResource(id = R.drawable.ic_thumb_up),
                tint = if (thumbUp) resultGreenColor else Color(0xFFB8B8B8)
            )
        }
        Box(modifier = Modifier
            .weight(1f)
            .height(0.5.dp)
            .background(MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.15f)))
    }
}

/**
 * Тайминг-график одного удара.
 *
 * [state]          — данные удара.
 * [scaleMaxMs]     — максимум шкалы в мс.
 * [earlyMeanMs]    — линия среднего раннего (0 = скрыта).
 * [lateMeanMs]     — линия среднего позднего (0 = скрыта).
 * [absoluteMeanMs] — линия среднего абсолютного (0 = скрыта).
 * [accuracy]       — точность отображения, если у удара она не задана.
 * [showScm]        — показывать ли SCM в правом столбце.
 * [isScmHeader]    — true → в SC-ячейке отображается "SC".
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
    /** Высота twin-группы в строках (0 = нет). */
    twinGroupHeight: Int = 0,
    /** Высота neighbor-группы в строках (0 = нет). */
    neighborGroupHeight: Int = 0,
) {
    val textMeasurer = rememberTextMeasurer()
    val koinScope = currentKoinScope()
    // The service is looked up in the current Koin scope and cached per scope, so recomposition
    // does not repeat the lookup.
    val localStorage = remember(koinScope) { koinScope.get<LocalStorageService>() }
    // With no keys, the setting is read once when the item enters composition, so a later change
    // does not reach a row that is already composed.
    val twinOutlineEnabled = remember { localStorage.getTwinOutlineEnabled() }

    // Header rows render only SessionHeaderRow and skip all measuring and drawing that belongs to
    // shot rows.
    if (state.isSessionHeader) {
        SessionHeaderRow(state.sessionLabel, state.sessionDateLabel, state.sessionThumbUp)
        return
    }

    // state.error is in seconds and negative for early shots. For example, -0.034 becomes -34.0 ms
    // here.
    val error_ms = state.error * 1000.0

    // Цвет цифры времени совпадает с цветом полосы (win=green, early=red, late=blue)
    val barColor = when {
        // The win check comes first, so a winning row is green whatever the sign of its error.
        state.isWin     -> resultGreenColor
        state.error < 0 -> resultRedColor
        else            -> resultBlueColor
    }
    val numColor = barColor
    // Компактная строка погрешности для отображения в полосе (для win — пусто).
    // removePrefix("0") убирает ведущий ноль: "0.05" → ".05", "0.000" → ".000".
    val errorText = if (!state.isWin) {
        val absErrorSec = abs(state.error)
        // An accuracy stored on the shot overrides the accuracy passed in by the caller.
        val usedAccuracy = state.accuracy ?: accuracy
        val fmt = when (usedAccuracy) {
            Accuracy.SECONDS      -> "%.0f"
            Accuracy.DECISECONDS  -> "%.1f"
            Accuracy.CENTISECONDS -> "%.2f"
            Accuracy.MILLISECONDS -> "%.3f"
        }
        // For example, an error of -0.034 at CENTISECONDS gives "0.03", then ".03", then "-.03".
        // An error of at least one second keeps its leading digit, as in "1.25". String.format
        // uses the default locale, so the decimal separator may be a comma.
        val raw = String.format(fmt, absErrorSec).removePrefix("0")
        if (state.error < 0) "-$raw" else raw
    } else ""

    val errorTextStyle = TextStyle(
        color      = barColor,
        fontSize   = 10.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Monospace
    )
    // The result is null for win rows. The Canvas below uses it both for the label width and for
    // drawing the label.
    val measuredError = if (errorText.isNotEmpty())
        textMeasurer.measure(errorText, errorTextStyle) else null

    val tickColor = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.1f)

    // Цвет подложки под подписью погрешности.
    val bgBorderColor = MaterialTheme.colorScheme.baseBackgroundColor

    // Matches the colour, size and alignment of the time text drawn below, so measured widths and
    // glyph outlines fit what is shown.
    val timeTextStyle = statisticTextStyle.copy(
        color = numColor,
        fontSize = 11.sp,
        textAlign = TextAlign.Start
    )
    // Ширина текста времени — по ней считается левая граница обводки группы.
    val timeTextWidthPx = remember(state.time, state.twinShot, state.neighborShot) {
        if ((state.twinShot || state.neighborShot) && state.time.isNotEmpty())
            textMeasurer.measure(state.time, timeTextStyle).size.width
        else 0
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 2.dp)
            // Обводка twin/neighbor-групп рисуется под содержимым строки.
            .drawBehind {
                // When the setting is off, nothing is drawn behind the row.
                if (!twinOutlineEnabled) return@drawBehind
                // Контур цифр времени: внутри него обводка рисуется приглушённо.
                val digitStartXpx = 20.dp.toPx()
                // An empty time gives an empty path. The Difference clip then keeps the whole
                // outline and the Intersect clip draws nothing.
                val dimGlyphPath: Path = if (state.time.isNotEmpty()) {
                    buildGlyphPath(
                        text = state.time,
                        style = timeTextStyle,
                        measurer = textMeasurer,
                        xLeft = digitStartXpx,
                        rowHeightPx = size.height,
                    )
                } else Path()

                val outlineHorizontalGapPx = 5.dp.toPx()
                // seed — timestamp старта, иначе номер удара.
                val cellSeed = state.startTimestamp.takeIf { it != 0L } ?: (state.number * 7919L)

                // The rectangle extends gap pixels beyond the number and time columns on the left,
                // top and right. It spans twinGroupHeight rows downward, using this row's height
                // for each row. For example, a 60px row, a height of 3 and a 10px gap give a
                // bottom of 190px, which reaches into the following rows.
                if (twinGroupHeight > 0) {
                    drawFreehandOval(
                        rectLeft = -outlineHorizontalGapPx,
                        rectRight = digitStartXpx + timeTextWidthPx + outlineHorizontalGapPx,
                        rectTop = -outlineHorizontalGapPx,
                        rectBottom = size.height * twinGroupHeight + outlineHorizontalGapPx,
                        seed = cellSeed,
                        baseColor = resultGreenColor,
                        dimGlyphPath = dimGlyphPath,
                    )
                }
                // Neighbor-группа — тот же контур жёлтым, со сдвигом seed.
                if (neighborGroupHeight > 0) {
                    // For a non-negative seed, adding 13 moves the catalogue index by 13 mod 12 =
                    // 1 and also changes the jitter. If both heights are positive, both ovals are
                    // drawn.
                    drawFreehandOval(
                        rectLeft = -outlineHorizontalGapPx,
                        rectRight = digitStartXpx + timeTextWidthPx + outlineHorizontalGapPx,
                        rectTop = -outlineHorizontalGapPx,
                        rectBottom = size.height * neighborGroupHeight + outlineHorizontalGapPx,
                        seed = cellSeed + 13L,
                        baseColor = resultYellowColor,
                        dimGlyphPath = dimGlyphPath,
                    )
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This fixed 20dp width is the value that digitStartXpx repeats for the outline.
        BasicText(
            text = state.number.toString(),
            modifier = Modifier.width(20.dp),
            style = statisticTextStyle.copy(
                color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.53f),
                fontSize = 9.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Start
            )
        )

        // The column is 44dp wide, but the outline width comes from the measured text width, not
        // from this column.
        BasicText(
            text = state.time,
            modifier = Modifier.width(44.dp),
            style = statisticTextStyle.copy(
                color = numColor,
                fontSize = 11.sp,
                textAlign = TextAlign.Start
            )
        )

        // ── Шкала погрешности ──
        Canvas(
            modifier = Modifier
                .weight(1f)
                .height(22.dp)
        ) {
            // The centre x stands for zero error, and each half-width stands for scaleMaxMs.
            val w = size.width
            val cx = w / 2f
            val cy = size.height / 2f

            // Двусторонняя линейная шкала: 0 в центре, ±scaleMaxMs по краям.
            val scaleMax = scaleMaxMs.coerceAtLeast(1.0)
            // For example, with a scale of 200 and an error of -0.05 s, the fraction is 50/200 =
            // 0.25, so the bar covers a quarter of the half-width. Errors at or beyond the scale
            // are clamped to reach the edge. The coerceAtLeast(1.0) above keeps the division away
            // from zero and negative scales.
            val fraction = (abs(error_ms) / scaleMax).coerceIn(0.0, 1.0).toFloat()
            val barLen = cx * fraction

            // Параметры стиля шкалы
            val ENDPOINT_R = 4.5f.dp.toPx()   // радиус круга
            // These sizes are converted from dp, unlike the label padding further down, which is
            // in raw pixels.
            val barH       = 2.5f.dp.toPx()
            val textGap    = 3.dp.toPx()

            // Пунктир для линий средних: 4dp штрих + 3dp пробел
            val dashEffect = PathEffect.dashPathEffect(
                floatArrayOf(4.dp.toPx(), 3.dp.toPx()), 0f
            )

            // Позиции средних линий на шкале (0=левый край, 0.5=центр, 1=правый край)
            val earlyFrac = when {
                // A position is computed as (value / scale + 1) / 2, and -1 marks a hidden line.
                // The early mean is given as a positive magnitude and negated to place it left of
                // centre. For example, 50 at a scale of 200 gives 0.375.
                earlyMeanMs > 0 -> ((-earlyMeanMs / scaleMax + 1.0) / 2.0).toFloat().coerceIn(0f, 1f)
                else            -> -1f
            }
            val lateFrac  = when {
                // For example, 50 at a scale of 200 gives 0.625. Values beyond the scale are
                // clamped to the right edge.
                lateMeanMs > 0  -> ((lateMeanMs / scaleMax + 1.0) / 2.0).toFloat().coerceIn(0f, 1f)
                else            -> -1f
            }
            // absoluteMeanMs со знаком — может быть отрицательным.
            val absFrac   = when {
                // The test is != 0 rather than > 0 because this mean is signed. For example, -50
                // at a scale of 200 gives 0.375.
                absoluteMeanMs != 0.0 -> ((absoluteMeanMs / scaleMax + 1.0) / 2.0).toFloat().coerceIn(0f, 1f)
                else                  -> -1f
            }

            // Заливка зоны ошибки (ранняя — слева, поздняя — справа)
            if (earlyFrac >= 0f) {
                // Red shading runs from the left edge to the early mean line.
                drawRect(
                    color    = resultRedColor.copy(alpha = 0.07f),
                    topLeft  = Offset(0f, 0f),
                    size     = Size(w * earlyFrac, size.height)
                )
            }
            // Blue shading runs from the late mean line to the right edge.
            if (lateFrac >= 0f) {
                val lx = w * lateFrac
                drawRect(
                    color   = resultBlueColor.copy(alpha = 0.07f),
                    topLeft = Offset(lx, 0f),
                    size    = Size(w - lx, size.height)
                )
            }

            // Центральная вертикальная линия
            drawLine(
                color       = tickColor.copy(alpha = 0.55f),
                start       = Offset(cx, 0f),
                end         = Offset(cx, size.height),
                strokeWidth = 1.dp.toPx()
            )

            // Пунктирные линии средних (рисуем поверх заливки, под полосой)
            if (earlyFrac >= 0f) {
                // The dashed lines are drawn after the shading and before the bar, so the bar
                // covers them where they cross.
                drawLine(
                    color       = resultRedColor.copy(alpha = 0.4f),
                    start       = Offset(w * earlyFrac, 0f),
                    end         = Offset(w * earlyFrac, size.height),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect  = dashEffect
                )
            }
            if (lateFrac >= 0f) {
                drawLine(
                    color       = resultBlueColor.copy(alpha = 0.4f),
                    start       = Offset(w * lateFrac, 0f),
                    end         = Offset(w * lateFrac, size.height),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect  = dashEffect
                )
            }
            // Среднее отклонение со знаком.
            if (absFrac >= 0f) {
                drawLine(
                    color       = Color.White.copy(alpha = 0.35f),
                    start       = Offset(w * absFrac, 0f),
                    end         = Offset(w * absFrac, size.height),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect  = dashEffect
                )
            }

            // A winning shot shows only a green dot at the centre, with no bar and no label.
            if (state.isWin) {
                // WIN: круг в центре
                drawCircle(
                    color  = resultGreenColor,
                    radius = ENDPOINT_R,
                    center = Offset(cx, cy)
                )
            } else {
                // A non-winning shot with zero error counts as late and is drawn to the right.
                val errSign = if (state.error < 0) -1f else 1f
                val measuredErrW = measuredError?.size?.width?.toFloat() ?: 0f
                // The label starts textGap beyond the bar end, on the side the bar points to.
                val outsideX     = cx + errSign * barLen + errSign * textGap
                // This tests whether the label fits between the bar end and the edge on that side.
                val fitsOutside  = if (errSign > 0)
                    (outsideX + measuredErrW <= w)
                else
                    (outsideX - measuredErrW >= 0f)
                // When the label does not fit, the bar is cut short so that the label can sit
                // against the edge with textGap before it. For example, with w=300, cx=150, a 30px
                // label and a 6px gap, a late bar is capped at 114. A capped bar is always shorter
                // than the uncapped length.
                val cappedLen    = when {
                    fitsOutside -> barLen
                    errSign > 0 -> ((w - cx - measuredErrW - textGap)).coerceAtLeast(0f)
                    else        -> ((cx - measuredErrW - textGap)).coerceAtLeast(0f)
                }
                // For a late bar the left edge is cx. For an early bar it is cx - cappedLen, so
                // both bars reach the centre.
                val tl = Offset(cx + errSign.coerceAtMost(0f) * cappedLen,
                                cy - barH / 2f)

                // A corner radius of half the height rounds the bar into a pill shape.
                drawRoundRect(
                    color        = barColor,
                    topLeft      = tl,
                    size         = Size(cappedLen, barH),
                    cornerRadius = CornerRadius(barH / 2f)
                )

                // Фоновый прямоугольник позади текста (цвет = фон виджета) —
                // текст становится «вырезанным» в линии, без лишней окантовки.
                // Если текст не помещается за полосой — прижимаем его к краю.
                measuredError?.let { res ->
                    val textW = res.size.width.toFloat()
                    // Outside the bar, a late label starts at outsideX and an early label ends
                    // there. When it does not fit, the label is pushed flush to the edge on its
                    // side.
                    val textX = if (fitsOutside) {
                        if (errSign > 0) outsideX else outsideX - textW
                    } else {
                        if (errSign > 0) w - textW else 0f
                    }
                    // The label is centred vertically on the bar.
                    val textY = cy - res.size.height.toFloat() / 2f
                    // This padding is in raw pixels, not dp.
                    val padX = 2f
                    val padY = 1f
                    // Filled with the widget background colour, this rectangle hides the centre
                    // line, the mean lines and the bar under the label.
                    drawRect(
                        color   = bgBorderColor,
                        topLeft = Offset(textX - padX, textY - padY),
                        size    = Size(textW + padX * 2f, res.size.height.toFloat() + padY * 2f)
                    )
                    drawText(res, topLeft = Offset(textX, textY))
                }
            }
        }

        // ── SC: мгновенный SCM удара (или пусто в зависимости от режима) ──
        val scmText = when {
            // The header flag wins over showScm, and a null scm leaves the cell empty.
            isScmHeader         -> "SC"
            showScm && state.scm != null -> "%.2f".format(state.scm)
            else                -> ""
        }
        // Sits in a fixed-width column, right-aligned, and drawn bolder and stronger for the
        // header.
        BasicText(
            text = scmText,
            modifier = Modifier.width(CHART_SC_PAD),
            style = statisticTextStyle.copy(
                color      = MaterialTheme.colorScheme.baseTextColor.copy(
                    alpha = if (isScmHeader) 0.6f else 0.45f
                ),
                fontSize   = 10.sp,
                fontWeight = if (isScmHeader) FontWeight.Bold else FontWeight.Normal,
                textAlign  = TextAlign.End
            )
        )
    }
}

// ── Free-hand outline около twin/neighbor-группы ─────────────────────────
//
// Рисует «рукописный» овал вокруг прямоугольника группы. Форма выбирается из
// каталога по [seed], дрожание точек тоже задаётся [seed], так что контур
// стабилен между перерисовками. Внутри [dimGlyphPath] линия приглушена.
private fun DrawScope.drawFreehandOval(
    rectLeft: Float,
    rectRight: Float,
    rectTop: Float,
    rectBottom: Float,
    seed: Long,
    baseColor: Color,
    dimGlyphPath: Path,
) {
    // Used only for the vertical length of the closing tail.
    val gap    = 5.dp.toPx()
    val cx = (rectLeft + rectRight) / 2f
    val cy = (rectTop + rectBottom) / 2f
    // The radii are half the rectangle the caller passes in, and that rectangle already includes
    // the gap padding.
    val rxBase = (rectRight - rectLeft) / 2f
    val ryBase = (rectBottom - rectTop) / 2f

    // ── Каталог форм контура ──
    val configs = listOf(
        MarkerConfig(tiltDeg = -12f, rxFactor = 1.0f, ryFactor = 1.0f, doubleLoop = false, startAtBottom = false),
        MarkerConfig(tiltDeg = 0f, rxFactor = 1.0f, ryFactor = 1.0f, doubleLoop = false, startAtBottom = true),
        MarkerConfig(tiltDeg = 0f, rxFactor = 1.0f, ryFactor = 1.0f, doubleLoop = true, startAtBottom = false),
        MarkerConfig(tiltDeg = 0f, rxFactor = 1.0f, ryFactor = 0.92f, doubleLoop = false, startAtBottom = false),
        MarkerConfig(tiltDeg = -10f, rxFactor = 1.0f, ryFactor = 0.92f, doubleLoop = false, startAtBottom = false),
        MarkerConfig(tiltDeg = 9f, rxFactor = 1.0f, ryFactor = 0.92f, doubleLoop = false, startAtBottom = false),
        MarkerConfig(tiltDeg = -10f, rxFactor = 1.0f, ryFactor = 1.0f, doubleLoop = true, startAtBottom = false),
        MarkerConfig(tiltDeg = 0f, rxFactor = 1.0f, ryFactor = 1.0f, doubleLoop = true, startAtBottom = true),
        MarkerConfig(tiltDeg = -13f, rxFactor = 1.0f, ryFactor = 1.0f, doubleLoop = false, startAtBottom = true),
        MarkerConfig(tiltDeg = 0f, rxFactor = 1.0f, ryFactor = 0.88f, doubleLoop = false, startAtBottom = false),
        MarkerConfig(tiltDeg = 0f, rxFactor = 0.92f, ryFactor = 1.0f, doubleLoop = false, startAtBottom = false),
        MarkerConfig(tiltDeg = 10f, rxFactor = 1.0f, ryFactor = 1.0f, doubleLoop = true, startAtBottom = false),
    )

    // A seeded java.util.Random yields the same sequence on every draw, so the outline stays the
    // same. Each point draws three values (angle, x radius, y radius) and the tail draws one more.
    // Changing this order changes every shape.
    val rng = Random(seed)
    // toULong keeps the index in 0..11 even for a negative seed. For example, 23757 mod 12 = 9
    // selects the entry with ryFactor 0.88.
    val cfg = configs[(seed.toULong() % configs.size.toULong()).toInt()]
    val rx = rxBase * cfg.rxFactor
    val ry = ryBase * cfg.ryFactor
    // In y-down screen coordinates the rotation below turns positive angles clockwise on screen,
    // so negative tilts lean counter-clockwise.
    val tilt      = Math.toRadians(cfg.tiltDeg.toDouble())
    val cosT      = kotlin.math.cos(tilt)
    val sinT      = kotlin.math.sin(tilt)

    // Точки эллипса с небольшим случайным дрожанием угла и радиуса.
    val nPoints = 14
    // A double loop uses (14 * 1.6).toInt() = 22 points spread over 1.4 turns, which is 504
    // degrees.
    val ptsCount = if (cfg.doubleLoop) (nPoints * 1.6).toInt() else nPoints
    // Shifts the start angle by 0.3 radians.
    val tick = 0.3   // сдвиг стартового угла
    val totalArc = if (cfg.doubleLoop)
        2 * Math.PI * 1.4
    else
        2 * Math.PI

    // Стартовая точка: снизу или сверху.
    val baseStart = if (cfg.startAtBottom)
        // Because y grows downward, an angle of pi/2 is the bottom of the ellipse.
        Math.PI / 2 + tick         // начинаем снизу
    else
        -Math.PI / 2 + tick       // начинаем сверху

    // There are ptsCount + 1 points, so the last one lands at baseStart + totalArc. A single loop
    // therefore returns to its start, apart from jitter.
    val pts = List(ptsCount + 1) { i ->
        // Угол параметра с небольшим дрожанием.
        val tBase  = baseStart + (i.toDouble() / ptsCount) * totalArc
        // The angle jitter lies within ±0.05 radians.
        val jitterA = (rng.nextDouble() - 0.5) * 0.10
        val t = tBase + jitterA

        // Спираль от радиуса 1.0 → 0.65 (плавное сужение), чтобы «петля» была видна
        val spiral = if (cfg.doubleLoop) 1.0 - i.toDouble() / ptsCount * 0.35 else 1.0
        // Дрожание радиусов (0.95..1.05), отдельно по каждой оси.
        val rx2 = rx * spiral * (1.0 + (rng.nextDouble() - 0.5) * 0.10)
        val ry2 = ry * spiral * (1.0 + (rng.nextDouble() - 0.5) * 0.10)

        // Точка на овале + наклон.
        val xEll = rx2 * Math.cos(t)
        val yEll = ry2 * Math.sin(t)
        // Rotates each point by the tilt about the rectangle centre.
        val xTilt = xEll * cosT - yEll * sinT
        val yTilt = xEll * sinT + yEll * cosT

        Offset((cx + xTilt).toFloat(), (cy + yTilt).toFloat())
    }

    // Сглаживание — квадратичные Безье через середины соседних точек.
    val path = Path()
    // Each segment uses a point as its control and ends at the midpoint to the next point. The
    // curve therefore passes through the midpoints rather than through the points.
    path.moveTo(pts[0].x, pts[0].y)
    for (k in 0 until pts.size - 1) {
        val p0 = pts[k]
        val p1 = pts[k + 1]
        val mid = Offset((p0.x + p1.x) / 2f, (p0.y + p1.y) / 2f)
        path.quadraticBezierTo(p0.x, p0.y, mid.x, mid.y)
    }
    // Доводим до последней точки и добавляем короткий случайный «хвост».
    path.lineTo(pts.last().x, pts.last().y)
    // The tail drifts sideways by up to ±7 raw pixels.
    val tailDx = ((rng.nextDouble() - 0.5) * 14).toFloat()
    // The tail moves down by gap + 2 pixels when the stroke starts at the bottom, and up
    // otherwise.
    val tailDy = if (cfg.startAtBottom) (gap + 2f) else (-gap - 2f)
    path.lineTo(pts.last().x + tailDx, pts.last().y + tailDy)

    // Round caps and joins soften the ends of the tail and the corners between segments.
    val outlineStroke = Stroke(
        width = 2.2f.dp.toPx(),
        cap   = StrokeCap.Round,
        join  = StrokeJoin.Round,
    )

    val baseAlphaOut = 0.95f
    val baseAlphaInside = 0.3f

    // Вне глифов — основная линия.
    withTransform({ clipPath(dimGlyphPath, ClipOp.Difference) }) {
        // The path is drawn twice with complementary clips: at 0.95 alpha outside the glyphs and
        // at 0.3 alpha inside them. Together they cover each part of the stroke exactly once.
        drawPath(path, color = baseColor.copy(alpha = baseAlphaOut), style = outlineStroke)
    }
    // Внутри глифов — та же линия, приглушённая.
    withTransform({ clipPath(dimGlyphPath, ClipOp.Intersect) }) {
        drawPath(path, color = baseColor.copy(alpha = baseAlphaInside), style = outlineStroke)
    }
}

/**
 * Контур глифов [text] в координатах строки — для приглушения обводки поверх текста.
 */
private fun DrawScope.buildGlyphPath(
    text: String,
    style: TextStyle,
    measurer: TextMeasurer,
    xLeft: Float,
    rowHeightPx: Float,
): Path {
    // Measuring with the same style gives the text height and first baseline that the drawn time
    // text has.
    val layout = measurer.measure(text, style)
    val textHeightPx = layout.size.height.toFloat()
    // Текст центрирован по вертикали в строке: baseline = верх текста + baseline первой строки.
    val topY = rowHeightPx / 2f - textHeightPx / 2f
    val baselineY = topY + layout.getLineBaseline(0)

    // The typeface depends only on the weight: exactly Bold gives DEFAULT_BOLD and any other
    // weight gives DEFAULT. The size is the style's font size converted to pixels.
    val nativePaint = Paint().apply {
        isAntiAlias = true
        textSize = style.fontSize.toPx()
        typeface = if (style.fontWeight == FontWeight.Bold)
            Typeface.DEFAULT_BOLD
        else
            Typeface.DEFAULT
    }
    val nativePath = android.graphics.Path()
    // Places the glyph outlines with their left edge at xLeft on baselineY, then converts the
    // platform path into a Compose Path for clipping.
    nativePaint.getTextPath(text, 0, text.length, xLeft, baselineY, nativePath)
    return nativePath.asComposePath()
}
