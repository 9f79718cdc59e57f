package online.milalia.features.main.ui

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.text.DecimalFormat
import javax.inject.Inject
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import online.milalia.core.BaseViewModel
import online.milalia.core.data.LocalStorageService
import online.milalia.core.services.VibrationService
import online.milalia.core.telemetry.AnalyticsReporter
import online.milalia.core.utils.Accuracy
import online.milalia.core.utils.CheerUpTrigger
import online.milalia.core.utils.StopWatchCycle
import online.milalia.core.utils.TouchRateEstimator
import online.milalia.core.utils.formatTime
import online.milalia.core.utils.getCurrentAimingTime
import online.milalia.core.utils.getCurrentQuest
import online.milalia.core.utils.perDaySessionNumbers
import online.milalia.core.utils.resolutionFloorMs
import online.milalia.database.TimeDatabase
import online.milalia.features.leaderboard.domain.usecase.LeaderboardSyncManager
import online.milalia.features.main.domain.usecase.SerenityBalanceUseCase
import online.milalia.features.stats.domain.usecase.YourAnrUseCase
import online.milalia.ui_lib.stop_watch.StopWatch
import online.milalia.use_case.AddAttemptUseCase
import online.milalia.use_case.AddSessionUseCase
import online.milalia.use_case.GetCurrentSessionIdUseCase
import online.milalia.use_case.GetSessionComparisonUseCase
import online.milalia.use_case.SaveScmAfterAttemptUseCase
import online.milalia.use_case.UpdateSessionUseCase

@HiltViewModel
class MainViewModel @Inject constructor(
    private val analytics: AnalyticsReporter,
    private val addAttempt: AddAttemptUseCase,
    private val addSession: AddSessionUseCase,
    private val getCurrentSessionId: GetCurrentSessionIdUseCase,
    private val updateSession: UpdateSessionUseCase,
    private val yourAnrUseCase: YourAnrUseCase,
    private val getSessionComparison: GetSessionComparisonUseCase,
    private val localStorage: LocalStorageService,
    private val saveScmAfterAttempt: SaveScmAfterAttemptUseCase,
    private val serenityBalanceUseCase: SerenityBalanceUseCase,
    private val vibrationService: VibrationService,
    private val timeDatabase: TimeDatabase,
    private val leaderboardSync: LeaderboardSyncManager,
) : BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>() {

    companion object {
        private const val MAX_ATTEMPTS_FALLBACK = 99
    }

    private val _stopwatchTime: MutableState<String> = mutableStateOf("")
    private lateinit var stopWatch: StopWatch

    private var currentAimTime = getCurrentAimingTime().toInt()
    private val shownCheerUps = mutableSetOf<CheerUpTrigger>()
    private var attemptStartUptime = 0L

    private val timePlaceholder: () -> String = {
        val minutes = currentAimTime / 60000
        val seconds = currentAimTime / 1000 % 60
        val hundredths = currentAimTime / 10 % 100
        "${format2d(minutes)}:${format2d(seconds)}.${format2d(hundredths)}"
    }

    private val decimalFormat = DecimalFormat("0.000")

    private var pendingAddSession: Job? = null

    private var mainScreenActive = false


    private var lastDitherCellIndex: Int? = null
    private var lastDitherValueMs: Long = 0L

    override fun handleEvents(event: MainContract.Event) {
        when (event) {
            is MainContract.Event.StopWatchButton.Press -> {
                val touchWallMs = event.touchWallMs
                val touchUptimeMs = event.touchUptimeMs
                when (viewState.value.stopWatchState) {
                    StopWatchCycle.IS_RUNNING -> {
                        val capturedStartTime = viewState.value.startTime
                        // Тайминг замера по uptime; wall — только когда
                        // uptime-якорь не задан.
                        val capturedStartUptime = attemptStartUptime
                        // Duration comes from the uptime anchor set on the ON_START press; the
                        // wall-clock difference is used only when that anchor is still 0, so
                        // changes to the system clock during an attempt do not shift the measured
                        // time.
                        val rawDuration = if (capturedStartUptime > 0L) {
                            touchUptimeMs - capturedStartUptime
                        } else {
                            touchWallMs - capturedStartTime
                        }
                        // Дизеринг — только при миллисекундной точности. Номер
                        // ячейки считаем по сетке частоты касаний: та же ячейка,
                        // что в прошлый раз, даёт ЭХО — прошлый результат до
                        // миллисекунды; новая ячейка (и первая точка) дизерится
                        // заново.
                        val cellMs = TouchRateEstimator.cellForDither(localStorage.touchCellMs)
                        // A half-width of 0.0 for any other accuracy routes the press through the
                        // undithered branch below.
                        val ditherHalfMs = if (localStorage.accuracy == Accuracy.MILLISECONDS) {
                            TouchRateEstimator.ditherHalfMs(localStorage.touchCellMs)
                        } else {
                            0.0
                        }
                        val duration = if (ditherHalfMs <= 0.0) {
                            // Without dithering the echo chain is broken, so switching back to
                            // milliseconds later starts with a fresh draw instead of echoing a
                            // stale value.
                            lastDitherCellIndex = null
                            rawDuration
                        } else {
                            val aimMs = currentAimTime.toLong()
                            // Cell index is the offset from the aim rounded half-to-even to whole
                            // cells. Example: aim 3000, raw 3012, cell 8 gives 12/8 = 1.5, which
                            // rounds to cell 2; raw 3003 gives 0.375, which rounds to cell 0.
                            val rateCellIndex = Math.rint((rawDuration - aimMs) / cellMs).toInt()
                            val tolMs = getEffectiveToleranceMs()
                            // A null index means there is no previous point, so the first press
                            // after a reset, or after a non-dithered press, always gets a fresh
                            // dither.
                            val duration = if (lastDitherCellIndex == null || rateCellIndex != lastDitherCellIndex) {
                                handleEventsFreshDither(ditherHalfMs, rawDuration)
                            } else {
                                val echo = lastDitherValueMs
                                // Эхо ровно в 1 мс от цели и вне допуска —
                                // дизерим заново.
                                val d = Math.abs(echo - aimMs)
                                // The echo is redrawn only when it sits exactly 1 ms from the aim
                                // and that distance is still outside the tolerance, so repeated
                                // touches in one cell never stick one millisecond short of a hit.
                                if (d == 1L && d > tolMs) {
                                    handleEventsFreshDither(ditherHalfMs, rawDuration)
                                } else {
                                    echo
                                }
                            }
                            // The index and value are stored for every dithered press, including
                            // fresh ones, so the next press in the same cell echoes this exact
                            // result.
                            lastDitherCellIndex = rateCellIndex
                            lastDitherValueMs = duration
                            duration
                        }
                        // The cell width estimate is persisted only once the estimator has one, so
                        // the stored value is never overwritten before an estimate exists.
                        if (TouchRateEstimator.hasEstimate()) {
                            localStorage.putTouchCellMs(TouchRateEstimator.currentCellMs().toFloat())
                        }
                        // endTime — wall-время: старт по wall плюс длительность замера.
                        val endTimeStamp = capturedStartTime + duration
                        when {
                            // Only presses between 2000 and 4000 ms, inclusive on both ends, stop
                            // the watch and get recorded. Shorter presses play a tone and keep it
                            // running; longer ones do nothing and also leave it running.
                            duration < 2000L -> {
                                // too quick — error tone
                                runCatching { val toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, 100); toneGen.startTone(ToneGenerator.TONE_PROP_NACK, 200) }
                            }

                            duration > 4000L -> {
                                // over 4s — ignored
                            }

                            else -> {
                                // 2000..4000ms attempt
                                stopWatch.setState(StopWatchCycle.ON_STOP)
                                val formattedResult = formatTime(duration, localStorage.accuracy)
                                _stopwatchTime.value = formattedResult
                                vibrationService.heavy()

                                setState {
                                    copy(endTime = endTimeStamp)
                                }
                                viewModelScope.launch {
                                    // Waits for a session insert started on the same run's
                                    // ON_START, so the attempt is never written before its session
                                    // exists. If no session id is found even then, the attempt is
                                    // dropped.
                                    pendingAddSession?.join()
                                    pendingAddSession = null
                                    val sessionId = viewState.value.currentSession?.id
                                        ?: getCurrentSessionId()?.id
                                        ?: return@launch

                                    // Прирост баланса вокруг этой попытки; дальше
                                    // передаём его только когда он положительный.
                                    val balanceBefore = serenityBalanceUseCase().first.toDouble()
                                    addAttempt(
                                        sessionId,
                                        capturedStartTime,
                                        endTimeStamp,
                                        null,
                                        toleranceMs = getEffectiveToleranceMs(),
                                    )
                                    leaderboardSync.notifyNewAttempt()
                                    saveScmAfterAttempt()
                                    val balanceAfter = serenityBalanceUseCase().first.toDouble()
                                    val prevAttemptScm =
                                        (balanceAfter - balanceBefore).takeIf { it > 0 }

                                    loadMetrics()

                                    val realANR = decimalFormat.format(yourAnrUseCase().toDouble())
                                    addAttemptToList(duration, null, anrDisplay = realANR, startTimeMs = capturedStartTime, endTimeMs = endTimeStamp, scmEarned = prevAttemptScm)

                                    // Close session if max attempts reached
                                    val sess = viewState.value.currentSession?.copy(endTime = endTimeStamp)
                                    if (sess != null) {
                                        // A non-positive configured count falls back to
                                        // MAX_ATTEMPTS_FALLBACK.
                                        val maxAttempts = getEffectiveN().takeIf { it > 0 } ?: MAX_ATTEMPTS_FALLBACK
                                        // The session is closed only if no other result card is
                                        // pending. Otherwise it stays open with the updated end
                                        // time, even past the limit.
                                        if (viewState.value.attempts.size >= maxAttempts && !viewState.value.awaitingHurray && !viewState.value.awaitingFailResult && !viewState.value.awaitingSessionResult && !viewState.value.awaitingContractionResult) {
                                            val sessAttempts = viewState.value.attempts.size
                                            val sessThrees = viewState.value.attempts.count { it.isWin }
                                            setState {
                                                copy(
                                                    awaitingSessionResult = true,
                                                )
                                            }

                                            // Load comparison stats for the closed session
                                            val compSessId = sess.id
                                            // The comparison loads in its own coroutine so this
                                            // flow does not wait for it. The ON_STOP
                                            // session-result branch loads it again only if it is
                                            // still null.
                                            viewModelScope.launch {
                                                val stats = getSessionComparison(compSessId)
                                                setState { copy(sessionComparisonStats = stats) }
                                            }
                                        } else {
                                            // On close, currentSession is not updated here. The
                                            // closed copy with its end time is still persisted by
                                            // updateSession below.
                                            setState {
                                                copy(
                                                    currentSession = sess,
                                                )
                                            }
                                        }
                                        updateSession(sess)
                                    }
                                }
                            }
                        }
                    }

                    StopWatchCycle.ON_STOP -> {
                        when {
                            // The order of these checks sets priority when several awaiting flags
                            // are set. Contraction is handled first, and hurray last.
                            viewState.value.awaitingContractionResult -> {
                                // Contraction result visible — user presses → reset stopwatch.
                                // For DURING_ATTEMPT show the bubble, if cheer-ups are on.
                                flushTick()
                                val cheerEnabled = localStorage.cheerUpsEnabled
                                val trigger = viewState.value.pendingCheerUpTrigger
                                _stopwatchTime.value = timePlaceholder()
                                // The bubble shows after a contraction only for a DURING_ATTEMPT
                                // trigger and only when cheer-ups are enabled.
                                setState { resetAllResults(showBubble = trigger == CheerUpTrigger.DURING_ATTEMPT && cheerEnabled) }
                                stopWatch.setState(StopWatchCycle.ON_START)
                            }

                            viewState.value.awaitingSessionResult -> {
                                // Session result visible — user presses → reset stopwatch
                                flushTick()
                                val sess = viewState.value.currentSession
                                val sessionId = sess?.id
                                _stopwatchTime.value = timePlaceholder()
                                // currentSession is read before the reset so the comparison can
                                // still load for the session that just closed.
                                setState { resetAllResults() }
                                stopWatch.setState(StopWatchCycle.ON_START)
                                // Load comparison stats
                                if (viewState.value.sessionComparisonStats == null && sessionId != null) {
                                    viewModelScope.launch {
                                        val stats = getSessionComparison(sessionId)
                                        setState { copy(sessionComparisonStats = stats) }
                                    }
                                }
                            }

                            viewState.value.awaitingFailResult -> {
                                // Fail card visible — user presses → reset stopwatch
                                flushTick()
                                val cheerEnabled = localStorage.cheerUpsEnabled
                                _stopwatchTime.value = timePlaceholder()
                                setState { resetAllResults(showBubble = cheerEnabled) }
                                stopWatch.setState(StopWatchCycle.ON_START)
                                // The sorry sound needs both cheer-ups and celebration sounds to
                                // be enabled.
                                if (cheerEnabled && localStorage.celebrationSoundsEnabled) {
                                    playSorryIfAvailable()
                                }
                            }

                            viewState.value.awaitingHurray -> {
                                // Hurray card visible — user presses → reset stopwatch
                                flushTick()
                                _stopwatchTime.value = timePlaceholder()
                                setState { resetAllResults() }
                                stopWatch.setState(StopWatchCycle.ON_START)
                            }

                            else -> {
                                // Normal stop state
                                _stopwatchTime.value = timePlaceholder()
                                setState {
                                    copy(
                                        startTime = 0L,
                                        stopWatchState = StopWatchCycle.ON_START
                                    )
                                }
                                // The stopwatch is given the state just written, ON_START, so view
                                // and widget stay in step.
                                stopWatch.setState(viewState.value.stopWatchState)
                            }
                        }
                    }

                    StopWatchCycle.ON_START -> {
                        val startTime = touchWallMs
                        // Uptime-якорь для тайминга замера.
                        attemptStartUptime = touchUptimeMs
                        _stopwatchTime.value = timePlaceholder()

                        // Quest mismatch: the open session belongs to another level or task.
                        val sessForCheck = viewState.value.currentSession
                        // A mismatch with no open session is always false. The flag is only stored
                        // in state and does not block the run.
                        val questMismatch = sessForCheck != null &&
                            (sessForCheck.questLevelId != localStorage.currentLevelId ||
                                sessForCheck.questTaskId != localStorage.currentTaskId)

                        setState {
                            copy(
                                startTime = startTime,
                                stopWatchState = StopWatchCycle.IS_RUNNING,
                                questResumedMismatch = questMismatch,
                            )
                        }

                        stopWatch.setState(StopWatchCycle.IS_RUNNING)
                        // The stopwatch display starts from the same uptime as the anchor, so the
                        // shown time matches the measured duration.
                        stopWatch.start(touchUptimeMs)
                        stopWatch.startMetronome()
                        stopWatch.startVibration()

                        // Per-session state is reset only when a new session begins. This covers
                        // cheer-ups already shown and the dither chain.
                        if (viewState.value.currentSession == null) {
                            shownCheerUps.clear()
                            lastDitherCellIndex = null
                            // This job is kept so the stop handler can join it. Otherwise a quick
                            // stop could look up the session before this insert finishes.
                            pendingAddSession = viewModelScope.launch {
                                val level = localStorage.currentLevelId
                                val task = localStorage.currentTaskId
                                addSession(startTime, level, task)
                                analytics.logEvent("session_start", mapOf("level" to level, "task" to task))
                                val session = getCurrentSessionId()
                                val sessionNumber = session?.let {
                                    val all = timeDatabase.sessionDao().getAllSessions()
                                    // The session number is its position among sessions per day,
                                    // computed over all stored sessions. It is null if the insert
                                    // did not produce a current session.
                                    perDaySessionNumbers(all)[it.id]
                                }
                                setState {
                                    copy(currentSession = session, currentSessionNumber = sessionNumber)
                                }
                                // Tick from the session's very first touch.
                                startTickIfEligible()
                            }
                        }
                    }
                }
            }

            is MainContract.Event.GreetingView.Close -> {
                val trigger = viewState.value.pendingCheerUpTrigger
                val gapNote = viewState.value.pendingCheerUpInNGapNote
                val cheerEnabled = localStorage.cheerUpsEnabled
                val stats = viewState.value.questCompletionStats
                // Apply level-up routing NOW, when the arrival card is dismissed
                if (stats != null && stats.arrivalLevelId != 0) {
                    val newQuest = getCurrentQuest(stats.arrivalLevelId, stats.arrivalTaskId)
                    localStorage.putCurrentTaskId(newQuest.taskId)
                    localStorage.putCurrentLevelId(newQuest.levelId)
                    localStorage.putAccuracy(newQuest.accuracy)
                    resetQuestAdaptiveParams(newQuest)
                }
                val newAccuracy = localStorage.accuracy
                if (trigger != CheerUpTrigger.NONE && cheerEnabled) {
                    val bubbleText = composeBubbleText(trigger, stats, inNGapNote = gapNote)
                    setState {
                        copy(
                            greetingVisible = false,
                            greetingCongratResText = "",
                            greetingCongratDetailsText = "",
                            questCompletionStats = null,
                            accuracy = newAccuracy,
                            showCheerUpCard = true,
                            pendingCheerUpBubbleText = bubbleText,
                            lastResult = "",
                            startTime = 0,
                            stopWatchState = StopWatchCycle.ON_START,
                            flightProgress = null,
                        )
                    }
                    // AFTER_GAME: enrich the bubble with totals over all stored attempts
                    // and sessions — attempt count, hits within tolerance and total
                    // active time — and re-render it.
                    if (trigger == CheerUpTrigger.AFTER_GAME) {
                        viewModelScope.launch {
                            val all = timeDatabase.tryDao().getAllAttempts()
                            val attemptsValue = all.size
                            val threesValue = all.count { a ->
                                val dur = a.endTime - a.startTime
                                // A hit is measured against the current aim, not the aim at the
                                // time of the attempt. The tolerance is the larger of the stored
                                // tolerance and the floor for that attempt's accuracy.
                                abs(dur - currentAimTime) <= maxOf(
                                    a.toleranceMs,
                                    resolutionFloorMs(a.accuracy),
                                )
                            }
                            val sessions = timeDatabase.sessionDao().getAllSessions()
                            // Whole minutes are truncated. For example, 150000 ms of active time
                            // counts as 2 minutes.
                            val totalMinutes = (sessions.sumOf { it.activeTimeMs } / 60_000L).toInt()
                            val enriched = composeBubbleText(
                                CheerUpTrigger.AFTER_GAME,
                                completionStats = stats,
                                attempts = attemptsValue,
                                threes = threesValue,
                                totalTime = formatPureTime(totalMinutes),
                                inNGapNote = gapNote,
                            )
                            // The bubble is first shown with the base text, then replaced when the
                            // totals arrive.
                            setState { copy(pendingCheerUpBubbleText = enriched) }
                        }
                    }
                } else {
                    setState {
                        copy(
                            greetingVisible = false,
                            greetingCongratResText = "",
                            greetingCongratDetailsText = "",
                            questCompletionStats = null,
                            accuracy = newAccuracy,
                            showCheerUpCard = false,
                            pendingCheerUpBubbleText = "",
                            lastResult = "",
                            startTime = 0,
                            stopWatchState = StopWatchCycle.ON_START,
                            flightProgress = null,
                        )
                    }
                }
            }

            is MainContract.Event.FailCard.Close -> {
                val trigger = viewState.value.pendingCheerUpTrigger
                val cheerEnabled = localStorage.cheerUpsEnabled
                // The text is built even when cheer-ups are off, but the card is shown only when
                // they are on and a trigger is pending.
                val bubbleText = composeBubbleText(trigger)
                setState {
                    copy(
                        awaitingFailResult = false,
                        cheerUpFromFail = cheerEnabled && trigger != CheerUpTrigger.NONE,
                        showCheerUpCard = cheerEnabled && trigger != CheerUpTrigger.NONE,
                        pendingCheerUpBubbleText = bubbleText,
                        failSorryText = "",
                        failCheerUpText = "",
                        failScreenResultText = "",
                        failScreenResultVisible = false,
                        lastResult = "",
                        startTime = 0,
                        stopWatchState = StopWatchCycle.ON_START,
                    )
                }
            }

            is MainContract.Event.SelectHand -> {
                localStorage.putSelectedHand(event.hand)
                setState { copy(selectedHand = event.hand) }
            }

            is MainContract.Event.SelectPeriod -> {
                localStorage.putPeriodFilter(event.filter)
                setState { copy(selectedPeriocd = event.filter) }
                loadMetrics(className = event.filter)
            }

            is MainContract.Event.OnScreenActive -> {
                mainScreenActive = true
                // Cell laps are consolidated and shown on every activation of the screen.
                setState { copy(flightProgress = localStorage.consolidateCellLaps()) }
                startTickIfEligible()
            }

            is MainContract.Event.OnScreenInactive -> {
                // The tick is flushed while the screen still counts as active, and only then is
                // the flag cleared.
                flushTick()
                mainScreenActive = false
            }

            is MainContract.Event.DismissCheerUp -> {
                setState {
                    copy(
                        showCheerUpCard = false,
                        cheerUpFromFail = false,
                        awaitingFailResult = false,
                        failScreenResultVisible = false,
                        failScreenResultText = "",
                        pendingCheerUpTrigger = CheerUpTrigger.NONE,
                        pendingCheerUpBubbleText = "",
                        pendingCheerUpInNGapNote = false,
                        showTextBubble = false,
                        failSorryText = "",
                        failCheerUpText = "",
                    )
                }
            }

            is MainContract.Event.DismissWelcome -> {
                // User acknowledged the first-ever welcome modal — mark shown so it
                // never returns.
                localStorage.markWelcomeShown()
                setState {
                    copy(
                        showWelcomeQuest = false,
                        flushPendingWelcomeTriggers = true,
                    )
                }
            }
        }
    }

}
