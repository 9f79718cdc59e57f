package online.milalia.features.main.ui

import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import java.text.DecimalFormat
import online.milalia.core.BaseViewModel
import online.milalia.core.data.LocalStorageService
import online.milalia.core.services.VibrationService
import online.milalia.core.telemetry.AnalyticsReporter
import online.milalia.core.update.UpdateApi
import online.milalia.core.utils.CheerUpTrigger
import online.milalia.core.utils.PeriodFilter
import online.milalia.core.utils.Quest
import online.milalia.core.utils.getCurrentQuest
import online.milalia.core.utils.getLocalTimeInMillis
import online.milalia.database.TimeDatabase
import online.milalia.features.leaderboard.domain.usecase.LeaderboardSyncManager
import online.milalia.features.main.domain.usecase.GetLogAttemptsUseCase
import online.milalia.features.main.domain.usecase.MainMetricsUseCase
import online.milalia.features.main.domain.usecase.SerenityBalanceUseCase
import online.milalia.features.stats.domain.usecase.YourAnrUseCase
import online.milalia.ui_lib.stop_watch.StopWatch
import online.milalia.use_case.AddAttemptUseCase
import online.milalia.use_case.AddSessionUseCase
import online.milalia.use_case.ContextUseCase
import online.milalia.use_case.DetectErrorPatternsUseCase
import online.milalia.use_case.GetCurrentSessionIdUseCase
import online.milalia.use_case.GetQuestSummaryUseCase
import online.milalia.use_case.GetSessionComparisonUseCase
import online.milalia.use_case.MarkSessionQuestCompleteUseCase
import online.milalia.use_case.SaveScmAfterAttemptUseCase
import online.milalia.use_case.UpdateSessionUseCase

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
    internal val getSessionComparison: GetSessionComparisonUseCase,
    private val timeDatabase: TimeDatabase,
    private val leaderboardSync: LeaderboardSyncManager,
    private val analytics: AnalyticsReporter,
    private val updateApi: UpdateApi,
) : BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>() {

    private val shownCheerUps = mutableSetOf<CheerUpTrigger>()
    /**
     * -1 means no attempt is currently being timed.
     */
    private var attemptStartUptime = -1L
    private val _stopwatchTime = mutableStateOf(defaultPlaceholderText())
    private val stopwatchTime: State<String> = _stopwatchTime
    private var stopWatch = StopWatch(
        localStorage,
        context,
        vibrationService
    ) { timeText, time -> stopWatchTick(timeText, time) }
    private val timePlaceholder: () -> String = { timePlaceholderText() }
    /**
     * Read once at construction; later changes to localStorage.aimTime are not seen here unless
     * this field is reassigned.
     */
    private var currentAimTime: Int = localStorage.aimTime
    private val decimalFormat = DecimalFormat("#.00")
    /**
     * Throws ClassCastException if the service is not an AudioManager.
     */
    private val audioManager = context.context.getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager
    private val aimTime: () -> Any = { aimTimeValue() }
    private val taskDescription: () -> String = { taskDescriptionText() }
    private val quest: () -> Quest = { questValue() }

    init {
        if (!localStorage.isWelcomeShown) {
            setState { markWelcomeShown(this) }
        }
        context().sendBroadcast(
            Intent().apply {
                // The action and extra key must match exactly what the receiver listens for,
                // spelling included.
                action = "Orientaion Mode"
                putExtra(
                    "Orientaion Mode",
                    "Portrait Mode"
                )
            }
        )

        viewModelScope.launch {
            val q = getCurrentQuest(localStorage.currentLevelId, localStorage.currentTaskId)
            // The stored accuracy is overwritten only when it differs from the current quest's
            // value, so later reads in this block see the quest's accuracy.
            if (localStorage.accuracy != q.accuracy) {
                localStorage.putAccuracy(q.accuracy)
            }

            val yourAnr = decimalFormat.format(yourAnrUseCase())

            setState {
                val accuracy = localStorage.accuracy
                val selectedHand = localStorage.selectedHand
                // The period filter is persisted as TODAY on every start, matching the
                // periodFilter placed in state and the metrics load at the end.
                localStorage.putPeriodFilter(PeriodFilter.TODAY)
                // The stopwatch text is reset to the placeholder before the first state copy is
                // emitted.
                _stopwatchTime.value = timePlaceholder()
                copy(
                    playerRank = yourAnr,
                    records = emptyList(),
                    accuracyMs = accuracy,
                    taskDescription = taskDescription(),
                    currentQuest = quest(),
                    selectHand = selectedHand,
                    periodFilter = PeriodFilter.TODAY,
                    aimTimeFormatted = aimTimeFormatted(),
                    toleranceFormatted = toleranceFormatted(),
                    toleranceMsForBar = toleranceMsForBar(),
                    showResultSkeleton = isInSubquest(),
                    subquestStep = subquestStep(),
                    querySize = currentWindowLimit(),
                )
            }
            // These run after the first state is set, so the screen shows quest data before quest
            // parameters and the bar are initialised.
            initQuestParamsIfNeeded()
            initAutoBarHalf()
            leaderboardSync.backfillAll()
            // The update link is set in state only when a newer app is returned; null leaves
            // updateApp unchanged.
            val currentApp = updateApi.fetchIfNewer()
            if (currentApp != null) {
                setState { copy(updateApp = currentApp.apkUrl) }
            }

            // Restore quest-window attempts on cold start if today's session is still
            // on the current, unfinished quest and the window is not yet full.
            try {
                val activeSession = getCurrentSessionId()
                // Without an active session there is nothing to compare, so the day check is
                // false.
                val isSameDay = if (activeSession != null) {
                    isSameCalendarDay(activeSession.startTime, getLocalTimeInMillis())
                } else {
                    false
                }
                val activeSessionMatchesCurrentQuest = activeSession != null &&
                    activeSession.questLevelId == localStorage.currentLevelId &&
                    activeSession.questTaskId == localStorage.currentTaskId
                // All four conditions must hold; a finished quest, a previous day or a different
                // level or task skips the restore entirely.
                if (activeSession != null && !activeSession.isQuestComplete && isSameDay && activeSessionMatchesCurrentQuest) {
                    val sessionLog = getLogAttempts(PeriodFilter.SESSION, activeSession.id)
                    // A non-positive effective window size falls back to 99, so restoring still
                    // has an upper bound.
                    val windowLimit = getEffectiveN().takeIf { it > 0 } ?: 99
                    val attemptCount = sessionLog.count { !it.isSessionHeader }
                    // Only a partly filled window is restored; zero attempts or a full window
                    // (count equal to or above the limit) leave the state untouched.
                    if (attemptCount in 1 until windowLimit) {
                        val attemptsOnly = sessionLog.filter { !it.isSessionHeader }
                        // Number the attempts from newest (highest) to oldest (1)
                        val windowAttempts = attemptsOnly.mapIndexed { index, attempt ->
                            attempt.copy(number = attemptsOnly.size - index)
                        }
                        setState {
                            copy(
                                records = windowAttempts,
                                activeSession = activeSession,
                                logAttempts = windowAttempts,
                                filteredLogAttempts = windowAttempts,
                            )
                        }
                        // Window counters are written to storage so later attempts continue from
                        // the restored totals.
                        localStorage.putQuestWindowAttempts(windowAttempts.size)
                        val wins = windowAttempts.count { it.isWin }
                        localStorage.putQuestWindowWins(wins)
                        // The streak runs from the newest attempt back to the first loss, so an
                        // older win after a loss does not count.
                        val streak = windowAttempts.takeWhile { it.isWin }
                        var maxTol = 0
                        streak.forEach { attempt ->
                            val errMs = (Math.abs(attempt.error) * 1000).toInt()
                            if (errMs > maxTol) maxTol = errMs
                        }
                        localStorage.putQuestWindowMaxErrorMs(maxTol)
                        val sortedByError = windowAttempts.sortedBy { Math.abs(it.error) }
                        // Positions are 1-based in the list sorted by absolute error; indexOfLast
                        // returns -1 when nothing is a win, so the stored value becomes 0.
                        val pos = sortedByError.indexOfLast { it.isWin } + 1
                        localStorage.putQuestWindowLastWinIndex(pos)
                        // Same 1-based rule as the last-win index; 0 means the window has no win.
                        val first = sortedByError.indexOfFirst { it.isWin } + 1
                        localStorage.putQuestWindowFirstWinIndex(first)
                    }
                }
            } catch (e: Throwable) {
                // Restoring is best effort; on failure the state stays as it is.
            }
            // Metrics load last, after any restore, so they cover the attempts already placed in
            // state.
            loadMetrics(PeriodFilter.TODAY, true)
        }
    }

    private val noPhaseTriggers = setOf(CheerUpTrigger.AFTER_GAME, CheerUpTrigger.NONE, CheerUpTrigger.AFTER_SESSION)
    private val activeSoundPlayers = mutableListOf<MediaPlayer>()

}
