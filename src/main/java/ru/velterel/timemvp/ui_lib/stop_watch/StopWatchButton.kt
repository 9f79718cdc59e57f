package ru.velterel.timemvp.ui_lib.stop_watch

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.LocalIndication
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.compositeOver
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
import org.koin.compose.koinInject
import ru.velterel.timemvp.R
import ru.velterel.timemvp.core.services.VibrationService
import ru.velterel.timemvp.core.utils.ButtonResultType
import ru.velterel.timemvp.core.utils.StopWatchCycle
import ru.velterel.timemvp.ui_theme.Dimens
import ru.velterel.timemvp.ui_theme.darkGreyColor
import ru.velterel.timemvp.ui_theme.resultBlueColor
import ru.velterel.timemvp.ui_theme.resultGreenColor
import ru.velterel.timemvp.ui_theme.resultRedColor
import kotlin.math.abs
import kotlin.math.max

/** Horizontal seconds progress bar: a track with ticks from startSec to startSec + spanSec,
 *  a fill up to fillFrac, a green mark at 3 s and an optional green tolerance zone around it. */
@Composable
private fun SecondsProgressBar(
    fillFrac: Float,
    fillColor: Color,
    startSec: Float,
    spanSec: Float,
    decimals: Int,
    toleranceMs: Int = 0,
    modifier: Modifier = Modifier,
    onGeometry: (Float, Float, Float) -> Unit = { _, _, _ -> },
) {
    val density = LocalDensity.current
    // Labels are drawn with a native TextPaint in a monospace typeface, centered on the tick.
    val labelSizePx = with(density) { 9.sp.toPx() }
    // The paint is created once and mutated each frame (size, colour). Its colour changes between
    // labels during a single draw.
    val labelPaint = remember { TextPaint().apply { isAntiAlias = true; typeface = Typeface.MONOSPACE; textAlign = Paint.Align.CENTER } }
    labelPaint.textSize = labelSizePx
    val trackColor = Color.White.copy(alpha = 0.14f)
    val trackTint = Color.White.copy(alpha = 0.45f)
    var barBounds by remember { mutableStateOf<Rect?>(null) }

    // Side padding = half of the widest label + a small gap, so edge labels stay inside the bar.
    val padGapPx = with(density) { 3.dp.toPx() }
    // The widest edge label is assumed to be a single digit plus decimals, which holds while the
    // bar's seconds stay below 10. For example, decimals = 3 measures "0.000".
    val sampleLabel = if (decimals > 0) "0." + "0".repeat(decimals) else "0"
    val labelHalfPx = labelPaint.measureText(sampleLabel) / 2f
    val padPx = labelHalfPx + padGapPx
    val animFrac = fillFrac.coerceIn(0f, 1f)
    // Position of the 3 s mark as a fraction of the bar.
    val aimFrac = ((3f - startSec) / spanSec).coerceIn(0f, 1f)
    // Reports the 3 s mark x, the fill head x and the track y in root coordinates.
    val b = barBounds
    if (b != null && b.width > 0f) {
        // innerW is floored at 1 px so the fraction maths never works with zero or negative widths
        // on a very narrow bar.
        val innerW = max(b.width - padPx * 2f, 1f)
        val tick3XB = innerW * aimFrac + padPx
        val headXB = padPx + innerW * animFrac
        // This must match trackY inside the Canvas (11.dp), or the reported y will be off the
        // track.
        val trackYPx = with(density) { 11.dp.toPx() }
        // SideEffect reports after a successful composition, so the callback always sees the
        // bounds of the last layout. Nothing is reported until the first onGloballyPositioned.
        SideEffect { onGeometry(b.left + tick3XB, b.left + headXB, b.top + trackYPx) }
    }
    Canvas(
        modifier
            .height(34.dp)
            .onGloballyPositioned { barBounds = it.boundsInRoot() },
    ) {
        val w = size.width
        val trackH = 5.dp.toPx()
        val trackY = 11.dp.toPx()
        val r = CornerRadius(trackH / 2f)

        val innerLeft = padPx
        val innerW = max(w - padPx * 2f, 1f)

        drawRoundRect(trackColor, topLeft = Offset(innerLeft, trackY - trackH / 2f), size = Size(innerW, trackH), cornerRadius = r)
        // Green zone of ± toleranceMs around 3 s.
        if (toleranceMs > 0) {
            val tolSec = toleranceMs / 1000.0
            // The zone fractions are clamped separately, so a zone wider than the window is cut to
            // the bar. A zone wholly outside the window collapses to zero width and is skipped
            // below.
            val zoneStartFrac = ((3.0 - tolSec - startSec) / spanSec).coerceIn(0.0, 1.0)
            val zoneEndFrac = ((3.0 + tolSec - startSec) / spanSec).coerceIn(0.0, 1.0)
            val zoneLeft = innerLeft + innerW * zoneStartFrac.toFloat()
            val zoneRight = innerLeft + innerW * zoneEndFrac.toFloat()
            if (zoneRight > zoneLeft) {
                drawRoundRect(
                    resultGreenColor.copy(alpha = 0.35f),
                    topLeft = Offset(zoneLeft, trackY - trackH / 2f),
                    size = Size(zoneRight - zoneLeft, trackH),
                    cornerRadius = r,
                )
            }
        }
        // Fill, rounded on the left side only.
        val fillW = (innerW * animFrac).coerceIn(0f, innerW)
        if (fillW > 0f) {
            // Only the left corners are rounded, so the fill head stays a straight edge that lines
            // up with the triangle.
            val fillPath = Path().apply {
                addRoundRect(
                    androidx.compose.ui.geometry.RoundRect(
                        left = innerLeft, top = trackY - trackH / 2f,
                        right = innerLeft + fillW, bottom = trackY + trackH / 2f,
                        topLeftCornerRadius = r, bottomLeftCornerRadius = r,
                    ),
                )
            }
            drawPath(fillPath, fillColor)
        }

        // Ticks; the first and last are brighter, longer and labelled.
        val nTicks = 10
        // There are 10 steps, so 11 ticks including both ends. For example, a 0.2 s span gives a
        // tick every 0.02 s.
        val stepSec = spanSec / nTicks
        for (i in 0..nTicks) {
            val sec = startSec + i * stepSec
            val edge = (i == 0 || i == nTicks)
            val x = xOfSec(innerLeft, startSec, spanSec, innerW, sec)
            drawLine(
                color = if (edge) Color.White.copy(alpha = 0.9f) else Color.White.copy(alpha = 0.6f),
                start = Offset(x, trackY - trackH / 2f),
                end = Offset(x, trackY + trackH / 2f + (if (edge) 5f else 3.5f).dp.toPx()),
                strokeWidth = 3f,
            )
            if (edge) {
                // First label is red, last label is blue.
                labelPaint.color = (if (i == 0) resultRedColor else resultBlueColor).toArgb()
                val s = String.format(java.util.Locale.US, "%.${decimals}f", sec)
                drawContext.canvas.nativeCanvas.drawText(
                    s, x, trackY + trackH / 2f + 17f.dp.toPx(), labelPaint,
                )
            }
        }

        // Green mark and label at 3 s.
        val tick3X = innerW * aimFrac + innerLeft
        drawLine(
            color = resultGreenColor,
            start = Offset(tick3X, trackY - trackH / 2f),
            end = Offset(tick3X, trackY + trackH / 2f + 6.dp.toPx()),
            strokeWidth = 3f,
        )
        labelPaint.color = resultGreenColor.toArgb()
        val s = String.format(java.util.Locale.US, "%.${decimals}f", 3.0)
        drawContext.canvas.nativeCanvas.drawText(
            s, tick3X, trackY + trackH / 2f + 17f.dp.toPx(), labelPaint,
        )

        // Triangle above the fill head; unless it is exactly at 3 s it is kept
        // at least 2 px away from the 3 s mark.
        var exact = false
        if (fillW > 0f) {
            // 5e-4 of the bar counts as exactly on the mark. For a 0.2 s window that is 0.1 ms.
            exact = (abs(animFrac - aimFrac) < 5e-4f)
            var hx = (innerLeft + fillW).coerceIn(innerLeft, innerLeft + innerW)
            // A head within 2 px of the mark is pushed to the side it is actually on, so the
            // triangle doesn't look like an exact hit.
            if (!exact && abs(hx - tick3X) < 2f) {
                hx = if (animFrac < aimFrac) tick3X - 2f else tick3X + 2f
            }
            val apexY = trackY - trackH / 2f
            val halfB = 3.dp.toPx()
            val beakH = 5.dp.toPx()
            val beak = Path().apply {
                moveTo(hx, apexY)
                lineTo(hx - halfB, apexY - beakH)
                lineTo(hx + halfB, apexY - beakH)
                close()
            }
            drawPath(
            beak, fillColor,
            )
        }
    }
}

/** Maps a second value to an x coordinate inside the bar. */
private fun xOfSec(innerLeft: Float, startSec: Float, spanSec: Float, innerW: Float, s: Float): Float =
    (innerLeft + ((s - startSec) / spanSec * innerW)).coerceIn(innerLeft, innerLeft + innerW)

/** Time text drawn character by character in fixed-width cells, so digits don't shift while it changes. */
@Composable
private fun StopwatchTimeText(time: String, color: Color) {
    val density = LocalDensity.current
    val textSizePx = with(density) { 70.sp.toPx() }
    // The paint is rebuilt when the text size changes. The colour is reset on every composition.
    val paint = remember(textSizePx) { TextPaint().apply { isAntiAlias = true; textSize = textSizePx; typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD); textAlign = Paint.Align.CENTER } }
    paint.color = color.toArgb()
    val fm = remember(textSizePx) { paint.fontMetrics }
    val cellWidthDp = with(density) { paint.measureText("0").toDp() }
    val dotWidthDp = with(density) { paint.measureText(".").toDp() }
    val cellHeightDp = with(density) { (fm.descent - fm.ascent).toDp() }
    // Drawing at -ascent puts the glyph's top at the top of the cell.
    val baseline = -fm.ascent
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        for (ch in time) {
            // A dot gets its own narrower cell. Every other character takes the width of "0", so
            // digits don't shift as the time changes.
            Canvas(Modifier.width(if (ch == '.') dotWidthDp else cellWidthDp).height(cellHeightDp)) {
                drawContext.canvas.nativeCanvas.drawText(ch.toString(), size.width / 2f, baseline, paint)
            }
        }
    }
}

// Asks for unbuffered touchscreen input on API 33+; failures are ignored.
private fun requestHiRateTouch(view: android.view.View) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // This call exists only on API 33 (TIRAMISU) and up. Any exception it throws is swallowed.
        runCatching { view.requestUnbufferedDispatch(android.view.InputDevice.SOURCE_TOUCHSCREEN + android.view.MotionEvent.ACTION_DOWN) }
    }
}

private val ButtonCardShape = RoundedCornerShape(24.dp)
@Composable
fun StopWatchButton(
    modifier: Modifier = Modifier,
    state: StopWatchCycle = StopWatchCycle.ON_START,
    timeState: State<String>,
    onPress: (Long, Long) -> Unit = { _, _ -> },
    enabled: Boolean = true,
    vibrationService: VibrationService = koinInject(),
    resultType: ButtonResultType = ButtonResultType.NONE,
    showHurray: Boolean = false,
    showProgressBar: Boolean = true,
    /** Shows the numeric time while running. */
    showNumericRun: Boolean = true,
    /** Half width of the bar window around 3 s, in ms. */
    barHalfWindowMs: Int = 100,
    /** Decimals in the bar labels. */
    barDecimals: Int = 3,
    /** Half width of the green zone around 3 s, in ms; 0 hides it. */
    barToleranceMs: Int = 0,
    /** Width of the right edge area where presses are ignored before start. */
    rightDeadZone: Dp = 0.dp,
    /** Receives the 3 s mark x, the fill head x and the track y of the bar in root coordinates. */
    onBarGeometry: (Float, Float, Float) -> Unit = { _, _, _ -> },
    /** Bar width; null makes it as wide as the time text. */
    progressBarWidth: Dp? = null,
) {
    val context = LocalContext.current

    val interactionSource = remember { MutableInteractionSource() }

    val time by timeState

    // Latest values for the long-lived pointer input handler.
    val currentEnabled by rememberUpdatedState(enabled)
    val currentOnPress by rememberUpdatedState(onPress)
    val currentState by rememberUpdatedState(state)
    val view = LocalView.current
    // The request is made once per composition entry and again on each accepted press in the
    // handler below.
    LaunchedEffect(Unit) { requestHiRateTouch(view) }

    // Background tinted by the result.
    val buttonBase = Color(0xFF2D2D2D)
    val buttonBackground = when (resultType) {
        ButtonResultType.EARLY -> resultRedColor.copy(alpha = 0.22f).compositeOver(buttonBase)
        ButtonResultType.LATE -> resultBlueColor.copy(alpha = 0.22f).compositeOver(buttonBase)
        ButtonResultType.TRUE_THREE -> resultGreenColor.copy(alpha = 0.22f).compositeOver(buttonBase)
        ButtonResultType.NONE -> buttonBase
    }

    // Bar fill frozen at the moment of the stop press; cleared on ON_START.
    val elapsedSeconds = time.toDoubleOrNull() ?: 0.0
    val frozenFrac = remember { mutableStateOf<Float?>(null) }
    LaunchedEffect(state) { if (state == StopWatchCycle.ON_START) frozenFrac.value = null }
    // Bar window: [3 s - half window, 3 s + half window], never below 0.
    val barLeftSec = max(0.0, (3000.0 - barHalfWindowMs) / 1000.0)
    val barRightSec = (barHalfWindowMs + 3000.0) / 1000.0
    val barStartSec = barLeftSec
    val barSpanSec = barRightSec - barLeftSec
    // These are read inside pointerInput(Unit), which is never restarted. Without
    // rememberUpdatedState, a changed barHalfWindowMs would leave the handler using the first
    // window.
    val curBarStart by rememberUpdatedState(barStartSec)
    val curBarSpan by rememberUpdatedState(barSpanSec)
    // The fill is clamped to 0..1, so a time outside the window shows an empty or full bar. A time
    // that can't be parsed counts as 0.
    val liveFrac = (((elapsedSeconds - barStartSec) / barSpanSec).toFloat()).coerceIn(0f, 1f)
    // Once a stop press has stored a frozen fraction, it replaces the live one in every state
    // except ON_STOP. It stays until the ON_START effect clears it.
    val fillFrac = if (state != StopWatchCycle.ON_STOP && frozenFrac.value != null) frozenFrac.value!! else liveFrac

    // Colors
    val iconTint = if (state == StopWatchCycle.ON_STOP) when (resultType) {
        ButtonResultType.EARLY -> resultRedColor    // ДОСРОЧНЫЙ — КРАСНЫЙ
        ButtonResultType.LATE -> resultBlueColor     // ВДОГОНКУ — СИНИЙ
        ButtonResultType.TRUE_THREE -> resultGreenColor // РОВНО 3 — ЗЕЛЁНЫЙ
        else -> Color.White
    } else if (state == StopWatchCycle.IS_RUNNING && elapsedSeconds >= 2.0) resultGreenColor else Color.White
    val timeColor = if (state == StopWatchCycle.ON_STOP) when (resultType) {
        ButtonResultType.EARLY -> resultRedColor    // ДОСРОЧНЫЙ — КРАСНЫЙ
        ButtonResultType.LATE -> resultBlueColor     // ВДОГОНКУ — СИНИЙ
        ButtonResultType.TRUE_THREE -> resultGreenColor     // РОВНО 3 — ЗЕЛЁНЫЙ
        else -> Color.White
    } else Color.White

    Column(
        modifier
            .shadow(
                6.dp,
                shape = ButtonCardShape,
                clip = true,
                ambientColor = darkGreyColor.copy(alpha = 0.2f),
                spotColor = darkGreyColor.copy(alpha = 0.4f),
            )
            .pointerInput(Unit) {
                awaitEachGesture {
                    // requireUnconsumed = false lets the press register even if another handler
                    // already consumed the down event. The press is acted on at touch-down, not on
                    // release.
                    val down = awaitFirstDown(requireUnconsumed = false)

                    // Two timestamps are passed on: wall-clock time taken when the handler runs,
                    // and the event's uptime from the input system. The difference between them is
                    // the dispatch delay.
                    val downPressStart = System.currentTimeMillis()

                    val currentPress = down.uptimeMillis

                    // Presses in the right dead zone are ignored while waiting for start.
                    val isRight = if (rightDeadZone > 0.dp && currentState == StopWatchCycle.ON_START) {
                        down.position.x >= size.width - rightDeadZone.toPx()
                    } else false

                    if (!isRight && currentEnabled) {
                        requestHiRateTouch(view)
                        vibrationService.sameIn()
                        // Freeze the bar where the stop press happened.
                        if (currentState == StopWatchCycle.IS_RUNNING) {
                            val elapsed = timeState.value.toDoubleOrNull() ?: 0.0
                            // The fraction is computed from timeState.value at the moment of the
                            // press, not from the recomposed time. For example, with a 2.9–3.1 s
                            // window, 3.05 s gives (3.05 - 2.9) / 0.2 = 0.75.
                            frozenFrac.value = ((elapsed - curBarStart) / curBarSpan).toFloat().coerceIn(0f, 1f)
                        }
                        currentOnPress(downPressStart, currentPress)
                    }
                }
            }.clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                enabled = enabled,
                onClick = {},
            )
            .background(buttonBackground)
            .defaultMinSize(minHeight = Dimens.mainButtonHeight)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (showProgressBar && !showHurray) {
            // Without progressBarWidth the bar is as wide as the time text.
            val density = LocalDensity.current
            // An empty time is measured as "0.000" so the bar keeps a width before the first tick.
            val s = time.ifEmpty { "0.000" }
            // The width is remembered per text length only. Every digit and the dot have fixed
            // monospace widths, so the same length gives the same width. It matches the cell sum
            // in StopwatchTimeText.
            val textWidth = remember(s.length) {
                val measurePaint = TextPaint().apply { textSize = with(density) { 70.sp.toPx() }; typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) }
                val measureText0 = measurePaint.measureText("0")
                val measureTextDot = measurePaint.measureText(".") ; var sum = 0f; for (c in s) sum += if (c == '.') measureTextDot else measureText0; with(density) { sum.toDp() }
            }
            SecondsProgressBar(
                fillFrac = fillFrac, fillColor = if (elapsedSeconds > barStartSec + barSpanSec) resultBlueColor else timeColor, startSec = barStartSec.toFloat(), spanSec = barSpanSec.toFloat(),
                decimals = barDecimals,
                toleranceMs = barToleranceMs,
                modifier = Modifier.width(progressBarWidth ?: textWidth),
                onGeometry = onBarGeometry,
            )
            Spacer(Modifier.height(2.dp))
        }
        // While running, the numeric time is shown only if showNumericRun is set.
        if (time.isNotEmpty() && (state != StopWatchCycle.IS_RUNNING || showNumericRun)) {
            StopwatchTimeText(time = time, color = timeColor)
        }

        // Icon and label
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!showHurray) {
                // The when covers every StopWatchCycle value, so adding a new state won't compile
                // until these branches are extended.
                val icRun = when (state) {
                    StopWatchCycle.ON_START -> R.drawable.ic_run
                    StopWatchCycle.IS_RUNNING -> R.drawable.ic_stop
                    StopWatchCycle.ON_STOP -> R.drawable.ic_reset
                }

                Image(
                    painter = painterResource(id = icRun),
                    contentDescription = "",
                    modifier = Modifier.size(28.dp),
                    colorFilter = ColorFilter.tint(iconTint),
                )
            }

            // The "HOORAY!" label is a fixed string and is not taken from resources, unlike the
            // other labels.
            val label = if (showHurray) "HOORAY!" else when (state) {
                StopWatchCycle.ON_START -> context.getString(R.string.run)
                StopWatchCycle.IS_RUNNING -> context.getString(R.string.stop)
                StopWatchCycle.ON_STOP -> context.getString(R.string.reset)
            }

            BasicText(
                text = label,
                style = TextStyle(
                    color = iconTint,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Default,
                    textAlign = TextAlign.Center,
                ),
            )
        }
    }
}

/**
 * Preview of the button.
 * A press moves the state ON_START → IS_RUNNING → ON_STOP → ON_START.
 */
@Preview
@Composable
fun StopWatchButtonPreview() {
    var cycle by remember { mutableStateOf(StopWatchCycle.ON_START) }
    val timeState = remember { mutableStateOf("0.00") }

    StopWatchButton(
        state = cycle,
        timeState = timeState,
        onPress = { _, _ ->
            cycle = when (cycle) {
                StopWatchCycle.ON_START -> StopWatchCycle.IS_RUNNING
                StopWatchCycle.IS_RUNNING -> StopWatchCycle.ON_STOP
                StopWatchCycle.ON_STOP -> StopWatchCycle.ON_START
            }
        },
    )
}
