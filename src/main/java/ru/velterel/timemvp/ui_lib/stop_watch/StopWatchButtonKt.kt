/*
 * Handles a single touch gesture on the stopwatch button. When the finger goes down, it checks the
 * right-side dead zone, freezes the bar progress, converts the touch time to wall-clock time and
 * calls the press callback. It then records event timestamps until the finger lifts and passes
 * them to TouchRateEstimator. The inputs come in as State holders, so every read gets the current
 * value rather than one captured when the gesture started.
 */
package ru.velterel.timemvp.ui_lib.stop_watch

import android.os.SystemClock
import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.dp
import ru.velterel.timemvp.core.services.VibrationService
import ru.velterel.timemvp.core.utils.StopWatchCycle
import ru.velterel.timemvp.core.utils.TouchRateEstimator

private suspend fun AwaitPointerEventScope.awaitTouchGesture(
    rightDeadZone: Float,
    timeState: State<String>,
    vibrationService: VibrationService,
    view: View,
    currentState: State<StopWatchCycle>,
    currentEnabled: State<Boolean>,
    curBarStart: State<Double>,
    curBarSpan: State<Double>,
    frozenFrac: MutableState<Float?>,
    currentOnPress: State<(Long, Long) -> Unit>,
) {
    // The Initial pass with requireUnconsumed = false still sees the down even when a child
    // handler has already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    requestHiRateTouch(view)

    // Касание в правой зоне не обрабатываем.
    // Проверяем только когда таймер не запущен.
    val inRightZone = if (currentState.value != StopWatchCycle.IS_RUNNING &&
        rightDeadZone > 0f
    ) {
        // The dead zone is given in dp and converted to pixels here, e.g. a width of 1000 px with
        // 40 dp at density 2 means x > 920.
        down.position.x > size.width - rightDeadZone.dp.toPx()
    } else {
        false
    }

    if (currentEnabled.value && !inRightZone) {
        // Замораживаем bar-progress в момент касания, до вызова onPress.
        if (currentState.value == StopWatchCycle.IS_RUNNING) {
            // Text that does not parse counts as 0.0 elapsed; e.g. elapsed 7.5, start 5, span 5
            // gives a fraction of 0.5, clamped to 0..1.
            val eAtTouch = timeState.value.toDoubleOrNull() ?: 0.0
            frozenFrac.value = (
                ((eAtTouch - curBarStart.value) / curBarSpan.value)
                    .toFloat()
                    .coerceIn(0f, 1f)
                )
        } else {
            frozenFrac.value = null
        }

        // Переводим время касания из шкалы uptimeMillis в wall-clock.
        val touchUptime = down.uptimeMillis
        val nowUptime = SystemClock.uptimeMillis()
        val nowWall = System.currentTimeMillis()
        // This subtracts how long ago the touch happened, e.g. now uptime 10 000 and touch uptime
        // 9 980 give wall time 20 ms earlier.
        val touchWall = nowWall - (nowUptime - touchUptime)
        currentOnPress.value(touchWall, touchUptime)

        if (currentState.value != StopWatchCycle.IS_RUNNING) {
            vibrationService.heavy()
        }
    }

    // Собираем отметки времени событий касания до отпускания пальца.
    val samples = ArrayList<Long>(64)
    down.historical.forEach { samples.add(it.uptimeMillis) }
    samples.add(down.uptimeMillis)
    while (true) {
        val e = awaitPointerEvent()
        // This follows the same pointer id, falls back to any change, and stops when the event
        // carries none.
        val ch = e.changes.firstOrNull { it.id == down.id } ?: e.changes.firstOrNull() ?: break
        ch.historical.forEach { samples.add(it.uptimeMillis) }
        samples.add(ch.uptimeMillis)
        if (!ch.pressed) break
    }
    TouchRateEstimator.feed(samples)
}
