/*
 * Times one attempt: a coroutine reports elapsed time about every 16 ms through the setTime
 * callback, and optional coroutines play a click and vibrate at a beat rate read from local
 * storage. Each loop runs only while the shared stopWatchState is IS_RUNNING. Callers must set
 * that state before calling start, startMetronome or startVibration, and setting any other state
 * ends every loop. The time text follows the stored accuracy.
 */
package online.milalia.ui_lib.stop_watch

import android.content.Context
import android.media.AudioManager
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.milalia.core.data.LocalStorageService
import online.milalia.core.data.accuracy
import online.milalia.core.data.beatsPerSecond
import online.milalia.core.data.soundOn
import online.milalia.core.data.vibrationOn
import online.milalia.core.services.VibrationService
import online.milalia.core.utils.Accuracy
import online.milalia.core.utils.StopWatchCycle
import online.milalia.core.utils.maxAttemptDuration
import online.milalia.use_case.ContextUseCase

class StopWatch(
    private val localStorage: LocalStorageService,
    private val context: ContextUseCase,
    private val vibrationService: VibrationService,
    val setTime: (String, Long) -> Unit
) {

    private val stopwatchScope = CoroutineScope(Dispatchers.Default)
    private val soundScope = CoroutineScope(Dispatchers.Default)
    @Volatile
    private var stopWatchState: StopWatchCycle = StopWatchCycle.ON_START
    /**
     * setState takes this lock, so a state change waits until a running tick has finished its
     * state check and its setTime call.
     */
    private val tickLock = Any()
    fun setState(value: StopWatchCycle) {
        synchronized(tickLock) { stopWatchState = value }
    }
    /**
     * This is fixed when the object is built; at 4 beats per second each click is 250 ms apart.
     */
    val metronomeTime: Long = (1000 / localStorage.beatsPerSecond).toLong()
    val audioManager = context.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Each tick is due at the start time plus a multiple of 16 ms, so a late tick shortens the
     * next wait rather than pushing later ticks back. For a start at 1000, tick 1 is due at 1016,
     * and a check at 1005 waits 11 ms. A negative wait is clamped to zero.
     */
    fun start(startUptimeMs: Long = SystemClock.uptimeMillis()) {
        stopwatchScope.launch {
            var tickIndex = 0L
            // Deadlines are spaced 16 ms apart from the start time
            val tickPeriodMs = 16L
            // If the state is not IS_RUNNING when the coroutine begins, no time is ever reported.
            if (stopWatchState != StopWatchCycle.IS_RUNNING) return@launch
            tickIndex++
            delay((startUptimeMs + tickIndex * tickPeriodMs - SystemClock.uptimeMillis()).coerceAtLeast(0L))
            while (true) {
                val time = synchronized(tickLock) {
                    if (stopWatchState != StopWatchCycle.IS_RUNNING) return@launch
                    val e = SystemClock.uptimeMillis() - startUptimeMs
                    // For e = 2345, s is 2 and d is 345, shown as "2", "2.3", "2.34" or "2.345"
                    // from seconds through milliseconds.
                    val s = (e / 1000).toInt()
                    val d = (e % 1000).toInt()
                    when (localStorage.accuracy) {
                        Accuracy.SECONDS -> setTime(String.format("%d", s), e)
                        Accuracy.DECISECONDS -> setTime(String.format("%d.%01d", s, d / 100), e)
                        Accuracy.CENTISECONDS -> setTime(String.format("%d.%02d", s, d / 10), e)
                        Accuracy.MILLISECONDS -> setTime(String.format("%d.%03d", s, d), e)
                    }
                    e
                }
                // The run ends on its own after four seconds
                if (time >= maxAttemptDuration) setState(StopWatchCycle.ON_START)
                // After the time limit is reached, the state check below ends the loop, so the
                // last reported time is at or just past the limit.
                tickIndex++
                if (stopWatchState != StopWatchCycle.IS_RUNNING) return@launch
                delay((startUptimeMs + tickIndex * tickPeriodMs - SystemClock.uptimeMillis()).coerceAtLeast(0L))
            }
        }
    }

    fun startMetronome() {
        if (localStorage.soundOn) {
            soundScope.launch {
                // The first click plays at once, whatever the state, and the wait after it is 10
                // ms shorter than later waits.
                audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 10.0f)
                delay(metronomeTime-10L)
                while (stopWatchState == StopWatchCycle.IS_RUNNING) {
                    audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 10.0f)
                    delay(metronomeTime)
                }
            }
        }
    }

    fun startVibration() {
        stopwatchScope.launch {
            // Unlike metronomeTime, this interval is read again on each call.
            val beatIntervalMs = 1000 / localStorage.beatsPerSecond
            if (!localStorage.vibrationOn) return@launch
            // Each beat waits before it ticks, so the first vibration comes one interval after the
            // call. vibrationService.cancel runs once the state leaves IS_RUNNING.
            while (stopWatchState == StopWatchCycle.IS_RUNNING) {
                delay(beatIntervalMs.toLong())
                vibrationService.tick()
            }
            vibrationService.cancel()
        }
    }
}
