/*
 * Backs the main timing screen by wrapping a StopWatch and exposing its formatted time as Compose
 * state, while screen data goes through setState on MainContract.State. On every tick the
 * stopwatch callback may cancel the running attempt: after 3 s in external-reference mode, or once
 * the serenity window limit is reached. Property initializers and init blocks run in textual
 * order, so the first init assigns stopWatch before timePlaceholder or the second init can use it.
 * On creation the ViewModel loads quest, accuracy and ANR, backfills the leaderboard, restores
 * unfinished same-day session attempts, then loads today's metrics.
 */
package ru.velterel.timemvp.features.main.ui

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import java.text.DecimalFormat
import kotlinx.coroutines.launch
import ru.velterel.timemvp.core.BaseViewModel
import ru.velterel.timemvp.core.data.LocalStorageService
import ru.velterel.timemvp.core.services.VibrationService
import ru.velterel.timemvp.core.telemetry.AnalyticsReporter
import ru.velterel.timemvp.core.utils.CheerUpTrigger
import ru.velterel.timemvp.core.utils.PeriodFilter
import ru.velterel.timemvp.core.utils.Quest
import ru.velterel.timemvp.core.utils.getCurrentQuest
import ru.velterel.timemvp.core.utils.getLocalTimeInMillis
import ru.velterel.timemvp.database.TimeDatabase
import ru.velterel.timemvp.features.leaderboard.domain.usecase.LeaderboardSyncManager
import ru.velterel.timemvp.features.main.domain.usecase.GetLogAttemptsUseCase
import ru.velterel.timemvp.features.main.domain.usecase.MainMetricsUseCase
import ru.velterel.timemvp.features.main.domain.usecase.SerenityBalanceUseCase
import ru.velterel.timemvp.features.stats.domain.usecase.YourAnrUseCase
import ru.velterel.timemvp.ui_lib.stop_watch.StopWatch
import ru.velterel.timemvp.use_case.AddAttemptUseCase
import ru.velterel.timemvp.use_case.AddSessionUseCase
import ru.velterel.timemvp.use_case.ContextUseCase
import ru.velterel.timemvp.use_case.DetectErrorPatternsUseCase
import ru.velterel.timemvp.use_case.GetCurrentSessionIdUseCase
import ru.velterel.timemvp.use_case.GetQuestSummaryUseCase
import ru.velterel.timemvp.use_case.GetSessionComparisonUseCase
import ru.velterel.timemvp.use_case.MarkSessionQuestCompleteUseCase
import ru.velterel.timemvp.use_case.SaveScmAfterAttemptUseCase
import ru.velterel.timemvp.use_case.UpdateSessionUseCase

class MainViewModel(
    private val context: ContextUseCase,
    private val localStorage: LocalStorageService,
    private val addAttempt: AddAttemptUseCase,
    private val addSession: AddSessionUseCase,
    private val getCurrentSessionId: GetCurrentSessionIdUseCase,
    private val updateSession: UpdateSessionUseCase,
    private val vibrationService: VibrationService,
    private val yourAnrUseCase: YourAnrUseCase,
    private val saveScmAfterAttempt: SaveScmAfterAttemptUseCase,
    private val mainMetricsUseCase: MainMetricsUseCase,
    private val serenityBalanceUseCase: SerenityBalanceUseCase,
    private val getLogAttempts: GetLogAttemptsUseCase,
    private val markSessionQuestComplete: MarkSessionQuestCompleteUseCase,
    private val detectErrorPatterns: DetectErrorPatternsUseCase,
    private val getQuestSummary: GetQuestSummaryUseCase,
    val getSessionComparison: GetSessionComparisonUseCase,
    private val timeDatabase: TimeDatabase,
    private val leaderboardSync: LeaderboardSyncManager,
    private val analytics: AnalyticsReporter,
) : BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>() {

    private val shownCheerUps = mutableSetOf<CheerUpTrigger>()

    private val _stopwatchTime: MutableState<String> = mutableStateOf(defaultPlaceholderText())

    /**
     * Read-only view of the same state object, so the UI observes the time text while only this
     * ViewModel writes it.
     */
    val stopwatchTime: State<String> = _stopwatchTime

    private var attemptStartUptime: Long = -1L
    private lateinit var stopWatch: StopWatch

    // ── SerenityBar: auto-stops timer when limit reached ─────────────
    init {
        // The callback reads stopWatch itself, which is already assigned by the time a tick
        // arrives; elapsed is measured from stopWatch.startTime on the elapsedRealtime clock.
        stopWatch = StopWatch(localStorage = localStorage, context = context, vibrationService = vibrationService) { timeText, time ->
            val elapsed = SystemClock.elapsedRealtime() - stopWatch.startTime

            // In external-reference mode a run reaching 3000 ms counts as a wrong press: the timer
            // resets, a toast flag is set, and the return skips the serenity check below.
            if (localStorage.timerObservationState == ru.velterel.timemvp.core.TimerObservationState.EXTERNAL_TIMER_REF
                && elapsed >= 3_000L
            ) {
                stopWatch.resetTimer()
                _stopwatchTime.value = defaultPlaceholderText()
                setState { copy(showExternalRefWrongPressToast = true) }
                return@StopWatch
            }

            // Non-null only in SERENITY foot mode with a window limit set; each unit is 500 ms and
            // values below 1 become 1, so windowLimit 4 gives 2000 ms and 0 gives 500 ms.
            val serenityLimitMs = currentState.windowLimit
                ?.takeIf { currentState.footMode == FootMode.SERENITY }
                ?.let { it.coerceAtLeast(1) * 500L }

            // All four conditions must hold, so offline use or an observation state outside the
            // serenity zone never auto-stops the timer.
            val isSerenityLimitReached = serenityLimitMs != null
                    && localStorage.isOnline
                    && localStorage.timerObservationState.isInSerenityZone
                    && elapsed >= serenityLimitMs

            if (isSerenityLimitReached) {
                stopWatch.resetTimer()
                _stopwatchTime.value = defaultPlaceholderText()

                // The auto-stop is reported as a post-session effect so the UI can react after the
                // reset.
                setState {
                    copy(postSessionEffect = WelcomeEffect.AutoStoppedSerenityLimit)
                }
            }
        }
    }

    /**
     * While the timer runs the current ticking text is kept; otherwise the default placeholder is
     * shown, so a recreated screen does not blank a running time.
     */
    private val timePlaceholder = {
        if (stopWatch.isTimerRunning) {
            _stopwatchTime.value
        } else {
            defaultPlaceholderText()
        }
    }

    // ── Quest / Aim state ─────────────────────────────────────────────
    private var currentAimTime: Int = localStorage.aimTime.toInt()
    /**
     * Always two decimal places, rounded half-even by default; values below 1 lose the leading
     * zero, e.g. 0.5 becomes ".50".
     */
    private val decimalFormat = DecimalFormat("#.00")
    private val audioManager =
        context.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * These lambdas read localStorage on each call instead of caching, so every state update picks
     * up the latest stored values; a null task description becomes an empty string.
     */
    private val aimTime: () -> Any = { localStorage.aimTime }
    private val taskDescription = { localStorage.taskDescription ?: "" }
    private val quest: () -> Quest = { localStorage.currentQuest }

    init {
        // Первый запуск — показываем экран приветствия один раз
        if (!localStorage.isWelcomeShown) {

            // Only the effect is posted here; isWelcomeShown is not changed in this block.
            setState { copy(postSessionEffect = WelcomeEffect.ShowOnFirstLaunch) }
        }
        // Sent on every creation of the ViewModel; the action and the extra key are the same
        // string.
        context().sendBroadcast(Intent().apply {
            action = "Orientaion Mode"
            putExtra("Orientaion Mode", "Portrait Mode")
        })

        viewModelScope.launch {
            // загружаем текущий квест
            val q = getCurrentQuest(localStorage.currentLevelId, localStorage.currentTaskId)
            // Accuracy is written only when it differs from the current quest's, avoiding a
            // needless storage write.
            if (localStorage.accuracy != q.accuracy) localStorage.putAccuracy(q.accuracy)
            val value = decimalFormat.format(yourAnrUseCase())


            // Besides building the new state, this block stores the TODAY period filter and
            // refreshes the stopwatch text, so those side effects happen together with the state
            // change.
            setState {
                val accuracy = localStorage.accuracy
                val selectedHand = localStorage.selectedHand
                localStorage.putPeriodFilter(PeriodFilter.TODAY)
                _stopwatchTime.value = timePlaceholder()
                copy(
                    anr = value,
                    attempts = listOf(),
                    accuracy = accuracy,
                    taskDescription = taskDescription(),
                    quest = quest(),
                    selectedHand = selectedHand,
                    startPeriod = PeriodFilter.TODAY,
                    aimTimeText = aimTimeFormatted(),
                    toleranceText = toleranceFormatted(),
                    toleranceMs = toleranceMsForBar(),
                    inSubquest = isInSubquest(),
                    subquestStep = subquestStep(),
                    windowLimit = currentWindowLimit(),
                )
            }
            initQuestParamsIfNeeded()
            initAutoBarHalf()

            // Backfill на запуск.
            leaderboardSync.backfillAll()

            // Восстанавливаем попытки сессии только если квест НЕ сменился
            try {
                val sessionOwner = getCurrentSessionId()
                // A session counts as current only if it started on today's calendar day and
                // belongs to the stored level and task.
                val isToday = sessionOwner != null && isSameCalendarDay(sessionOwner.startTime, getLocalTimeInMillis())
                val sameQuest = sessionOwner != null &&
                        sessionOwner.questLevelId == localStorage.currentLevelId &&
                        sessionOwner.questTaskId == localStorage.currentTaskId

                if (sessionOwner != null && !sessionOwner.isQuestComplete && isToday && sameQuest) {
                    val lastSessionAttempts = getLogAttempts(PeriodFilter.SESSION, sessionOwner.id)
                    // A non-positive window size falls back to 99 as the cap.
                    val windowN = getEffectiveN().takeIf { it > 0 } ?: 99
                    val tries = lastSessionAttempts.count { !it.isSessionHeader }
                    // Only a partly filled window is restored: with windowN 5, sessions with 1 to
                    // 4 tries come back, while 0 or 5 tries start fresh.
                    if (tries in 1..<windowN) {
                        val displayAttempts = lastSessionAttempts.filterNot { it.isSessionHeader }
                        val total = displayAttempts.size
                        // Attempts are numbered from the list's size down, so three attempts get
                        // 3, 2, 1 in list order.
                        val markedAttempts = displayAttempts.mapIndexed { index, attempt ->
                            attempt.copy(attemptNumber = total - index)
                        }
                        setState { copy(attempts = markedAttempts, latestSession = sessionOwner,
                            windowAttempts = markedAttempts, sessionAttempts = markedAttempts) }

                        // Восстанавливаем counter из БД
                        localStorage.putQuestWindowAttempts(markedAttempts.size)

                        // Восстанавливаем wins
                        localStorage.putQuestWindowWins(markedAttempts.count { it.isWin })

                        // Наибольшая ошибка (мс) в начальной серии побед
                        val bestTime = markedAttempts
                            .takeWhile { it.isWin }
                            .maxOfOrNull { kotlin.math.abs(it.error * 1000).toInt() } ?: 0
                        // Largest absolute error in ms across the leading run of wins in list
                        // order; errors 0.012 and -0.030 followed by a loss give 30, and no
                        // leading win gives 0.
                        localStorage.putQuestWindowMaxErrorMs(bestTime)

                        // Восстанавливаем lastWinIndex и firstWinIndex
                        val byLeaf = markedAttempts.sortedBy { it.attemptNumber }

                        // Positions are 1-based after sorting by attemptNumber; with no win,
                        // indexOfLast returns -1, so the stored index is 0.
                        val lastWinIdx = byLeaf.indexOfLast { it.isWin } + 1

                        val firstWinIdx = byLeaf.indexOfFirst { it.isWin } + 1
                        localStorage.putQuestWindowLastWinIndex(lastWinIdx)
                        localStorage.putQuestWindowFirstWinIndex(firstWinIdx)
                    }
                }
            } catch (e: Throwable) { /* ignore restore errors */ }

            // Runs even when restoring fails, because the catch above swallows every Throwable.
            loadMetrics(PeriodFilter.TODAY, updateLog = true)
        }
    }

    private val noPhaseTriggers = setOf(CheerUpTrigger.AFTER_GAME, CheerUpTrigger.NONE, CheerUpTrigger.AFTER_SESSION)
}
