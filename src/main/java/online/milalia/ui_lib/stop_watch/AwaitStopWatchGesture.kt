package online.milalia.ui_lib.stop_watch

import android.os.SystemClock
import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.dp
import online.milalia.core.services.VibrationService
import online.milalia.core.utils.StopWatchCycle
import online.milalia.core.utils.TouchRateEstimator

/**
 * Stop watch gesture helper.
 *
 * Sequence:
 *   1. Wait for first down. Request hi-rate touch delivery.
 *   2. A down inside the right dead zone (only while not running) is not
 *      treated as a stop-watch tap.
 *   3. Otherwise, if enabled and not in help mode — stop-watch tap. Snapshot
 *      frozen_frac from curBar* if running, send the wall + uptime press
 *      timestamp, fire haptic if not running.
 *   4. Loop drag-tracking events: collect each event's historical batch
 *      uptimeMillis and its own uptimeMillis, feed the list to the
 *      estimator on release.
 *   5. Help-mode tap handling for gestures that stayed under TouchSlop.
 */
internal suspend fun AwaitPointerEventScope.awaitStopWatchGesture(
    rightDeadZone: Float,
    timeState: State<String>,
    vibrationService: VibrationService,
    view: View,
    currentState: State<StopWatchCycle>,
    currentEnabled: State<Boolean>,
    currentHelpMode: State<Boolean>,
    curBarStart: State<Double>,
    curBarSpan: State<Double>,
    frozenFrac: MutableState<Float?>,
    currentOnPress: State<(Long, Long) -> Unit>,
    currentOnHelpTap: State<() -> Unit>,
) {
    // Initial pass with requireUnconsumed = false sees the down before children can consume it, so
    // a press on any child still starts the stop watch.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    requestHiRateTouch(view)

    val inRightDeadZone =
        currentState.value != StopWatchCycle.IS_RUNNING &&
            rightDeadZone > 0f &&
            down.position.x > size.width - rightDeadZone.dp.toPx()

    if (currentEnabled.value && !inRightDeadZone && !currentHelpMode.value) {
        if (currentState.value == StopWatchCycle.IS_RUNNING) {
            val eNow = timeState.value.toDoubleOrNull() ?: 0.0
            // With eNow 12.5, bar start 10 and span 5 the frac is 0.5; a zero span gives NaN or
            // infinity, and an unparsable time reads as 0.0 and clamps to 0.
            val frac = ((eNow - curBarStart.value) / curBarSpan.value)
                .toFloat()
                .coerceIn(0f, 1f)
            frozenFrac.value = frac
        } else {
            frozenFrac.value = null
        }
        val pressUptime = down.uptimeMillis
        // Converts the down's uptime to wall-clock by subtracting the time elapsed since the down,
        // so input delivery delay does not shift the wall timestamp.
        val pressWallTs = System.currentTimeMillis() - (SystemClock.uptimeMillis() - pressUptime)
        currentOnPress.value.invoke(pressWallTs, pressUptime)
        // State is read again after onPress, so the haptic reflects the cycle as the callback left
        // it.
        if (currentState.value != StopWatchCycle.IS_RUNNING) {
            vibrationService.heavy()
        }
    }

    // Feed the estimator with this gesture's micro-events only: current batch
    // uptimes first (chronological within a sample), then every event in the
    // drag loop.
    val estTimestamps = ArrayList<Long>(64)
    // Historical samples precede the event's own uptime, keeping the list chronological.
    for (h in down.historical) estTimestamps.add(h.uptimeMillis)
    estTimestamps.add(down.uptimeMillis)

    var withinSlop = true
    val startPos = down.position
    val slop = viewConfiguration.touchSlop
    while (true) {
        val event = awaitPointerEvent()
        // Falls back to any change if the original pointer vanished; with no changes at all the
        // gesture ends.
        val change = event.changes.firstOrNull { it.id == down.id } ?: event.changes.firstOrNull()
        if (change == null) break
        for (h in change.historical) estTimestamps.add(h.uptimeMillis)
        estTimestamps.add(change.uptimeMillis)
        // Once past touch slop the gesture stays a drag even if the pointer returns near the
        // start.
        if (withinSlop && (change.position - startPos).getDistance() > slop) withinSlop = false
        if (!change.pressed) break
    }

    // Fed on every gesture, including dead-zone and disabled ones, after release or cancel.
    TouchRateEstimator.feed(estTimestamps)

    // Help taps fire only after release and only for non-drag gestures outside the dead zone.
    if (currentHelpMode.value && !inRightDeadZone && withinSlop) {
        currentOnHelpTap.value.invoke()
    }
}
