/*
 * Draws the stopwatch's main button in Compose: a rounded card whose tint, icon and label follow
 * the current StopWatchCycle and the last ButtonResultType, with an optional seconds bar above a
 * fixed-width time readout. StopWatchButton reads the time string from timeState and parses it
 * into seconds. From that it derives the bar window around 3 s, the fill fraction and the colours,
 * and hands them to SecondsProgressBar and StopwatchTimeText, which hold nothing beyond remembered
 * paints and measured bounds. Touch input goes through a pointerInput block that is set up once
 * and reads changing values through rememberUpdatedState holders, plus the shared frozenFrac
 * state, which is cleared whenever the cycle returns to ON_START. SecondsProgressBar reports where
 * its 3 s mark, fill end and track sit in root coordinates, so the caller can line other elements
 * up with them.
 */
package online.milalia.ui_lib.stop_watch

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.SystemClock
import android.text.TextPaint
import android.view.InputDevice
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.milalia.R
import online.milalia.core.services.VibrationService
import online.milalia.core.utils.ButtonResultType
import online.milalia.core.utils.StopWatchCycle
import online.milalia.ui_theme.darkGreyColor
import online.milalia.ui_theme.Dimens
import online.milalia.ui_theme.resultBlueColor
import online.milalia.ui_theme.resultGreenColor
import online.milalia.ui_theme.resultRedColor
import org.koin.compose.koinInject
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

/**
 * One shape is used both for the shadow and for the clip, so the tinted background and the press
 * indication share its 24 dp corners.
 */
private val ButtonCardShape = RoundedCornerShape(24.dp)

/**
 * Полоса секунд над временем на кнопке секундомера.
 *
 * Все значения в секундах: левый край — [startSec], правый — [startSec] + [spanSec];
 * зелёная риска отмечает цель 3 с.
 *
 * Без состояния: анимацию ведёт родитель.
 *
 * @param fillFrac Доля заливки, клампится к 0..1.
 * @param fillColor Цвет заливки и указателя над её концом.
 * @param startSec Секунды на левом краю.
 * @param spanSec Секунды от левой до правой границы.
 * @param decimals Десятичных знаков в подписях.
 * @param toleranceMs ± ширина зелёной зоны допуска вокруг 3 с; 0 или меньше скрывает зону.
 * @param onGeometry Получает в координатах корня x риски 3 с, x конца заливки и y полосы.
 */
@Composable
private fun SecondsProgressBar(
    fillFrac: Float,
    fillColor: Color,
    startSec: Float,
    spanSec: Float,
    decimals: Int,
    toleranceMs: Int = 0,
    modifier: Modifier = Modifier,
    onGeometry: (aimX: Float, headX: Float, trackY: Float) -> Unit = { _, _, _ -> },
) {
    val density = LocalDensity.current
    val labelPx = with(density) { 9.sp.toPx() }
    val labelPaint = remember {
        TextPaint().apply {
            isAntiAlias = true
            typeface = Typeface.MONOSPACE
            textAlign = Paint.Align.CENTER
        }
    }
    // The paint is remembered once, so the size is reassigned on every composition; a change in
    // font scale still reaches the labels.
    labelPaint.textSize = labelPx

    val trackColor = Color.White.copy(alpha = 0.14f)
    val labelColor = Color.White.copy(alpha = 0.45f)

    // Root-space bounds from the last layout pass. They stay null until the Canvas has been placed
    // once, so the first composition reports no geometry.
    val barBounds = remember { mutableStateOf<Rect?>(null) }
    val animFrac = fillFrac.coerceIn(0f, 1f)
    // Gives the position of 3 s inside the window. With startSec 2.9 and spanSec 0.2, (3.0 − 2.9)
    // / 0.2 = 0.5, the middle. A window ending before 3 s clamps this to 1, and one starting after
    // 3 s clamps it to 0.
    val aimFrac = ((3.0f - startSec) / spanSec).coerceIn(0f, 1f)

    // Отступ по краям — половина ширины подписи, чтобы крайние подписи не обрезались.
    val sampleLabel = if (decimals > 0) "0." + "0".repeat(decimals) else "0"
    // With decimals 3 the sample is "0.000"; with 0 or fewer it is "0". Half of its width plus 3
    // dp becomes the margin on each side, so the labels centred on the end ticks fit inside the
    // canvas.
    val labelHalfW = labelPaint.measureText(sampleLabel) / 2f
    val padPx = labelHalfW + with(density) { 3.dp.toPx() }

    // Геометрию сообщаем в координатах корня, чтобы родитель мог выровнять элементы по риске 3 с.
    barBounds.value?.let { b ->
        if (b.width > 0f) {
            // Repeats the draw-time width formula on the measured bounds, so the reported x values
            // land on the pixels the Canvas draws. The 11 dp must stay equal to midY in the draw
            // block.
            val innerW = (b.width - padPx * 2f).coerceAtLeast(1f)
            val leftX = b.left
            val capXBar = leftX + padPx + innerW * animFrac
            val aimXBar = leftX + padPx + innerW * aimFrac
            val midYBar = b.top + with(density) { 11.dp.toPx() }
            // SideEffect runs the callback after the composition is applied, not during it, so the
            // parent may change its own state there. It fires on every recomposition of this bar,
            // using bounds from the previous layout.
            SideEffect { onGeometry(aimXBar, capXBar, midYBar) }
        }
    }

    Canvas(
        modifier = modifier.height(34.dp).onGloballyPositioned { barBounds.value = it.boundsInRoot() },
    ) {
        val w = size.width
        val trackH = 5.dp.toPx()
        val midY = 11.dp.toPx()
        val corner = CornerRadius(trackH / 2f)

        val innerLeft = padPx
        // The track width minus both margins, kept at 1 px or more so the fraction maths never
        // works on a zero or negative width.
        val innerW = (w - padPx * 2f).coerceAtLeast(1f)
        val innerRight = innerLeft + innerW

        // Дорожка полосы.
        drawRoundRect(
            color = trackColor,
            topLeft = Offset(innerLeft, midY - trackH / 2f),
            size = Size(innerW, trackH),
            cornerRadius = corner,
        )

        // Полупрозрачная зелёная зона допуска вокруг 3 с.
        if (toleranceMs > 0) {
            val tolSec = toleranceMs / 1000.0
            // The tolerance is converted into fractions of the window. With toleranceMs 50,
            // startSec 2.9 and spanSec 0.2: lo = (2.95 − 2.9) / 0.2 = 0.25 and hi = (3.05 − 2.9) /
            // 0.2 = 0.75, so the zone covers the middle half of the track.
            val loS = ((3.0 - tolSec - startSec) / spanSec).coerceIn(0.0, 1.0)
            val hiS = ((3.0 + tolSec - startSec) / spanSec).coerceIn(0.0, 1.0)
            val loX = innerLeft + innerW * loS.toFloat()
            val hiX = innerLeft + innerW * hiS.toFloat()
            // When both ends clamp to the same edge, the zone lies wholly outside the window and
            // nothing is drawn.
            if (hiX > loX) {
                drawRoundRect(
                    color = resultGreenColor.copy(alpha = 0.35f),
                    topLeft = Offset(loX, midY - trackH / 2f),
                    size = Size(hiX - loX, trackH),
                    cornerRadius = corner,
                )
            }
        }

        // Заливка прогресса: скруглён только левый край.
        val fillW = (innerW * animFrac).coerceIn(0f, innerW)
        if (fillW > 0f) {
            val path = Path().apply {
                addRoundRect(
                    RoundRect(
                        left = innerLeft,
                        top = midY - trackH / 2f,
                        right = innerLeft + fillW,
                        bottom = midY + trackH / 2f,
                        topLeftCornerRadius = corner,
                        topRightCornerRadius = CornerRadius.Zero,
                        bottomRightCornerRadius = CornerRadius.Zero,
                        bottomLeftCornerRadius = corner,
                    ),
                )
            }
            drawPath(path, fillColor)
        }

        // Риски: 11 равных делений, подписи только на краях.
        val tickCount = 10
        val stepSec = spanSec / tickCount
        // i runs from 0 through 10, so eleven ticks are drawn with ten gaps of spanSec / 10
        // between them. With spanSec 0.2 each step is 0.02 s.
        for (i in 0..tickCount) {
            val sec = startSec + i * stepSec
            val isEdge = i == 0 || i == tickCount
            val xRaw = innerLeft + ((sec - startSec) / spanSec) * innerW
            // The clamp keeps float rounding on the last tick from pushing it past the track ends.
            val x = xRaw.coerceIn(innerLeft, innerRight)
            val h = if (isEdge) 5.dp.toPx() else 3.5.dp.toPx()
            val color = if (isEdge) Color.White.copy(alpha = 0.9f) else Color.White.copy(alpha = 0.6f)
            drawLine(
                color = color,
                start = Offset(x, midY - trackH / 2f),
                end = Offset(x, midY + trackH / 2f + h),
                strokeWidth = 3f,
            )
            if (isEdge) {
                // The left label is red and the right one blue. The same paint is shared by every
                // label, so its colour is set right before each drawText.
                labelPaint.color = if (i == 0) resultRedColor.toArgb() else resultBlueColor.toArgb()
                // The format is built from decimals, so 2.9 with decimals 3 prints "2.900".
                // Locale.US keeps the point as the separator whatever the device locale.
                val txt = String.format(Locale.US, "%.${decimals}f", sec)
                drawIntoCanvas { canvas ->
                    canvas.nativeCanvas.drawText(
                        txt,
                        x,
                        midY + trackH / 2f + 17.dp.toPx(),
                        labelPaint,
                    )
                }
            }
        }

        // Целевая риска 3 с с зелёной подписью.
        val aimX = innerLeft + innerW * aimFrac
        // The target tick reaches 6 dp below the track, further than the 5 dp edge ticks and the
        // 3.5 dp inner ticks, so it stands out.
        drawLine(
            color = resultGreenColor,
            start = Offset(aimX, midY - trackH / 2f),
            end = Offset(aimX, midY + trackH / 2f + 6.dp.toPx()),
            strokeWidth = 3f,
        )
        labelPaint.color = resultGreenColor.toArgb()
        // The green label is always 3 s at the chosen precision, for example "3.000". It is drawn
        // at aimX even when aimFrac has clamped to an edge, where it shares space with that edge
        // label.
        val greenTxt = String.format(Locale.US, "%.${decimals}f", 3.0)
        drawIntoCanvas { canvas ->
            canvas.nativeCanvas.drawText(
                greenTxt,
                aimX,
                midY + trackH / 2f + 17.dp.toPx(),
                labelPaint,
            )
        }

        // Указатель-треугольник над концом заливки; рядом с риской 3 с отводится в сторону, если не попал точно.
        if (fillW > 0f) {
            // The fill counts as exactly on target when the two fractions differ by less than
            // 0.0005. Otherwise the nub is moved at least 2 px to the side the fill is on. With
            // innerW 400, animFrac 0.498 and aimFrac 0.5, the gap is 0.8 px, so capX becomes aimX
            // − 2.
            val atAim = abs(animFrac - aimFrac) < 0.0005f
            var capX = (innerLeft + fillW).coerceIn(innerLeft, innerRight)
            if (!atAim && abs(capX - aimX) < 2f) {
                capX = if (animFrac < aimFrac) aimX - 2f else aimX + 2f
            }
            val tipY = midY - trackH / 2f
            val halfBase = 3.dp.toPx()
            val height = 5.dp.toPx()
            // The triangle points down, with its tip on the top edge of the track and a 6 dp base
            // 5 dp above it.
            val nub = Path().apply {
                moveTo(capX, tipY)
                lineTo(capX - halfBase, tipY - height)
                lineTo(capX + halfBase, tipY - height)
                close()
            }
            drawPath(nub, fillColor)
        }
    }
}

/**
 * Время, где каждый символ рисуется в своей ячейке: цифры — шириной «0»,
 * точка — шириной «.», поэтому текст не дёргается при смене цифр.
 */
@Composable
private fun StopwatchTimeText(
    text: String,
    color: Color,
) {
    val density = LocalDensity.current
    // The readout size is fixed at 70 sp. The paint and metrics below are keyed on its pixel
    // value.
    val textSizePx = with(density) { 70.sp.toPx() }
    val textPaint = remember(textSizePx) {
        TextPaint().apply {
            isAntiAlias = true
            textSize = textSizePx
            // жирный моноширинный шрифт
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
    }
    // The paint is keyed only on the size, so the colour is set again on every recomposition.
    textPaint.color = color.toArgb()
    // The paint and its metrics are rebuilt when the text size changes.
    val metrics = remember(textSizePx) { textPaint.fontMetrics }
    val digitWidthDp = with(density) { textPaint.measureText("0").toDp() }
    val dotWidthDp = with(density) { textPaint.measureText(".").toDp() }
    // ascent is negative, so a cell runs from ascent to descent and the baseline sits −ascent
    // below the cell top. For example, ascent −60 and descent 16 give a 76 px cell with its
    // baseline at 60.
    val cellHeightDp = with(density) { (metrics.descent - metrics.ascent).toDp() }
    val baseline = -metrics.ascent

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (ch in text) {
            // Every character except '.' gets the width of "0", including separators such as ':'
            // or '-'.
            val cellWidth = if (ch == '.') dotWidthDp else digitWidthDp
            Canvas(
                modifier = Modifier
                    .width(cellWidth)
                    .height(cellHeightDp),
            ) {
                // With Align.CENTER, drawing at half the cell width centres the glyph in its cell.
                drawIntoCanvas { canvas ->
                    canvas.nativeCanvas.drawText(
                        ch.toString(),
                        size.width / 2f,
                        baseline,
                        textPaint,
                    )
                }
            }
        }
    }
}

// Asks for unbuffered touchscreen input on API 33+; failures are ignored.
internal fun requestHiRateTouch(view: android.view.View) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        runCatching { view.requestUnbufferedDispatch(android.view.InputDevice.SOURCE_TOUCHSCREEN) }
    }
}

/**
 * Кнопка таймера секундомера.
 *
 * @param modifier Внешние отступы/размеры кнопки.
 * @param state Текущий цикл секундомера (ON_START/IS_RUNNING/ON_STOP),
 *   определяет цвет, иконку и подпись.
 * @param timeState Текущая строка времени в секундах.
 * @param onPress Вызывается при нажатии с (время на часах в мс, монотонное время в мс).
 * @param enabled Активна ли кнопка — при false нажатия игнорируются.
 * @param vibrationService Сервис тактильного отклика; инжектится из Koin,
 *   если не передан.
 * @param resultType Результат последней остановки: задаёт оттенок фона
 *   (красный — рано, синий — поздно, зелёный — ровно 3 с).
 * @param showHurray Показывает «HOORAY!» вместо подписи и скрывает полосу и иконку.
 * @param showProgressBar Can be turned off to avoid visualising the seconds progress bar.
 * @param showNumericRun Can be turned off to hide the numeric time while running.
 */
@Composable
fun StopWatchButton(
    modifier: Modifier = Modifier,
    state: StopWatchCycle = StopWatchCycle.ON_START,
    timeState: State<String>,
    onPress: (wallNowMs: Long, monoNowMs: Long) -> Unit = { _, _ -> },
    enabled: Boolean = true,
    vibrationService: VibrationService = koinInject(),
    resultType: ButtonResultType = ButtonResultType.NONE,
    showHurray: Boolean = false,
    showProgressBar: Boolean = true,
    showNumericRun: Boolean = true,
    barHalfWindowMs: Int = 100,
    barDecimals: Int = 3,
    barToleranceMs: Int = 0,
    rightDeadZone: Dp = 0.dp,
    onBarGeometry: (aimX: Float, headX: Float, trackY: Float) -> Unit = { _, _, _ -> },
    progressBarWidth: Dp? = null,
    progressBarOffsetX: Dp = 0.dp,
    helpMode: Boolean = false,
    onHelpTap: () -> Unit = {},
) {
    val context = LocalContext.current
    val interactionSource = remember { MutableInteractionSource() }
    val time = timeState.value
    // These holders let the gesture block, which is keyed on Unit and never restarts, read the
    // latest enabled flag, callbacks, cycle and help mode.
    val currentEnabled = rememberUpdatedState(enabled)
    val currentOnPress = rememberUpdatedState(onPress)
    val currentState = rememberUpdatedState(state)
    val currentHelpMode = rememberUpdatedState(helpMode)
    val currentOnHelpTap = rememberUpdatedState(onHelpTap)

    // На API 33+ просим доставлять касания без буферизации — меньше задержка ввода.
    val view = LocalView.current
    // Runs once each time the button enters the composition, using the view that hosts it.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                view.requestUnbufferedDispatch(InputDevice.SOURCE_TOUCHSCREEN)
            } catch (_: Throwable) {
                // ошибки игнорируем
            }
        }
    }

    val buttonBase = Color(0xFF2D2D2D)
    // Each result tint is 22% of the result colour laid over the opaque base, so the button stays
    // opaque. NONE keeps the plain base.
    val buttonColor =
        when (resultType) {
            ButtonResultType.EARLY -> resultRedColor.copy(alpha = 0.22f).compositeOver(buttonBase)
            ButtonResultType.LATE -> resultBlueColor.copy(alpha = 0.22f).compositeOver(buttonBase)
            ButtonResultType.TRUE_THREE -> resultGreenColor.copy(alpha = 0.22f).compositeOver(buttonBase)
            ButtonResultType.NONE -> buttonBase
        }

    // An empty or non-numeric time string counts as 0.0 s.
    val elapsedSeconds = time.toDoubleOrNull() ?: 0.0

    // Заливка, зафиксированная при нажатии; сбрасывается при возврате в ON_START.
    val frozenFrac = remember { mutableStateOf<Float?>(null) }
    // Clears the frozen fill when the cycle moves to ON_START, so the next run shows the live
    // fraction again.
    LaunchedEffect(state) {
        if (state == StopWatchCycle.ON_START) frozenFrac.value = null
    }
    // Окно полосы: 3 с ± barHalfWindowMs, левый край не меньше 0.
    val barLeftS = max(0.0, (3000.0 - barHalfWindowMs) / 1000.0)
    val barRightS = (barHalfWindowMs + 3000.0) / 1000.0
    val barSpanS = barRightS - barLeftS
    // Кэш span/start для жестов обновляем на каждый рендер, чтоб ввод
    // читал границы, по которым нарисована полоса в момент нажатия
    val curBarStart = rememberUpdatedState(barLeftS)
    val curBarSpan = rememberUpdatedState(barSpanS)
    // With the default window, 2.95 s gives (2.95 − 2.9) / 0.2 = 0.25. Any time before 2.9 s gives
    // 0, and any time after 3.1 s gives 1.
    val liveFrac = ((elapsedSeconds - barLeftS) / barSpanS).toFloat().coerceIn(0f, 1f)
    // ON_STOP always shows the fraction computed from the displayed time. In the other states, a
    // frozen fraction takes priority when one is set.
    val fillFrac = if (state == StopWatchCycle.ON_STOP) liveFrac else (frozenFrac.value ?: liveFrac)

    val contentColor =
        if (state == StopWatchCycle.ON_STOP) {
            when (resultType) {
                ButtonResultType.EARLY -> resultRedColor
                ButtonResultType.LATE -> resultBlueColor
                ButtonResultType.TRUE_THREE -> resultGreenColor
                ButtonResultType.NONE -> Color.White
            }
        } else if (state == StopWatchCycle.IS_RUNNING && elapsedSeconds >= 2.0) {
            resultGreenColor
        } else {
            Color.White
        }

    // Цвет времени в ON_STOP повторяет результат (зелёный 3 с / красный рано /
    // синий поздно), иначе белый.
    val timeContentColor =
        if (state == StopWatchCycle.ON_STOP) {
            when (resultType) {
                ButtonResultType.EARLY -> resultRedColor
                ButtonResultType.LATE -> resultBlueColor
                ButtonResultType.TRUE_THREE -> resultGreenColor
                ButtonResultType.NONE -> Color.White
            }
        } else {
            Color.White
        }

    val markerElevation = 6.dp
    val markerShape = ButtonCardShape

    // The shadow clips before pointerInput and the background, so the fill and the ripple stay
    // inside the rounded card. The clickable further down has an empty handler: it supplies the
    // press indication, and the press logic lives in the pointerInput block.
    val contentModifier =
        modifier
            .shadow(
                elevation = markerElevation,
                shape = markerShape,
                clip = true,
                ambientColor = darkGreyColor.copy(alpha = 0.2f),
                spotColor = darkGreyColor.copy(alpha = 0.4f),
            ).pointerInput(Unit) {
                // Нажатие срабатывает при касании пальцем, без ожидания отпускания.
                // The gesture reports the touch's uptime (the StopWatch's clock), fires the
                // haptic and feeds the touch-rate estimator.
                awaitEachGesture {
                    // The block is keyed on Unit, so rightDeadZone, timeState, vibrationService
                    // and view are taken from the first composition. The other arguments are
                    // holders or state read when a gesture happens. rightDeadZone is passed as its
                    // dp number, not in pixels.
                    awaitStopWatchGesture(
                        rightDeadZone.value,
                        timeState,
                        vibrationService,
                        view,
                        currentState,
                        currentEnabled,
                        currentHelpMode,
                        curBarStart,
                        curBarSpan,
                        frozenFrac,
                        currentOnPress,
                        currentOnHelpTap,
                    )
                }
            }.clickable(interactionSource, LocalIndication.current, enabled) { }
            .background(buttonColor)
            .defaultMinSize(minHeight = Dimens.mainButtonHeight)
            .fillMaxWidth()

    Column(
        modifier = contentModifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The bar appears only when it is enabled and the hooray label is off.
        if (showProgressBar && !showHurray) {
            // Ширина полосы по умолчанию — ширина текста времени шрифтом 70 sp.
            val textDensity = LocalDensity.current
            // When no time string is present yet, "0.000" is used to size the bar.
            val displayed = time.ifEmpty { "0.000" }
            // The width is summed with the same cells StopwatchTimeText uses, so the default bar
            // matches the readout. "3.000" gives four digit widths plus one dot width. The value
            // is recomputed only when the string length changes.
            val textWidth =
                remember(displayed.length) {
                    val pt =
                        TextPaint().apply {
                            textSize = with(textDensity) { 70.sp.toPx() }
                            typeface =
                                Typeface.create(
                                    Typeface.MONOSPACE,
                                    Typeface.BOLD,
                                )
                        }
                    val digitW = pt.measureText("0")
                    val dotW = pt.measureText(".")
                    displayed.fold(0f) { acc, ch ->
                        acc + if (ch == '.') dotW else digitW
                    }.let {
                        with(textDensity) { it.toDp() }
                    }
                }

            // An explicit width from the caller overrides the measured text width.
            val barWidth: Dp = progressBarWidth ?: textWidth
            // После правого края окна заливка синяя (поздно).
            val endColor = if (elapsedSeconds > barLeftS + barSpanS) {
                resultBlueColor
            } else {
                timeContentColor
            }
            // The offset shifts the bar as drawn without changing the space the Column gives it.
            SecondsProgressBar(
                fillFrac = fillFrac,
                fillColor = endColor,
                startSec = barLeftS.toFloat(),
                spanSec = barSpanS.toFloat(),
                decimals = barDecimals,
                toleranceMs = barToleranceMs,
                modifier =
                    Modifier
                        .width(barWidth)
                        .offset(x = progressBarOffsetX, y = 0.dp),
                onGeometry = onBarGeometry,
            )
            Spacer(Modifier.height(2.dp))
        }
        // Во время бега время скрыто, если showNumericRun выключен.
        val timeVisible = time.isNotEmpty() &&
            (state != StopWatchCycle.IS_RUNNING || showNumericRun)
        // An empty time string hides the readout in every state.
        if (timeVisible) {
            StopwatchTimeText(
                text = time,
                color = timeContentColor,
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier,
        ) {
            // In hooray mode the icon is dropped and only the label is shown.
            if (!showHurray) {
                when (state) {
                    StopWatchCycle.ON_START -> {
                        val icon = painterResource(R.drawable.ic_run)
                        Image(
                            painter = icon,
                            contentDescription = "",
                            modifier = Modifier.size(28.dp),
                            colorFilter = ColorFilter.tint(contentColor),
                        )
                    }

                    StopWatchCycle.IS_RUNNING -> {
                        val icon = painterResource(R.drawable.ic_stop)
                        Image(
                            painter = icon,
                            contentDescription = "",
                            modifier = Modifier.size(28.dp),
                            colorFilter = ColorFilter.tint(contentColor),
                        )
                    }

                    StopWatchCycle.ON_STOP -> {
                        val icon = painterResource(R.drawable.ic_reset)
                        Image(
                            painter = icon,
                            contentDescription = "",
                            modifier = Modifier.size(28.dp),
                            colorFilter = ColorFilter.tint(contentColor),
                        )
                    }
                }
            }
            // Each state reads its label from string resources. Hooray mode shows a fixed English
            // word instead.
            BasicText(
                text =
                    if (showHurray) {
                        "HOORAY!"
                    } else {
                        when (state) {
                            StopWatchCycle.ON_START -> context.getString(R.string.run)
                            StopWatchCycle.IS_RUNNING -> context.getString(R.string.stop)
                            StopWatchCycle.ON_STOP -> context.getString(R.string.reset)
                        }
                    },
                modifier = Modifier,
                style =
                    TextStyle(
                        color = contentColor,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Default,
                        textAlign = TextAlign.Center,
                    ),
            )
        }
    }
}

@Composable
@Preview(name = "Secondsmeter Button", showBackground = true)
fun StopWatchButtonPreview() {
    // The preview's press handler cycles ON_START → IS_RUNNING → ON_STOP → ON_START, while the
    // time string stays at "0.00".
    val state = remember { mutableStateOf(StopWatchCycle.ON_START) }
    val time = remember { mutableStateOf("0.00") }
    StopWatchButton(
        state = state.value,
        timeState = time,
        onPress = { _, _ ->
            state.value =
                when (state.value) {
                    StopWatchCycle.ON_START -> StopWatchCycle.IS_RUNNING
                    StopWatchCycle.IS_RUNNING -> StopWatchCycle.ON_STOP
                    StopWatchCycle.ON_STOP -> StopWatchCycle.ON_START
                }
        },
    )
}
