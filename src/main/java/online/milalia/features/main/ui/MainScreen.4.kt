package ru.velterel.timemvp.features.main.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import ru.velterel.timemvp.core.utils.Accuracy
import ru.velterel.timemvp.core.utils.PeriodFilter
import ru.velterel.timemvp.ui_theme.resultBlueColor
import ru.velterel.timemvp.ui_theme.resultGreenColor
import ru.velterel.timemvp.ui_theme.resultRedColor

@Composable
fun LazyItemScope.sessionStatisticRow(
    item: SessionStatisticItemState,
    state: MainContract.State,
    idx: Int,
    firstAttemptIdx: Int,
    newestRowBoundsState: MutableState<Rect?>,
    listSize: Int,
    dynamicScaleMaxMsProvider: () -> Double
) {
    val itemAbsErr = abs(item.error)
    // isTwinTop — первый в mirror-группе (сверху): предыдущий в списке не является
    // twin-шотом с тем же |error| (с точностью до 0,5 мс).
    val prevItemInList = state.displayedAttempts.getOrNull(idx - 1)
    val prevMatchesErr = prevItemInList != null &&
        !prevItemInList.isSessionHeader &&
        prevItemInList.twinShot &&
        abs(abs(prevItemInList.error) - itemAbsErr) < 0.0005
    // Only the topmost row of a run of matching twin shots reports a group size. Rows further down
    // get 0, so the group is drawn once.
    val isTwinTop = item.twinShot && !prevMatchesErr
    // Считаем СТРОКИ (а не атт), идущие подряд снизу, у которых |error| совпадает
    // с текущим с точностью до 0,5 мс.
    val twinChildren = if (isTwinTop) {
        var n = 1
        var idx2 = idx + 1
        // The count stops at the first header, non-twin or different |error|, so a run is never
        // counted across a session header.
        while (idx2 <= state.displayedAttempts.lastIndex) {
            val nxt = state.displayedAttempts[idx2]
            if (!nxt.isSessionHeader &&
                nxt.twinShot &&
                abs(abs(nxt.error) - itemAbsErr) < 0.0005
            ) {
                n++
                idx2++
            } else {
                break
            }
        }
        n
    } else 0
    // Соседние числа: |E| шотов двух соседних строк отличаются ровно на один шаг
    // точности (с допуском 0,5 мс). Шаг зависит от точности экрана.
    val neighborStepSec = when (state.accuracy) {
        Accuracy.DECISECONDS -> 0.1
        Accuracy.CENTISECONDS -> 0.01
        Accuracy.MILLISECONDS -> 0.001
        else -> Double.MAX_VALUE
    }
    // Является ли пара (lower, upper) "соседними числами" на текущей шкале.
    val isNeighborPair: (SessionStatisticItemState?, SessionStatisticItemState?) -> Boolean = remember(neighborStepSec) {
        lambda@{ lower: SessionStatisticItemState?, upper: SessionStatisticItemState? ->
            if (lower == null || upper == null) return@lambda false
            if (lower.isSessionHeader || upper.isSessionHeader) return@lambda false
            if (!lower.neighborShot || !upper.neighborShot) return@lambda false
            val absLower = abs(lower.error)
            val absUpper = abs(upper.error)
            // Neighbor test: the two |error| values must differ by one accuracy step, within 0.5
            // ms. Example at CENTISECONDS: 0.12 and 0.13 give |0.01 - 0.01| = 0 < 0.0005, so they
            // pair; 0.12 and 0.14 do not.
            abs(abs(absLower - absUpper) - neighborStepSec) < 0.0005
        }
    }
    val nextItem = state.displayedAttempts.getOrNull(idx + 1)
    // A row opens a neighbor group only if it pairs with the row below and does not pair with the
    // row above. This way only the top row of a chain reports the group size.
    val isNeighborTop = isNeighborPair(item, nextItem) && !isNeighborPair(prevItemInList, item)
    val neighborChildren = if (isNeighborTop) {
        var n = 1
        var lowIdx = idx
        // The chain is counted pair by pair, so 0.10, 0.11, 0.12 gives n = 3 even though the outer
        // values differ by two steps.
        while (lowIdx + 1 <= state.displayedAttempts.lastIndex &&
            isNeighborPair(state.displayedAttempts[lowIdx], state.displayedAttempts[lowIdx + 1])) {
            n++
            lowIdx++
        }
        n
    } else 0
    // Only the newest attempt row reports its root bounds, which are used as the drop start when
    // no bar point is set.
    val rowModifier = if (idx == firstAttemptIdx) {
        Modifier.onGloballyPositioned(
            remember { { coords: LayoutCoordinates -> updateNewestRowBounds(newestRowBoundsState, coords) } }
        )
    } else Modifier

    Box(modifier = rowModifier) {
        SessionStatisticItem(
            item = item,
            dynamicScaleMaxMs = dynamicScaleMaxMsProvider(),
            geomMeanEarlyMs = state.geomMeanEarlyMs,
            geomMeanLateMs = state.geomMeanLateMs,
            geomMeanAbsoluteOffsetMs = state.geomMeanAbsoluteOffsetMs,
            accuracy = state.accuracy,
            showDots = !item.isSessionHeader && (state.periodFilter != PeriodFilter.SESSION || idx < listSize - 1),
            showResultMarker = idx == firstAttemptIdx,
            twinGroupSize = twinChildren,
            neighborGroupSize = neighborChildren
        )
    }
}

private fun updateNewestRowBounds(
    newestRowBoundsState: MutableState<Rect?>,
    coords: LayoutCoordinates
) {
    newestRowBoundsState.value = coords.boundsInRoot()
}

private fun updateChartBounds(
    chartBoundsState: MutableState<Rect?>,
    coords: LayoutCoordinates
) {
    chartBoundsState.value = coords.boundsInRoot()
}

private fun DrawScope.drawDropAnimation(
    tgt: DropTarget,
    e: Double,
    dropProgress: Animatable<Float, AnimationVector1D>,
    overlayBoundsState: MutableState<Rect?>,
    chartBoundsState: MutableState<Rect?>,
    dynamicScaleMaxMsProvider: () -> Double,
    activeDropIsWinState: MutableState<Boolean>,
    activeDropStartState: MutableState<Offset?>,
    newestRowBoundsState: MutableState<Rect?>,
    activeDropSegStartState: MutableState<Float?>
) {
    // Both bounds must already be measured, because a null here throws. Callers draw only after
    // the overlay and the chart are positioned.
    val overlay = overlayBounds(overlayBoundsState)!!
    val overlayOffset = overlay.topLeft
    val cb = chartBounds(chartBoundsState)!!

    // Переводим centerMs цели в X на canvas по той же разметке, что и у графика.
    val labelW = CHART_LABEL_WIDTH.toPx()
    val chartW = CHART_SC_PAD.toPx()
    val leftPad = 12.dp.toPx()
    val rightPad = 12.dp.toPx()
    // plotLeft..plotRight: cb.left + 12.dp + labelW .. cb.right - 12.dp - SC_PAD
    val canvasCbLeft = cb.left - overlayOffset.x
    val plotLeft = canvasCbLeft + leftPad + labelW
    val plotRight = cb.right - overlayOffset.x - rightPad - chartW
    // The width is kept at least 1 px so a collapsed chart still yields a finite X.
    val plotWidth = (plotRight - plotLeft).coerceAtLeast(1f)
    // The scale is clamped to at least 1 ms so the division above never divides by zero.
    val currentScaleMax = dynamicScaleMaxMsProvider().coerceAtLeast(1.0)
    // Maps centerMs from [-scaleMax, +scaleMax] to [0, 1]. With scaleMax 50, centerMs -25 gives t
    // = 0.25 and centerMs 0 gives the plot center. Values outside the range are clamped to the
    // plot edges.
    val linearT = ((tgt.centerMs / currentScaleMax + 1.0) / 2.0).toFloat().coerceIn(0f, 1f)
    val tickCanvasX = plotLeft + plotWidth * linearT
    // Ось — на 48.dp - 2.dp от верха графика, высота области баров 48.dp - 2.dp - 6.dp.
    val canvasCbTop = cb.top - overlayOffset.y
    val axisY = canvasCbTop + 48.dp.toPx() - 2.dp.toPx()
    val barMaxH = (48.dp.toPx() - 2.dp.toPx() - 6.dp.toPx())
    val endY = axisY - (tgt.heightFrac * barMaxH)

    val color = when {
        isActiveDropWin(activeDropIsWinState) -> resultGreenColor
        e < 0.0 -> resultRedColor
        else -> resultBlueColor
    }

    val prog = dropProgress.value
    // Старт падения: от точки бара, если она задана, иначе от центра свежей строки над целью.
    val startFromBarStart = activeDropStart(activeDropStartState) != null
    val barCenterX = activeDropStart(activeDropStartState)?.x?.minus(overlayOffset.x) ?: tickCanvasX
    val startY = activeDropStart(activeDropStartState)?.y?.minus(overlayOffset.y)
        ?: (newestRowBounds(newestRowBoundsState)!!.center.y - overlayOffset.y)

    val travelEndX = barCenterX
    val fadeDur = 0.3f
    // Отрезок растёт от activeDropSegStart к точке старта падения
    if (startFromBarStart && activeDropSegStart(activeDropSegStartState) != null) {
        // For the first 0.3 of progress the segment grows toward the drop start. The fall uses the
        // remaining 0.7, so progress runs from 0 to 1 in total.
        val segT = (prog / fadeDur).coerceIn(0f, 1f)
        val segFrom = activeDropSegStart(activeDropSegStartState)!! - overlayOffset.x
        val segTo = segFrom + (travelEndX - segFrom) * segT
        drawLine(
            color = color,
            start = Offset(segFrom, startY),
            end = Offset(segTo, startY),
            strokeWidth = 5.dp.toPx(),
            cap = StrokeCap.Round
        )
    }
    val flowDur = 0.7f
    val t = ((prog - fadeDur) / flowDur).coerceIn(0f, 1f)
    // The drop is drawn only if the target lies below the start. A target at or above the start
    // point draws no fall.
    if (prog > fadeDur && endY > startY) {
        // Квадратичное падение (ускорение вниз), без bounce
        val easeIn = t * t
        val arcX = barCenterX + (tickCanvasX - barCenterX) * t
        val arcY = startY + (endY - startY) * easeIn

        // 2 шлейфа: поменьше — дальше и бледнее
        val trailOffsets = listOf(Triple(9f, 0.2f, 1.8f), Triple(4.5f, 0.45f, 2.4f))
        for ((dpOffset, alphaMult, radiusDp) in trailOffsets) {
            // Trails lag above the drop by up to 9 dp and 4.5 dp, and the gap grows with t, so at
            // t = 0 they overlap the drop.
            val tOff = dpOffset.dp.toPx() * t
            drawCircle(
                color = color.copy(alpha = alphaMult),
                radius = radiusDp.dp.toPx(),
                center = Offset(arcX, arcY - tOff)
            )
        }

        // Капля — вытягивается при ускорении (squash-and-stretch).
        val stretch = 1f + t * 0.50f
        withTransform({
            scale(1f, stretch, Offset(arcX, arcY))
        }) {
            drawCircle(
                color = color,
                radius = 3.dp.toPx(),
                center = Offset(arcX, arcY)
            )
        }
    }
}
