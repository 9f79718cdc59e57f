/*
 * Runs the main timing screen: each stopwatch press moves a three-phase cycle (start, running,
 * stopped) that is held in view state and copied onto a StopWatch widget. A start press records
 * wall-clock and uptime timestamps. When no session exists, it also creates one in a coroutine
 * kept as pendingAddSession. A stop press measures the duration and may dither it; durations of 2
 * to 4 s are saved after joining that job, and then the attempt limit is checked. A press while
 * stopped closes whichever result screen is flagged, and other events close cards, persist choices
 * and gate the tick through the screen-active flag.
 */
package ru.velterel.timemvp.features.main.ui

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import java.text.DecimalFormat
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.velterel.timemvp.core.BaseViewModel
import ru.velterel.timemvp.core.data.LocalStorageService
import ru.velterel.timemvp.core.services.VibrationService
import ru.velterel.timemvp.core.telemetry.AnalyticsReporter
import ru.velterel.timemvp.core.utils.Accuracy
import ru.velterel.timemvp.core.utils.CheerUpTrigger
import ru.velterel.timemvp.core.utils.StopWatchCycle
import ru.velterel.timemvp.core.utils.TouchRateEstimator
import ru.velterel.timemvp.core.utils.formatTime
import ru.velterel.timemvp.core.utils.getCurrentQuest
import ru.velterel.timemvp.core.utils.resolutionFloorMs
import ru.velterel.timemvp.database.TimeDatabase
import ru.velterel.timemvp.features.leaderboard.domain.usecase.LeaderboardSyncManager
import ru.velterel.timemvp.features.main.domain.usecase.SerenityBalanceUseCase
import ru.velterel.timemvp.features.main.ui.MainContract.Event
import ru.velterel.timemvp.features.stats.domain.usecase.YourAnrUseCase
import ru.velterel.timemvp.ui_lib.stop_watch.StopWatch
import ru.velterel.timemvp.use_case.AddAttemptUseCase
import ru.velterel.timemvp.use_case.AddSessionUseCase
import ru.velterel.timemvp.use_case.GetCurrentSessionIdUseCase
import ru.velterel.timemvp.use_case.GetSessionComparisonUseCase
import ru.velterel.timemvp.use_case.SaveScmAfterAttemptUseCase
import ru.velterel.timemvp.use_case.UpdateSessionUseCase

/**
 * Receives every collaborator through the constructor: session, attempt and balance use cases,
 * local storage for quest, accuracy and preference values, and the database for the totals shown
 * after a game. It also receives vibration, leaderboard sync and analytics; all persistence work
 * is launched in viewModelScope.
 */
class MainViewModel(
    private val addSession: AddSessionUseCase,
    private val getCurrentSessionId: GetCurrentSessionIdUseCase,
    private val addAttempt: AddAttemptUseCase,
    private val updateSession: UpdateSessionUseCase,
    private val localStorage: LocalStorageService,
    private val vibrationService: VibrationService,
    private val yourAnrUseCase: YourAnrUseCase,
    private val saveScmAfterAttempt: SaveScmAfterAttemptUseCase,
    private val serenityBalanceUseCase: SerenityBalanceUseCase,
    private val getSessionComparison: GetSessionComparisonUseCase,
    private val timeDatabase: TimeDatabase,
    private val leaderboardSync: LeaderboardSyncManager,
    private val analytics: AnalyticsReporter
) : BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>() {

    /**
     * Dither memory: the index of the last cell an attempt fell into, relative to the aim, or null
     * when no earlier value may be reused. It is cleared on a new session and whenever dithering
     * is off, so the next dithered stop always draws a fresh value.
     */
    private var lastDitherCellIndex: Int? = null
    /**
     * Duration returned by the last fresh dither; it is repeated when the next stop lands in the
     * same cell.
     */
    private var lastDitherValueMs: Long = 0L

    /**
     * Aim in milliseconds, read from local storage once when the view model is built; both the
     * dither cell index and the AFTER_GAME hit count measure against it.
     */
    private var currentAimTime = localStorage.getAimTime()

    /**
     * Set and cleared only by the screen-visibility events.
     */
    private var mainScreenActive: Boolean = false

    /**
     * Coroutine that creates a new session; the stop path joins it so the attempt is saved only
     * after that work finishes, then sets it to null.
     */
    private var pendingAddSession: Job? = null

    /**
     * Cheer-up triggers already shown; emptied whenever a start press opens a new session.
     */
    private val shownCheerUps = mutableSetOf<CheerUpTrigger>()

    /**
     * Uptime of the start press; zero means no monotonic start was recorded, which makes the stop
     * path fall back to wall-clock times.
     */
    private var attemptStartUptime: Long = 0L

    /**
     * Text shown on the stopwatch; it and the three fields below are lateinit, so any event that
     * touches them before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var _stopwatchTime: MutableState<String>

    private lateinit var stopWatch: StopWatch
    private lateinit var timePlaceholder: () -> String
    private lateinit var decimalFormat: DecimalFormat

    /**
     * Dispatches each UI event through an exhaustive when over Event, so a new event type needs a
     * branch here; stopwatch presses branch again on the stopWatchState read from viewState.
     */
    override fun handleEvents(event: Event) {
        when (event) {
            is Event.StopWatchButton.Press -> {
                // Both clocks come from the touch event itself, so timing uses the moment of
                // touch, not the moment this handler runs.
                val touchWallMs = event.touchWallMs
                val touchUptimeMs = event.touchUptimeMs
                val currentState = viewState.value.stopWatchState
                when (currentState) {
                    StopWatchCycle.ON_START -> {
                        val startTime = touchWallMs
                        // Kept in a field rather than state; the running branch reads it back to
                        // compute the duration.
                        attemptStartUptime = touchUptimeMs
                        _stopwatchTime.value = timePlaceholder()
                        // Текущая сессия начата на другом квесте, чем выбран сейчас.
                        val sess = viewState.value.currentSession
                        // Compares the open session's quest with the currently selected level and
                        // task; with no session the result is false, and the flag is stored as
                        // sessionDetached.
                        val questMismatch = sess != null &&
                            (sess.questLevelId != localStorage.currentLevelId ||
                             sess.questTaskId != localStorage.currentTaskId)
                        // startTime keeps the wall-clock start, which later becomes the attempt's
                        // stored start and the base of endTime.
                        setState {
                            copy(
                                stopWatchState = StopWatchCycle.IS_RUNNING,
                                startTime = startTime,
                                sessionDetached = questMismatch
                            )
                        }
                        // The widget is started from the same touch uptime stored in
                        // attemptStartUptime, and its metronome and vibration are then switched
                        // on.
                        stopWatch.setState(StopWatchCycle.IS_RUNNING)
                        stopWatch.start(touchUptimeMs)
                        stopWatch.startMetronome()
                        stopWatch.startVibration()

                        // The copy above does not touch currentSession, so this still sees the
                        // session that existed at the press.
                        if (viewState.value.currentSession == null) {
                            // Новая сессия: сбрасываем показанные подбадривания и состояние дизеринга.
                            shownCheerUps.clear()
                            lastDitherCellIndex = null
                            // Level and task are read inside the coroutine, so they are the values
                            // current when it runs, and its Job is kept so a quick stop press can
                            // wait for it.
                            pendingAddSession = viewModelScope.launch {
                                val startLevelId = localStorage.currentLevelId
                                val startTaskId = localStorage.currentTaskId
                                addSession.invoke(startTime, startLevelId, startTaskId)
                                analytics.logEvent(
                                    "session_start",
                                    mapOf("level" to startLevelId, "task" to startTaskId)
                                )
                                // The session is fetched back with getCurrentSessionId after
                                // addSession returns; only then does state receive it and
                                // startTickIfEligible run.
                                val currentSession = getCurrentSessionId.invoke()
                                setState { copy(currentSession = currentSession) }
                                startTickIfEligible()
                            }
                        }
                    }

                    StopWatchCycle.IS_RUNNING -> {
                        // Start values are captured before any suspension, so the save launched
                        // below uses this attempt's start even if state changes meanwhile.
                        val capturedStartTime = viewState.value.startTime
                        val capturedStartUptime = attemptStartUptime
                        // Длительность по монотонным часам, если есть; иначе по настенным.
                        val rawDuration = if (capturedStartUptime > 0L) {
                            touchUptimeMs - capturedStartUptime
                        } else {
                            touchWallMs - capturedStartTime
                        }
                        val attemptDuration: Long

                        // Дизеринг только при точности MILLISECONDS; иначе берётся сырая длительность.
                        val cellMs = TouchRateEstimator.cellForDither(localStorage.touchCellMs)
                        val ditherHalfMs =
                            if (localStorage.accuracy == Accuracy.MILLISECONDS)
                                TouchRateEstimator.ditherHalfMs(localStorage.touchCellMs)
                            else 0.0
                        if (ditherHalfMs <= 0.0) {
                            attemptDuration = rawDuration
                            lastDitherCellIndex = null
                        } else {
                            // Повторное попадание в ту же ячейку повторяет прошлое значение,
                            // кроме промаха ровно на 1 мс вне допуска — тогда дизерим заново.
                            val aimMs = currentAimTime.toLong()
                            // Rounds the offset from the aim to the nearest whole cell, with ties
                            // going to even. Example: aim 3000, raw 3012 and cell 8.0 give 12 /
                            // 8.0 = 1.5, which rounds to 2; raw 2996 gives -0.5, which rounds to
                            // index 0.
                            val cellIndex = Math.rint((rawDuration - aimMs) / cellMs).toInt()
                            val tolMs = effectiveToleranceMs
                            // A first dithered stop or a different cell always draws a new value
                            // and remembers both the cell and the value.
                            if (lastDitherCellIndex == null || cellIndex != lastDitherCellIndex) {
                                attemptDuration = freshDither(ditherHalfMs, rawDuration)
                                lastDitherCellIndex = cellIndex
                                lastDitherValueMs = attemptDuration
                            } else if (abs(lastDitherValueMs - aimMs) == 1L && abs(lastDitherValueMs - aimMs) > tolMs) {
                                attemptDuration = freshDither(ditherHalfMs, rawDuration)
                                lastDitherCellIndex = cellIndex
                                lastDitherValueMs = attemptDuration
                            } else {
                                // Same cell and no 1 ms miss: the remembered duration is reused,
                                // so presses in one cell report the same time.
                                attemptDuration = lastDitherValueMs
                            }
                        }
                        // After each stop, the estimator's current cell, if it has one, is written
                        // to storage, so the next stop's cellForDither and ditherHalfMs read the
                        // updated width.
                        if (TouchRateEstimator.hasEstimate()) {
                            localStorage.putTouchCellMs(TouchRateEstimator.currentCellMs().toFloat())
                        }
                        // endTime is the wall-clock start plus the possibly dithered duration, so
                        // the stored end matches the reported time. Example: start 1700000 and
                        // duration 3004 give 1703004.
                        val endTime = capturedStartTime + attemptDuration
                        // Only durations from 2000 to 4000 ms inclusive are saved. Below 2000 a
                        // tone plays; above 4000 neither branch runs. In both cases the state
                        // stays IS_RUNNING and the next press measures again from the same start.
                        if (attemptDuration < 2000L) {
                            // Слишком короткое нажатие: только звуковой сигнал, попытка не засчитывается.
                            runCatching {
                                // runCatching absorbs any failure to create or play the tone; the
                                // generator is released in a coroutine after the tone's length,
                                // and finally releases it even if the delay is cancelled.
                                val tone = ToneGenerator(
                                    AudioManager.STREAM_MUSIC,
                                    100
                                )
                                tone.startTone(26, 200)
                                viewModelScope.launch {
                                    try { delay(200) } finally { tone.release() }
                                }
                            }
                        } else if (attemptDuration <= 4000L) {
                            // Widget and state both move to ON_STOP, and the text is formatted
                            // with the stored accuracy, so it shows the dithered value.
                            stopWatch.setState(StopWatchCycle.ON_STOP)
                            val formattedTime = formatTime(attemptDuration, localStorage.accuracy)
                            _stopwatchTime.value = formattedTime

                            vibrationService.heavy()

                            setState {
                                copy(
                                    stopWatchState = StopWatchCycle.ON_STOP,
                                    startTime = 0,
                                    endTime = endTime,
                                    hasVibrated = true
                                )
                            }

                            // Saving runs in a coroutine after the result is already on screen.
                            viewModelScope.launch {
                                // Дождаться корутины создания сессии.
                                pendingAddSession?.join()
                                pendingAddSession = null

                                // The session id comes from state, else from the use case; if
                                // neither has one, the attempt is not saved and nothing below
                                // runs.
                                val sessionId = viewState.value.currentSession?.id
                                    ?: getCurrentSessionId.invoke()?.id
                                    ?: return@launch
                                // Balance is read before the attempt and again after the SCM save,
                                // so the difference is this attempt's gain. Example: 10.0 before
                                // and 12.5 after give 2.5, while a difference of 0 or less becomes
                                // null.
                                val scmBefore = serenityBalanceUseCase.invoke().first
                                // The effective tolerance is stored with the attempt; the
                                // AFTER_GAME count later uses each attempt's own toleranceMs.
                                addAttempt.invoke(
                                    sessionId,
                                    capturedStartTime,
                                    endTime,
                                    null,
                                    toleranceMs = effectiveToleranceMs,
                                )
                                leaderboardSync.notifyNewAttempt()
                                saveScmAfterAttempt.invoke()
                                // Прирост баланса за попытку; неположительный не показываем.
                                val scmDelta = serenityBalanceUseCase.invoke().first - scmBefore
                                val prevAttemptScm = if (scmDelta > 0.0) scmDelta else null
                                // Metrics are reloaded before the attempt is appended, and the
                                // list entry carries yourAnrUseCase's value taken after the save,
                                // formatted with decimalFormat.
                                loadMetrics()
                                addAttemptToList(attemptDuration, null, decimalFormat.format(yourAnrUseCase.invoke()), capturedStartTime, endTime, prevAttemptScm)
                                // The limit check and session update run only when state holds a
                                // session; both use a copy carrying the new endTime.
                                viewState.value.currentSession?.let { currentState ->
                                    val currentSession = currentState.copy(endTime = endTime)
                                    // N ≤ 0 — лимит попыток по умолчанию.
                                    val effectiveLimit = effectiveN.takeIf { it > 0 } ?: 99
                                    // Example: effectiveN 0 gives a limit of 99, while effectiveN
                                    // 5 gives 5; attempts.size is read after addAttemptToList has
                                    // run.
                                    val reachedLimit =
                                        viewState.value.attempts.size >= effectiveLimit

                                    // Закрываем сессию по лимиту, только если не открыт экран результата.
                                    val currentUiState = viewState.value
                                    val resultScreenOpen = currentUiState.awaitingHurray ||
                                        currentUiState.awaitingFailResult ||
                                        currentUiState.awaitingSessionResult ||
                                        currentUiState.awaitingContractionResult
                                    // On reaching the limit with no result screen open, the
                                    // session result is flagged and comparison stats load in their
                                    // own coroutine, and state keeps its old currentSession.
                                    // Otherwise state takes the updated copy, and in both cases
                                    // updateSession writes it.
                                    if (reachedLimit && !resultScreenOpen) {
                                        val wins = currentUiState.attempts.count { it.isWin }
                                        setState { copy(awaitingSessionResult = true) }
                                        val sid = currentSession.id
                                        viewModelScope.launch {
                                            val stats = getSessionComparison.invoke(sid)
                                            setState { copy(sessionComparisonStats = stats) }
                                        }
                                    } else {
                                        setState { copy(currentSession = currentSession) }
                                    }
                                    updateSession.invoke(currentSession)
                                }
                            }
                        }
                    }

                    // A press while stopped handles one result screen, checked in order:
                    // contraction, session result, fail, hurray. Each of these calls flushTick,
                    // clears attempts, duration and endTime, and returns to ON_START.
                    StopWatchCycle.ON_STOP -> {
                        if (viewState.value.awaitingContractionResult) {
                            flushTick()
                            val cheerEnabled = localStorage.cheerUpsEnabled
                            val pending = viewState.value.pendingCheerUpTrigger
                            _stopwatchTime.value = timePlaceholder()
                            setState {
                                // With cheer-ups on and an AFTER_GAME trigger pending, the trigger
                                // is consumed and the countdown zeroed. Otherwise the trigger
                                // stays pending, the countdown becomes 3 and sessionLawLoosened is
                                // turned on.
                                if (cheerEnabled && pending == CheerUpTrigger.AFTER_GAME) {
                                    copy(
                                        stopWatchState = StopWatchCycle.ON_START,
                                        awaitingContractionResult = false,
                                        pendingCheerUpTrigger = CheerUpTrigger.NONE,
                                        pendingCheerUpInNGapNote = false,
                                        cheerUpCountdown = 0,
                                        cheerUpRequestedInSession = false,
                                        attempts = emptyList(),
                                        duration = formatPureTime(0),
                                        endTime = 0
                                    )
                                } else {
                                    copy(
                                        stopWatchState = StopWatchCycle.ON_START,
                                        awaitingContractionResult = false,
                                        cheerUpCountdown = 3,
                                        sessionLawLoosened = true,
                                        cheerUpRequestedInSession = false,
                                        attempts = emptyList(),
                                        duration = formatPureTime(0),
                                        endTime = 0
                                    )
                                }
                            }
                            stopWatch.setState(StopWatchCycle.ON_START)
                        } else if (viewState.value.awaitingSessionResult) {
                            flushTick()
                            // Captured for the comparison load below; this reset leaves
                            // currentSession in state and sets
                            // contractionRequestedInCurrentSession.
                            val sid = viewState.value.currentSession?.id
                            _stopwatchTime.value = timePlaceholder()
                            setState {
                                copy(
                                    stopWatchState = StopWatchCycle.ON_START,
                                    awaitingSessionResult = false,
                                    pendingCheerUpTrigger = CheerUpTrigger.NONE,
                                    pendingCheerUpInNGapNote = false,
                                    cheerUpCountdown = 0,
                                    cheerUpRequestedInSession = false,
                                    contractionRequestedInCurrentSession = true,
                                    attempts = emptyList(),
                                    duration = formatPureTime(0),
                                    endTime = 0
                                )
                            }
                            stopWatch.setState(StopWatchCycle.ON_START)
                            // Сравнение сессий ещё не загружено — подгружаем.
                            val awaitingComparison =
                                viewState.value.sessionComparisonStats == null && sid != null
                            if (awaitingComparison) {
                                viewModelScope.launch {
                                    // sid is non-null here because awaitingComparison requires it.
                                    val stats = getSessionComparison.invoke(sid!!)
                                    setState { copy(sessionComparisonStats = stats) }
                                }
                            }
                        } else if (viewState.value.awaitingFailResult) {
                            flushTick()
                            // The cheer-up setting decides both whether pendingCheerUp is raised
                            // and whether playSorryIfAvailable is called.
                            val consumeFail = localStorage.cheerUpsEnabled
                            _stopwatchTime.value = timePlaceholder()
                            setState {
                                copy(
                                    stopWatchState = StopWatchCycle.ON_START,
                                    awaitingFailResult = false,
                                    pendingCheerUp = consumeFail,
                                    attempts = emptyList(),
                                    duration = formatPureTime(0),
                                    endTime = 0,
                                )
                            }
                            stopWatch.setState(StopWatchCycle.ON_START)
                            if (consumeFail) playSorryIfAvailable()
                        } else if (viewState.value.awaitingHurray) {
                            flushTick()
                            _stopwatchTime.value = timePlaceholder()
                            setState {
                                copy(
                                    stopWatchState = StopWatchCycle.ON_START,
                                    awaitingHurray = false,
                                    attempts = emptyList(),
                                    duration = formatPureTime(0),
                                    endTime = 0
                                )
                            }
                            stopWatch.setState(StopWatchCycle.ON_START)
                        } else {
                            // No result screen flagged: attempts and endTime are cleared, but
                            // stopWatchState is left unchanged and the widget is set to that same
                            // state.
                            _stopwatchTime.value = timePlaceholder()
                            setState {
                                copy(
                                    attempts = emptyList(),
                                    endTime = 0
                                )
                            }
                            stopWatch.setState(viewState.value.stopWatchState)
                        }
                    }
                }
            }

            is Event.GreetingView.Close -> {
                // The pending trigger and gap-note flag are read before any state change, since
                // both are cleared below.
                val endingPilot = viewState.value.pendingCheerUpTrigger
                val gapNote = viewState.value.pendingCheerUpInNGapNote
                val showCheerMeow = localStorage.cheerUpsEnabled && endingPilot != CheerUpTrigger.NONE
                val closedQuest = viewState.value.questCompletionStats
                // Квест завершён — переходим к следующему и сбрасываем адаптивные параметры.
                if (closedQuest != null && closedQuest.arrivalLevelId != 0) {
                    val nq = getCurrentQuest(closedQuest.arrivalLevelId, closedQuest.arrivalTaskId)
                    localStorage.putCurrentTaskId(nq.taskId)
                    localStorage.putCurrentLevelId(nq.levelId)
                    localStorage.putAccuracy(nq.accuracy)
                    resetQuestAdaptiveParams(nq)
                }
                // Read after the quest switch, so state shows the new quest's accuracy.
                val effectiveAccuracy = localStorage.accuracy
                // The bubble is set at once from the trigger and the closed quest; for AFTER_GAME
                // it is then replaced by a version with totals computed in a coroutine.
                if (endingPilot != CheerUpTrigger.NONE && showCheerMeow) {
                    val pilotBubble = composeBubbleText(endingPilot, closedQuest, inNGapNote = gapNote)
                    setState {
                        copy(
                            accuracy = effectiveAccuracy,
                            bubbleText = pilotBubble,
                            questCompletionStats = null,
                            pendingCheerUpTrigger = CheerUpTrigger.NONE,
                            pendingCheerUpInNGapNote = false,
                        )
                    }
                    if (endingPilot == CheerUpTrigger.AFTER_GAME) {
                        viewModelScope.launch {
                            // Дополняем текст общей статистикой попыток и чистого времени.
                            val allAttempts = timeDatabase.tryDao().getAllAttempts()
                            val attemptsCount = allAttempts.size
                            // An attempt counts when its length is within the larger of its stored
                            // tolerance and its accuracy's resolution floor, measured against the
                            // current aim. Example: aim 3000, attempt 3007, tolerance 5 and floor
                            // 10 give 7 ≤ 10, so it counts.
                            val trueThreesCount = allAttempts.count {
                                abs(it.endTime - it.startTime - currentAimTime) <=
                                    maxOf(it.toleranceMs, resolutionFloorMs(it.accuracy))
                            }
                            val totalPureMs = timeDatabase.sessionDao().getAllSessions().sumOf { it.activeTimeMs }
                            // Milliseconds become whole minutes by integer division before
                            // formatting; for example, 150000 ms gives 2.
                            val totalTimeStr = formatPureTime((totalPureMs / 60000L).toInt())
                            val enriched = composeBubbleText(
                                CheerUpTrigger.AFTER_GAME,
                                closedQuest,
                                attemptsCount,
                                trueThreesCount,
                                totalTimeStr,
                                gapNote
                            )
                            setState { copy(bubbleText = enriched) }
                        }
                    }
                } else {
                    // With no cheer-up to show, the bubble is cleared along with the quest stats
                    // and the pending trigger.
                    setState {
                        copy(
                            accuracy = effectiveAccuracy,
                            bubbleText = null,
                            questCompletionStats = null,
                            pendingCheerUpTrigger = CheerUpTrigger.NONE,
                            pendingCheerUpInNGapNote = false
                        )
                    }
                }
            }

            is Event.FailCard.Close -> {
                // The bubble is composed from the pending trigger whatever the cheer-up setting;
                // the setting only decides pendingCheerUp.
                val endingPilot = viewState.value.pendingCheerUpTrigger
                val consume = localStorage.cheerUpsEnabled
                val faceBubble = composeBubbleText(endingPilot)
                setState {
                    copy(
                        bubbleText = faceBubble,
                        pendingCheerUpTrigger = CheerUpTrigger.NONE,
                        pendingCheerUpInNGapNote = false,
                        pendingCheerUp = consume
                    )
                }
            }

            is Event.SelectHand -> {
                localStorage.putSelectedHand(event.hand) // Save the selected hand
                setState { copy(selectedHand = event.hand) } // Update state with the selected hand
            }

            is Event.SelectPeriod -> {
                // The filter is persisted, placed in state, and then passed directly to the
                // metrics reload.
                localStorage.putPeriodFilter(event.filter)
                setState { copy(periodFilter = event.filter) }
                loadMetrics(event.filter)
            }
            is Event.OnScreenActive -> {
                mainScreenActive = true
                // nFieldFlashSignal is a counter, so each activation produces a new value even
                // when nothing else in state changes.
                setState { copy(nFieldFlashSignal = nFieldFlashSignal + 1) }
                startTickIfEligible()
            }
            is Event.OnScreenInactive -> {
                // flushTick runs while mainScreenActive is still true; the flag is cleared only
                // afterward.
                flushTick()
                mainScreenActive = false
            }
            is Event.DismissCheerUp -> {
                setState { copy(pendingCheerUp = false) }
            }
            is Event.DismissWelcome -> {
                // The welcome is marked in storage before the pending flag is cleared in state.
                localStorage.markWelcomeShown()
                setState { copy(pendingWelcome = false) }
            }
        }
    }

}
