/*
 * Runs the main timing screen: a stopwatch press starts, stops or resets an attempt according to
 * StopWatchCycle. A stop inside the allowed duration range saves the attempt, scores it against
 * the aim time and the effective tolerance, logs it and checks the quest's victory rule. Adaptive
 * quest state, meaning current N and tolerance, window counters and win positions, lives in
 * LocalStorageService and is rewritten by getEffectiveN, getEffectiveToleranceMs, checkVictory and
 * the window success and failure handlers. The ticking stopwatch text is a Compose state kept
 * apart from setState. Saving an attempt first joins the job that creates its session, and every
 * resetAllResults call follows a flushTick.
 */
package online.milalia.features.main.ui

import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.milalia.R
import online.milalia.core.BaseViewModel
import online.milalia.core.data.LocalStorageService
import online.milalia.core.data.accuracy
import online.milalia.core.data.aimTime
import online.milalia.core.data.celebrationSoundsEnabled
import online.milalia.core.data.cheerUpsEnabled
import online.milalia.core.data.currentLevelId
import online.milalia.core.data.currentTaskId
import online.milalia.core.data.isWelcomeShown
import online.milalia.core.data.questCurrentN
import online.milalia.core.data.questCurrentToleranceMs
import online.milalia.core.data.questWindowFirstWinIndex
import online.milalia.core.data.questWindowLastWinIndex
import online.milalia.core.data.questWindowMaxErrorMs
import online.milalia.core.data.selectedHand
import online.milalia.core.data.touchCellMs
import online.milalia.core.services.VibrationService
import online.milalia.core.telemetry.AnalyticsReporter
import online.milalia.core.update.UpdateApi
import online.milalia.core.utils.Accuracy
import online.milalia.core.utils.ButtonResultType
import online.milalia.core.utils.CheerUpMessages
import online.milalia.core.utils.CheerUpTrigger
import online.milalia.core.utils.ErrorPattern
import online.milalia.core.utils.PeriodFilter
import online.milalia.core.utils.Quest
import online.milalia.core.utils.StopWatchCycle
import online.milalia.core.utils.TouchRateEstimator
import online.milalia.core.utils.VictoryCondition
import online.milalia.core.utils.describePhase
import online.milalia.core.utils.formatTime
import online.milalia.core.utils.getCurrentQuest
import online.milalia.core.utils.getLocalTimeInMillis
import online.milalia.core.utils.getTasksCountForLevel
import online.milalia.core.utils.maxAttemptDuration
import online.milalia.core.utils.minAttemptDuration
import online.milalia.core.utils.perDaySessionNumbers
import online.milalia.core.utils.resolutionFloorMs
import online.milalia.database.TimeDatabase
import online.milalia.database.TryDatabaseModel
import online.milalia.features.leaderboard.domain.usecase.LeaderboardSyncManager
import online.milalia.features.main.domain.FailCardData
import online.milalia.features.main.domain.QuestCompletionStats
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

/**
 * Every collaborator comes in through the constructor. Only the StopWatch, the AudioManager lookup
 * and the formatters are created here. getSessionComparison is the one constructor property
 * declared internal rather than private.
 */
@Suppress("TooManyFunctions")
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
    companion object {
        /**
         * Attempt-window size used when getEffectiveN returns 0 or less. Example: a quest with no
         * maxAttemptsDefault and no adaptiveN makes getEffectiveN return -1, takeIf rejects it,
         * and the limit becomes 99. Both the cold-start restore and the session-close check use
         * this value.
         */
        private const val MAX_ATTEMPTS_FALLBACK = 99
    }

    /**
     * The last dithered duration. It is echoed only when lastDitherCellIndex equals the new cell
     * index, and both fields are written together at the end of a dithered stop. The initial -1 is
     * therefore never returned as an echo.
     */
    private var lastDitherValueMs = -1L
    /**
     * Rate-cell index of the last dithered attempt. Null forces the next millisecond attempt to be
     * dithered afresh. It is set back to null whenever dithering is off for an attempt and
     * whenever a new session is started.
     */
    private var lastDitherCellIndex: Int? = null

    /**
     * Cleared each time an ON_START press has to create a new session.
     */
    private val shownCheerUps = mutableSetOf<CheerUpTrigger>()
    /**
     * Uptime of the touch that started the current attempt, set on every ON_START press. While it
     * is 0, the stop path measures the attempt with wall-clock times instead.
     */
    private var attemptStartUptime = 0L
    /**
     * 0 marks that no tick has started (startTickIfEligible/flushTick compare against 0).
     */
    private var tickStartMs: Long = 0L
    /**
     * Job that creates a session after the first touch of a new session. The stop path joins it
     * before reading the session id, so an attempt that ends before the insert finishes still
     * lands in the new session. It is set back to null after the join.
     */
    private var pendingAddSession: Job? = null
    /**
     * Set by OnScreenActive and cleared by OnScreenInactive. startTickIfEligible refuses to start
     * a tick while it is false.
     */
    private var mainScreenActive = false

    /**
     * Written directly by onStopWatchTick on every frame and by each reset, without going through
     * setState. The initial placeholder uses the accuracy stored at construction time.
     */
    private val _stopwatchTime: MutableState<String> = mutableStateOf(timePlaceholderText())
    val stopwatchTime: State<String> = _stopwatchTime
    /**
     * The trailing lambda forwards each tick's formatted text and elapsed time to onStopWatchTick.
     * That is the only path by which the stopwatch reaches this view model.
     */
    private var stopWatch = StopWatch(
        localStorage,
        context,
        vibrationService
    ) { timeText, time -> onStopWatchTick(timeText, time) }
    /**
     * Re-evaluates timePlaceholderText on each call, so the placeholder follows the stored
     * accuracy after it changes, for example after a level-up.
     */
    private val timePlaceholder: () -> String = {
        timePlaceholderText()
    }

    /**
     * Текущее целевое время в мс.
     * Read once at construction; later changes to localStorage.aimTime are not seen here unless
     * this field is reassigned.
     */
    private var currentAimTime: Int = localStorage.aimTime
    /**
     * Renders the ANR value with exactly two fraction digits and an optional integer part, using
     * the default locale's separator. For example, 1.5 becomes "1.50" and 0.5 becomes ".50".
     */
    private val decimalFormat = DecimalFormat("#.00")
    private val audioManager = context.context.getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager
    /**
     * Returns an Int for SECONDS and a String for the other accuracies. Callers only embed it in
     * string templates, where both render as text.
     */
    private val aimTime : () -> Any = {
        aimTimeValue()
    }

    /**
     * Reads level and task from storage on every call. viewState.currentQuest can therefore lag
     * behind it until a reset or init copies a fresh value in.
     */
    private val quest: () -> Quest = {
        currentQuest()
    }
    private val taskDescription: () -> String = { taskDescriptionText() }
    /**
     * For these triggers, composeBubbleText passes an empty phaseDescription instead of calling
     * describePhase.
     */
    private val noPhaseTriggers = setOf(CheerUpTrigger.AFTER_GAME, CheerUpTrigger.NONE, CheerUpTrigger.AFTER_SESSION)
    /**
     * Holds a reference to each MediaPlayer until its completion listener removes and releases it.
     */
    private val activeSoundPlayers = mutableListOf<MediaPlayer>()

    init {
        // Shows the welcome modal until DismissWelcome marks it as shown in storage.
        if (!localStorage.isWelcomeShown) {
            setState { copy(showWelcome = true) }
        }
        // Sends one broadcast per construction. Its action and extra key are the same string, and
        // the extra value is as written.
        context().sendBroadcast(
            Intent().apply {
                action = "Orientaion Mode"
                putExtra(
                    "Orientaion Mode",
                    "Portrait Mode"
                )
            }
        )

        viewModelScope.launch {
            // Stored accuracy is brought in line with the current quest before anything is
            // formatted. The placeholder, aim string and tolerance string built below all read
            // localStorage.accuracy.
            val q = getCurrentQuest(localStorage.currentLevelId, localStorage.currentTaskId)
            if (localStorage.accuracy != q.accuracy) {
                localStorage.putAccuracy(q.accuracy)
            }

            // yourAnrUseCase is awaited before the state update so the first rendered state
            // already carries the ANR.
            val yourAnr = decimalFormat.format(yourAnrUseCase())

            setState {
                val accuracy = localStorage.accuracy
                val selectedHand = localStorage.selectedHand
                // Resets the stored period filter to TODAY on every construction, matching the
                // periodFilter written into state in the same update.
                localStorage.putPeriodFilter(PeriodFilter.TODAY)
                // Refreshes the stopwatch text, because the accuracy may have changed just above
                // after the Compose state was first created.
                _stopwatchTime.value = timePlaceholder()
                copy(
                    yourAnr = yourAnr,
                    attempts = emptyList(),
                    accuracy = accuracy,
                    taskTitle = taskDescription(),
                    currentQuest = quest(),
                    selectedHand = selectedHand,
                    periodFilter = PeriodFilter.TODAY,
                    questAimStr = aimTimeFormatted(),
                    questToleranceStr = toleranceFormatted(),
                    questToleranceMs = toleranceMsForBar(),
                    questIsSubquest = isInSubquest(),
                    questSubStep = subquestStep(),
                    questWindowLimit = currentWindowLimit(),
                )
            }
            // Called after the setState above because it reads viewState.value.currentQuest, which
            // that update fills in.
            initQuestParamsIfNeeded()
            // Starts its own coroutine and does not wait for it. autoBarHalfMs is set later, when
            // the database query finishes.
            initAutoBarHalf()
            leaderboardSync.backfillAll()
            // The update link is set in state only when a newer app is returned; null leaves
            // updateApkUrl unchanged.
            val newerUpdate = updateApi.fetchIfNewer()
            // Only a non-null result touches state. A null result leaves any existing updateApkUrl
            // as it is.
            if (newerUpdate != null) {
                setState { copy(updateApkUrl = newerUpdate.apkUrl) }
            }

            // Restore quest-window attempts on cold start if today's session is still
            // on the current, unfinished quest and the window is not yet full.
            try {
                // The restore needs all four of these: a session exists, it is unfinished, it
                // started on today's calendar day, and its level and task match the stored quest.
                val activeSession = getCurrentSessionId()
                // With no open session the day check is false, so the restore is skipped.
                val isSameDay = if (activeSession != null) {
                    isSameCalendarDay(activeSession.startTime, getLocalTimeInMillis())
                } else {
                    false
                }
                val activeSessionMatchesCurrentQuest = activeSession != null &&
                    activeSession.questLevelId == localStorage.currentLevelId &&
                    activeSession.questTaskId == localStorage.currentTaskId
                if (activeSession != null && !activeSession.isQuestComplete && isSameDay && activeSessionMatchesCurrentQuest) {
                    // Reads this session's log, which can include header rows. Headers are
                    // excluded from every count below.
                    val sessionLog = getLogAttempts(PeriodFilter.SESSION, activeSession.id)
                    val windowLimit = getEffectiveN().takeIf { it > 0 } ?: MAX_ATTEMPTS_FALLBACK
                    val attemptCount = sessionLog.count { !it.isSessionHeader }
                    // Restores only a partly filled window. With a limit of 5, a session holding 1
                    // to 4 attempts is restored; 0 attempts, or 5 or more, leave the state empty.
                    if (attemptCount in 1 until windowLimit) {
                        // Renumbering assumes the log lists the newest attempt first. With three
                        // attempts, indexes 0, 1 and 2 get numbers 3, 2 and 1.
                        val attemptsOnly = sessionLog.filter { !it.isSessionHeader }
                        // Number the attempts from newest (highest) to oldest (1)
                        val windowAttempts = attemptsOnly.mapIndexed { index, attempt ->
                            attempt.copy(number = (attemptsOnly.size - index).toLong())
                        }
                        // Fills attempts, logBuffer and displayedAttempts with the same list, and
                        // re-attaches the session, so the next stop continues numbering from where
                        // it left off.
                        setState {
                            copy(
                                attempts = windowAttempts,
                                currentSession = activeSession,
                                logBuffer = windowAttempts,
                                displayedAttempts = windowAttempts,
                            )
                        }
                        // The stored window counters are rebuilt from the log so that checkVictory
                        // and the window handlers continue with the same attempt and win counts.
                        localStorage.putQuestWindowAttempts(windowAttempts.size)
                        val wins = windowAttempts.count { it.isWin }
                        localStorage.putQuestWindowWins(wins)
                        // Collects the wins at the top of the newest-first list, that is, the
                        // streak ending at the latest attempt. This mirrors checkVictory, which
                        // clears the worst error on a miss.
                        val streak = windowAttempts.takeWhile { it.isWin }
                        var maxTol = 0
                        // Error is in seconds, so it is scaled to milliseconds. Errors of -0.012
                        // and 0.008 in the streak store 12.
                        streak.forEach { attempt ->
                            val errMs = (Math.abs(attempt.error) * 1000).toInt()
                            if (errMs > maxTol) maxTol = errMs
                        }
                        localStorage.putQuestWindowMaxErrorMs(maxTol)
                        // Sorting by number ascending turns the list into chronological order, so
                        // the stored positions count from the first attempt of the window.
                        val inAttemptOrder = windowAttempts.sortedBy { it.number }
                        // Positions are 1-based in chronological attempt order; indexOfLast
                        // returns -1 when nothing is a win, so the stored value becomes 0.
                        val pos = inAttemptOrder.indexOfLast { it.isWin } + 1
                        localStorage.putQuestWindowLastWinIndex(pos)
                        // Example: the sequence miss, win, miss, win stores first position 2 and
                        // last position 4.
                        val first = inAttemptOrder.indexOfFirst { it.isWin } + 1
                        localStorage.putQuestWindowFirstWinIndex(first)
                    }
                }
            } catch (e: Throwable) {
                // Restoring is best effort; on failure the state stays as it is.
            }
            // Loads metrics and the TODAY log after the restore, so that they can use the session
            // id if one was re-attached.
            loadMetrics(PeriodFilter.TODAY, true)
        }
    }

    override fun setInitialState() = MainContract.State()

    // ---------------------------------------------------------------------
    // Х Е Л П Е Р Ы
    // ---------------------------------------------------------------------

    /** Плейсхолдер таймера по умолчанию. */
    private fun defaultPlaceholderText(): String = "0.000"

    /** Начать учёт времени, если главный экран активен, сессия есть и учёт ещё не начат. */
    private fun startTickIfEligible() {
        // The tickStartMs == 0 check stops a second call from restarting a tick that is already
        // open, which would drop the elapsed time.
        if (mainScreenActive && viewState.value.currentSession != null && tickStartMs == 0L) {
            tickStartMs = getLocalTimeInMillis()
        }
    }

    /** Слить накопленный тик в activeTimeMs и обнулить стартовое время. */
    private fun flushTick() {
        // Does nothing when no tick is open, so calling it twice in a row is harmless.
        if (tickStartMs == 0L) return
        val elapsed = getLocalTimeInMillis() - tickStartMs
        // Cleared before the checks below. A non-positive elapsed time, or a missing session,
        // discards the tick rather than leaving it open.
        tickStartMs = 0L
        if (elapsed <= 0L) return
        val sess = viewState.value.currentSession ?: return
        // Example: a tick started at 10000 and flushed at 70000 adds 60000 ms to activeTimeMs.
        val updated = sess.copy(activeTimeMs = sess.activeTimeMs + elapsed)
        setState { copy(currentSession = updated) }
        // State is updated at once, but persisting runs in its own coroutine and is not awaited.
        viewModelScope.launch { updateSession(updated) }
    }

    /** Отрисовка кадра секундомера и обработка авто-сброса после 4 с. */
    private fun onStopWatchTick(timeText: String, time: Long) {
        _stopwatchTime.value = timeText
        // Once the running attempt reaches maxAttemptDuration, the view shows the placeholder and
        // returns to ON_START with both times unset (-1). The next press then starts a fresh
        // attempt.
        if (time >= maxAttemptDuration) {
            _stopwatchTime.value = timePlaceholder()
            setState {
                copy(
                    stopWatchState = StopWatchCycle.ON_START,
                    startTime = -1L,
                    endTime = -1L,
                )
            }
        }
    }

    /** Получить плейсхолдер в зависимости от текущей точности. */
    private fun timePlaceholderText(): String =
        when (localStorage.accuracy) {
            Accuracy.SECONDS -> "0"
            Accuracy.DECISECONDS -> "0.0"
            Accuracy.CENTISECONDS -> "0.00"
            Accuracy.MILLISECONDS -> "0.000"
        }

    /** Получить текущее целевое время с учётом текущей точности. */
    private fun aimTimeValue(): Any = when (localStorage.accuracy) {
        // SECONDS uses integer division, so 3500 ms shows as 3. The other accuracies format the
        // seconds value and turn any comma into a dot: 3456 ms gives "3.5", "3.46" or "3.456".
        Accuracy.SECONDS -> currentAimTime / 1000
        Accuracy.DECISECONDS -> "%,.1f".format(currentAimTime / 1000.0).replace(",", ".")
        Accuracy.CENTISECONDS -> "%,.2f".format(currentAimTime / 1000.0).replace(",", ".")
        Accuracy.MILLISECONDS -> "%,.3f".format(currentAimTime / 1000.0).replace(",", ".")
    }

    /** Получить и собрать описания для задачи и цели (с учётом адаптации типа Quest). */
    private fun taskDescriptionText(): String {
        // The goal text has three forms. It can be aim plus or minus a widened tolerance, with
        // repeat and window words. It can be an "in N attempts" phrase for IN_N quests. Otherwise
        // it is the aim plus the quest's own task text.
        val levelId = localStorage.currentLevelId
        val taskId = localStorage.currentTaskId
        val quest = getCurrentQuest(levelId, taskId)
        // A sentinel of -1 falls back to the quest default, which may itself be null. A null
        // effectiveN omits the attempt-count part.
        val effectiveN = if (localStorage.questCurrentN == -1) quest.maxAttemptsDefault else localStorage.questCurrentN
        // Uses the raw stored tolerance, not getEffectiveToleranceMs, so this text does not snap
        // the value or write it back.
        val effectiveT = localStorage.questCurrentToleranceMs
        val goalText = when {
            // Example: aim 3000 at CENTISECONDS, tolerance 40 against a default of 30, ROW with a
            // count of 2, and N of 10 gives "3.00 ± 0.04 two times in a row in 10 attempts".
            quest.adaptiveT && effectiveT > quest.toleranceMsDefault -> {
                val tStr = when (quest.accuracy) {
                    Accuracy.SECONDS -> "%.0f".format(effectiveT / 1000.0)
                    Accuracy.DECISECONDS -> "%.1f".format(effectiveT / 1000.0).replace(",", ".")
                    Accuracy.CENTISECONDS -> "%.2f".format(effectiveT / 1000.0).replace(",", ".")
                    Accuracy.MILLISECONDS -> "%.3f".format(effectiveT / 1000.0).replace(",", ".")
                }
                val nPart = if (effectiveN != null) " in $effectiveN attempts" else ""
                // A victory count of 1 adds nothing, 2 reads "two", and any other count reads
                // "three".
                val countPart = when (quest.victory.victoryCount) {
                    1 -> ""
                    2 -> if (quest.victory.victoryCondition == VictoryCondition.ROW) " two times in a row" else " two times"
                    else -> if (quest.victory.victoryCondition == VictoryCondition.ROW) " three times in a row" else " three times"
                }
                "${aimTime.invoke()} ± $tStr$countPart$nPart"
            }
            // Uses "two" for a count of 2 and "three" for every other count, and puts the aim and
            // the count phrase on separate lines.
            quest.victory.victoryCondition == VictoryCondition.IN_N && effectiveN != null -> {
                val countWord = if (quest.victory.victoryCount == 2) "two" else "three"
                "${aimTime.invoke()},\n$countWord times in $effectiveN attempts"
            }
            else -> "${aimTime.invoke()}${if (quest.victory.taskDescription != "") ",\n" else ""}${quest.victory.taskDescription}"
        }
        // The header resource depends on whether the adapted parameters exceed the quest defaults.
        // It is formatted with level, task and the level's task count as strings.
        val headerRes = if (isInSubquest()) R.string.task_and_goal_for_subquest else R.string.task_and_goal_for_quest
        val totalTasks = getTasksCountForLevel(levelId)
        return context.context.getString(headerRes, levelId.toString(), taskId.toString(), totalTasks.toString()) + " " + goalText
    }

    /**
     * Возвращает true, если текущие N/T расширены сверх базовых значений Quest,
     * то есть игра идёт в адаптированной версии задания.
     */
    private fun isInSubquest(): Boolean {
        // Without a default N, baseN is Int.MAX_VALUE, so only the tolerance can mark a subquest.
        // Example: default N 10, stored N 12 and adaptiveN give true.
        val q = quest()
        val baseN = q.maxAttemptsDefault ?: Int.MAX_VALUE
        val baseT = q.toleranceMsDefault
        // The -1 sentinel counts as the base value, so an uninitialised N never reads as widened.
        val curN = localStorage.questCurrentN.let { if (it == -1) baseN else it }
        val curT = localStorage.questCurrentToleranceMs
        return (q.adaptiveN && curN > baseN) || (q.adaptiveT && curT > baseT)
    }

    /** Текущий Quest по сохранённым уровню и задаче. */
    private fun currentQuest(): Quest {
        val levelId = localStorage.currentLevelId
        val taskId = localStorage.currentTaskId
        return getCurrentQuest(levelId, taskId)
    }

    /**
     * Возвращает номер текущего subquest-шага: 0 = не в subquest-ответвлении.
     * Считается по превышению adaptiveT/adaptiveN над дефолтными значениями.
     */
    private fun subquestStep(): Int {
        val q = quest()
        // When adaptiveT is set, the step comes from the tolerance alone and adaptiveN is never
        // consulted. Example: default 30 ms, effective 50 ms and a 10 ms step give step 2.
        if (q.adaptiveT) {
            val stepMs = toleranceStepMs(q)
            val overDefault = getEffectiveToleranceMs() - q.toleranceMsDefault
            // Reading the effective tolerance may write a snapped value back to storage. A zero
            // step yields 0 rather than dividing.
            return if (stepMs > 0) (overDefault / stepMs).coerceAtLeast(0) else 0
        }
        if (q.adaptiveN) {
            // A quest without a default N reports step 0. Example: base 10, step 5 and effective N
            // 20 give step 2.
            val baseN = q.maxAttemptsDefault ?: return 0
            val stepN = q.adaptiveNStep
            val overDefault = getEffectiveN() - baseN
            return if (stepN > 0) (overDefault / stepN).coerceAtLeast(0) else 0
        }
        return 0
    }

    /**
     * Возвращает строку с aim_time.
     * Правило форматирования:
     * - SECONDS → only integer: "3"
     * - DECISECONDS → 1 цифра после разделителя: "3.4"
     * - CENTISECONDS → 2 цифры после разделителя: "3.21"
     * - MILLISECONDS → 3 цифры после разделителя: "5.021"
     */
    private fun aimTimeFormatted(): String = when (localStorage.accuracy) {
        // Produces the same values as aimTimeValue, always as a String. SECONDS truncates, so 3999
        // ms gives "3".
        Accuracy.SECONDS -> (currentAimTime / 1000).toString()
        Accuracy.DECISECONDS -> "%,.1f".format(currentAimTime / 1000.0).replace(",", ".")
        Accuracy.CENTISECONDS -> "%,.2f".format(currentAimTime / 1000.0).replace(",", ".")
        Accuracy.MILLISECONDS -> "%,.3f".format(currentAimTime / 1000.0).replace(",", ".")
    }

    /** Строка расширенного допуска; пустая, если допуск не превышает базовый. */
    private fun toleranceFormatted(): String {
        val t = getEffectiveToleranceMs()
        // Returns an empty string while the tolerance is at or below the default. Otherwise it
        // returns a plus-minus sign, a non-breaking space and the value in seconds, for example "±
        // 0.04" for 40 ms at CENTISECONDS.
        if (t <= quest().toleranceMsDefault) return ""
        return when (localStorage.accuracy) {
            Accuracy.SECONDS -> "±\u00a0${t / 1000}"
            Accuracy.DECISECONDS -> "±\u00a0${"%,.1f".format(t / 1000.0).replace(",", ".")}"
            Accuracy.CENTISECONDS -> "±\u00a0${"%,.2f".format(t / 1000.0).replace(",", ".")}"
            Accuracy.MILLISECONDS -> "±\u00a0${"%,.3f".format(t / 1000.0).replace(",", ".")}"
        }
    }

    /** 0, если допуск не превышает базовый; иначе см. [getEffectiveToleranceMs]. */
    private fun toleranceMsForBar(): Int {
        val t = getEffectiveToleranceMs()
        return if (t <= quest().toleranceMsDefault) 0 else t
    }

    /** Размер ячейки шкалы в мс для заданной точности. */
    private fun barCellMs(acc: Accuracy): Int = when (acc) {
        // One cell is one unit of the accuracy in milliseconds. The values match toleranceStepMs.
        Accuracy.SECONDS -> 1000
        Accuracy.DECISECONDS -> 100
        Accuracy.CENTISECONDS -> 10
        Accuracy.MILLISECONDS -> 1
    }

    /** Нижняя/верхняя границы авто-шкалы полу-бара (мс), с учётом точности. */
    private fun barHalfBounds(acc: Accuracy): Pair<Int, Int> = when (acc) {
        // Lower and upper limits in milliseconds for the auto-scaled half bar at each accuracy.
        Accuracy.SECONDS -> 500 to 2000
        Accuracy.DECISECONDS -> 200 to 1500
        Accuracy.CENTISECONDS -> 30 to 400
        Accuracy.MILLISECONDS -> 6 to 120
    }

    /** Снэпить полу-бар под текущую точность: ровное целое число ячеек, в границах. */
    private fun clampBarHalf(acc: Accuracy, hMs: Double): Int {
        val (lo, hi) = barHalfBounds(acc)
        val cell = barCellMs(acc)
        // Rounds to a whole number of cells, enforces at least one cell, then clamps to the
        // bounds. Example at CENTISECONDS: 47 becomes 50. At MILLISECONDS, 200 clamps to 120. At
        // SECONDS, 300 rounds to 0, is raised to 1000 and stays 1000.
        return (Math.round(hMs / cell) * cell).toInt().coerceAtLeast(cell).coerceIn(lo, hi)
    }

    /**
     * Расширить / сузить полу-бар авто-шкалы по абс. отклонению |actual − aim|.
     * Расширяет, если отклонение больше полу-бара; сужает, когда полу-бар больше
     * 4× отклонения. В обоих случаях целевой полу-бар — 2× отклонения.
     */
    private fun updateAutoBarHalf(errMs: Double) {
        val acc = localStorage.accuracy
        val d = abs(errMs)
        // errMs arrives from addAttemptToList as the signed error in seconds times 1000. Only its
        // magnitude is used.
        val cur = viewState.value.autoBarHalfMs
        val target = when {
            // Example at CENTISECONDS with a current half of 60: a deviation of 80 widens the
            // target to 160. A deviation of 10, below 15, narrows it to 20, which clamps to 30.
            // Deviations from 15 to 60 keep 60.
            d > cur -> 2.0 * d
            d < cur * 0.25 -> 2.0 * d
            else -> cur.toDouble()
        }
        val newH = clampBarHalf(acc, target)
        // setState runs only when the snapped value actually changes.
        if (newH != cur) setState { copy(autoBarHalfMs = newH) }
    }

    /**
     * Calculate automatic bar half width.
     * Median deviation from currentAimTime of the last 30 attempts at the current accuracy, × 2,
     * clamped by clampBarHalf. Without attempts the middle of barHalfBounds is used.
     */
    private fun initAutoBarHalf() {
        // Accuracy is captured before the coroutine starts, so the query filters by the accuracy
        // in force when this was called.
        val acc = localStorage.accuracy

        viewModelScope.launch {
            // Any database failure becomes an empty list, which selects the midpoint fallback
            // below. Attempts are matched by accuracy ordinal, and the last 30 are taken in the
            // order the DAO returns them.
            val recentAttempts = runCatching {
                timeDatabase.tryDao().getAllAttempts()
                    .filter { it.accuracy == acc.ordinal }
                    .takeLast(30)
            }.getOrDefault(emptyList())

            val deviations = recentAttempts
                .map { abs(it.endTime - it.startTime - currentAimTime) }
                .sorted()
            // With an even count this takes the upper middle value. Deviations [4, 10, 22, 30]
            // give 22, doubled to 44, which snaps to 40 at CENTISECONDS.
            val median = if (deviations.isEmpty()) null else deviations[deviations.size / 2]

            val newHalf = if (median != null) {
                clampBarHalf(acc, median * 2.0)
            } else {
                // With no attempts the half bar is the midpoint of the bounds, for example (30 +
                // 400) / 2 = 215 at CENTISECONDS.
                val (min, max) = barHalfBounds(acc)
                (min + max) / 2
            }

            setState {
                copy(
                    autoBarHalfMs = newHalf,
                )
            }
        }
    }

    private fun currentWindowLimit(): Int? {
        // Null when the quest has no default N, even if it is adaptive. The -1 sentinel maps to
        // the default. Unlike getEffectiveN, this neither snaps nor writes storage.
        val baseline = quest().maxAttemptsDefault ?: return null
        val dynamic = localStorage.questCurrentN
        return if (dynamic == -1) baseline else dynamic
    }

    /**
     * Takes both clocks of the same touch. Uptime times the attempt, and wall time stamps the
     * stored start and end.
     */
    fun onStopwatchPress(touchWallMs: Long, touchUptimeMs: Long) {
        handleEvents(
            MainContract.Event.StopWatchButton.Press(
                touchWallMs = touchWallMs,
                touchUptimeMs = touchUptimeMs
            )
        )
    }

    override fun handleEvents(event: MainContract.Event) {
        when (event) {
            is MainContract.Event.StopWatchButton.Press -> {
                val touchWallMs = event.touchWallMs
                val touchUptimeMs = event.touchUptimeMs
                // One press does different work in each cycle state. IS_RUNNING measures and
                // saves, ON_STOP clears a result card or returns to ready, and ON_START begins an
                // attempt and possibly a session.
                when (viewState.value.stopWatchState) {
                    StopWatchCycle.IS_RUNNING -> {
                        // Start time and uptime anchor are captured now, because the coroutine
                        // below runs after later presses may have changed them.
                        val capturedStartTime = viewState.value.startTime
                        // Тайминг замера по uptime; wall — только когда
                        // uptime-якорь не задан.
                        val capturedStartUptime = attemptStartUptime
                        // Example: an anchor of 100000 and a touch uptime of 103012 give 3012 ms.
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
                        // Dithering applies only at MILLISECONDS accuracy. Every other accuracy
                        // gets 0.0 and keeps the raw duration.
                        val ditherHalfMs = if (localStorage.accuracy == Accuracy.MILLISECONDS) {
                            TouchRateEstimator.ditherHalfMs(localStorage.touchCellMs)
                        } else {
                            0.0
                        }
                        // A non-dithered attempt clears the cell index, so the next dithered
                        // attempt cannot echo a value from before it.
                        val duration = if (ditherHalfMs <= 0.0) {
                            lastDitherCellIndex = null
                            rawDuration
                        } else {
                            val aimMs = currentAimTime.toLong()
                            // Index of the rate cell holding this attempt's offset from the aim.
                            // Consecutive presses in the same cell reuse the previous value.
                            val rateCellIndex = Math.rint((rawDuration - aimMs) / cellMs).toInt()
                            val tolMs = getEffectiveToleranceMs()
                            val duration = if (lastDitherCellIndex == null || rateCellIndex != lastDitherCellIndex) {
                                // Fresh dither adds a random offset in the range from minus
                                // ditherHalfMs up to, but not including, plus ditherHalfMs, then
                                // rounds to a whole millisecond. With a half width of 2.5 and raw
                                // 3001, the result lies from 2998.5 to just under 3003.5 before
                                // rounding.
                                freshDither(ditherHalfMs, rawDuration)
                            } else {
                                val echo = lastDitherValueMs
                                // Эхо ровно в 1 мс от цели и вне допуска —
                                // дизерим заново.
                                val d = Math.abs(echo - aimMs)
                                // Example: aim 3000 and an echo of 3001 with a tolerance of 0
                                // forces a fresh dither. With a tolerance of 1 or more, the echo
                                // 3001 is kept.
                                if (d == 1L && d > tolMs) {
                                    freshDither(ditherHalfMs, rawDuration)
                                } else {
                                    echo
                                }
                            }
                            // Index and value are stored together, after the choice, for
                            // comparison on the next press.
                            lastDitherCellIndex = rateCellIndex
                            lastDitherValueMs = duration
                            duration
                        }
                        // The estimator's current cell size is persisted whenever it has an
                        // estimate, so later attempts and restarts start from it.
                        if (TouchRateEstimator.hasEstimate()) {
                            localStorage.putTouchCellMs(TouchRateEstimator.currentCellMs().toFloat())
                        }
                        // endTime — wall-время: старт по wall плюс длительность замера.
                        val endTimeStamp = capturedStartTime + duration
                        when {
                            // A too-short press plays a 200 ms error tone and leaves the stopwatch
                            // running. The generator is released after 300 ms. Any failure to
                            // create it is swallowed by runCatching.
                            duration < minAttemptDuration -> {
                                // too quick — error tone
                                runCatching { val toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, 100); toneGen.startTone(ToneGenerator.TONE_PROP_NACK, 200); viewModelScope.launch { try { delay(300) } finally { toneGen.release() } } }
                            }

                            // A press past the maximum changes nothing here. The tick handler has
                            // already returned the cycle to ON_START at that limit.
                            duration > maxAttemptDuration -> {
                                // over 4s — ignored
                            }

                            else -> {
                                // 2000..4000ms attempt
                                stopWatch.setState(StopWatchCycle.ON_STOP)
                                // The result text replaces the ticking text directly, and the
                                // stopwatch itself was told to stop just before.
                                val formattedResult = formatTime(duration, localStorage.accuracy)
                                _stopwatchTime.value = formattedResult
                                // Vibration and the ON_STOP state happen right away. Saving and
                                // scoring run in the coroutine below.
                                vibrationService.heavy()

                                setState {
                                    copy(endTime = endTimeStamp, stopWatchState = StopWatchCycle.ON_STOP)
                                }
                                viewModelScope.launch {
                                    // Waits for a session insert that may still be running, then
                                    // forgets the job so later stops do not wait again.
                                    pendingAddSession?.join()
                                    pendingAddSession = null
                                    // Falls back to the database when state has no session yet.
                                    // With neither, the coroutine ends and the attempt is neither
                                    // saved nor listed.
                                    val sessionId = viewState.value.currentSession?.id
                                        ?: getCurrentSessionId()?.id
                                        ?: return@launch

                                    // Прирост баланса вокруг этой попытки; дальше
                                    // передаём его только когда он положительный.
                                    val balanceBefore = serenityBalanceUseCase().first
                                    // The effective tolerance is stored with the attempt, so later
                                    // totals can judge each attempt by the tolerance it was made
                                    // under.
                                    addAttempt(
                                        sessionId,
                                        capturedStartTime,
                                        endTimeStamp,
                                        null,
                                        toleranceMs = getEffectiveToleranceMs(),
                                    )
                                    leaderboardSync.notifyNewAttempt()
                                    saveScmAfterAttempt()
                                    // The difference spans addAttempt and saveScmAfterAttempt.
                                    // Only a positive difference is passed on.
                                    val balanceAfter = serenityBalanceUseCase().first
                                    val prevAttemptScm =
                                        (balanceAfter - balanceBefore).takeIf { it > 0 }

                                    // Started in its own coroutine and not awaited. It uses
                                    // whichever session id state holds when it runs.
                                    loadMetrics()

                                    val realANR = decimalFormat.format(yourAnrUseCase())
                                    // A positive prevAttemptScm is written onto the entry at the
                                    // top of the list before the new attempt is added. Scoring,
                                    // victory checks and fail handling all happen inside this
                                    // call.
                                    addAttemptToList(duration, null, yourAnr = realANR, startTimestamp = capturedStartTime, endTimestamp = endTimeStamp, prevAttemptScm = prevAttemptScm)

                                    // Close session if max attempts reached
                                    val sess = viewState.value.currentSession?.copy(endTime = endTimeStamp)
                                    // The end time is copied onto the session in both branches,
                                    // and updateSession persists it.
                                    if (sess != null) {
                                        // Example: N of 10 closes the session on the tenth listed
                                        // attempt.
                                        val maxAttempts = getEffectiveN().takeIf { it > 0 } ?: MAX_ATTEMPTS_FALLBACK
                                        // The session-result card is not raised if this attempt
                                        // already triggered a hurray, fail, session or contraction
                                        // card inside addAttemptToList. In that case the session
                                        // only gets its new end time.
                                        if (viewState.value.attempts.size >= maxAttempts && !viewState.value.awaitingHurray && !viewState.value.awaitingFailResult && !viewState.value.awaitingSessionResult && !viewState.value.awaitingContractionResult) {
                                            setState {
                                                copy(
                                                    awaitingSessionResult = true,
                                                )
                                            }

                                            // Load comparison stats for the closed session
                                            // The comparison loads in its own coroutine so this
                                            // flow does not wait for it. The ON_STOP
                                            // session-result branch loads it again only if it is
                                            // still null.
                                            viewModelScope.launch {
                                                val stats = getSessionComparison(sess.id)
                                                setState { copy(sessionComparisonStats = stats) }
                                            }
                                        } else {
                                            setState {
                                                copy(
                                                    currentSession = sess,
                                                )
                                            }
                                        }
                                        // Persists the end time whether or not the session-result
                                        // card was raised.
                                        updateSession(sess)
                                    }
                                }
                            }
                        }
                    }

                    StopWatchCycle.ON_STOP -> {
                        // Checks run in this order: contraction, session result, fail, hurray.
                        // Only the first flag that is set is handled. Each handled case flushes
                        // the tick before resetAllResults drops the session, because flushTick
                        // needs that session.
                        when {
                            viewState.value.awaitingContractionResult -> {
                                // Contraction result visible — user presses → reset stopwatch.
                                flushTick()
                                // resetAllResults clears attempts and the session, so the next
                                // ON_START press creates a new session.
                                _stopwatchTime.value = timePlaceholder()
                                setState { resetAllResults() }
                                stopWatch.setState(StopWatchCycle.ON_START)
                            }

                            viewState.value.awaitingSessionResult -> {
                                // Session result visible — user presses → reset stopwatch
                                flushTick()
                                // The session id is read before resetAllResults sets
                                // currentSession to null.
                                val sess = viewState.value.currentSession
                                val sessionId = sess?.id
                                _stopwatchTime.value = timePlaceholder()
                                setState { resetAllResults() }
                                stopWatch.setState(StopWatchCycle.ON_START)
                                // Load comparison stats
                                if (viewState.value.sessionComparisonStats == null && sessionId != null) {
                                    // resetAllResults does not clear sessionComparisonStats, so
                                    // the check above sees the value the close-time coroutine may
                                    // already have loaded.
                                    viewModelScope.launch {
                                        val stats = getSessionComparison(sessionId)
                                        setState { copy(sessionComparisonStats = stats) }
                                    }
                                }
                            }

                            viewState.value.awaitingFailResult -> {
                                // Fail card visible — user presses → reset stopwatch
                                flushTick()
                                // Cheer-ups decide whether resetAllResults shows the fail card; it
                                // needs failCardData too. The sorry sound also needs celebration
                                // sounds to be enabled.
                                val cheerEnabled = localStorage.cheerUpsEnabled
                                _stopwatchTime.value = timePlaceholder()
                                setState { resetAllResults(showBubble = cheerEnabled) }
                                stopWatch.setState(StopWatchCycle.ON_START)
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
                                // A plain stop keeps the session and its attempts, so the next
                                // press continues the same session. startTime becomes 0 here,
                                // while resets use -1.
                                setState {
                                    copy(
                                        startTime = 0L,
                                        stopWatchState = StopWatchCycle.ON_START
                                    )
                                }
                                // Passes the state just written, which is ON_START.
                                stopWatch.setState(viewState.value.stopWatchState)
                            }
                        }
                    }

                    StopWatchCycle.ON_START -> {
                        // The wall time of the touch becomes both the attempt start and, if one is
                        // created, the session start.
                        val startTime = touchWallMs
                        // Uptime-якорь для тайминга замера.
                        attemptStartUptime = touchUptimeMs
                        // Clears the previous result text before ticking starts.
                        _stopwatchTime.value = timePlaceholder()

                        // Quest mismatch: the open session belongs to another level or task.
                        val sessForCheck = viewState.value.currentSession
                        // A mismatch with no open session is always false. On a mismatch the
                        // attempts and the session are dropped, so a new session starts below.
                        val questMismatch = sessForCheck != null &&
                            (sessForCheck.questLevelId != localStorage.currentLevelId ||
                                sessForCheck.questTaskId != localStorage.currentTaskId)

                        // On a quest mismatch the old attempts and session are dropped without a
                        // flushTick. The session check below then creates a new session for the
                        // current quest.
                        setState {
                            copy(
                                startTime = startTime,
                                stopWatchState = StopWatchCycle.IS_RUNNING,
                                attempts = if (questMismatch) emptyList() else attempts,
                                currentSession = if (questMismatch) null else currentSession,
                            )
                        }

                        stopWatch.setState(StopWatchCycle.IS_RUNNING)
                        // Ticking starts from the touch's uptime, matching the anchor the stop
                        // path measures against.
                        stopWatch.start(touchUptimeMs)
                        stopWatch.startMetronome()
                        stopWatch.startVibration()

                        // A session is created whenever state has none. That covers the first
                        // attempt, every attempt after a reset, and a quest mismatch.
                        if (viewState.value.currentSession == null) {
                            shownCheerUps.clear()
                            // Forces the first dithered attempt of the new session to draw a fresh
                            // value.
                            lastDitherCellIndex = null
                            // Stored so that a stop arriving before this finishes waits for the
                            // session instead of missing it.
                            pendingAddSession = viewModelScope.launch {
                                val level = localStorage.currentLevelId
                                val task = localStorage.currentTaskId
                                addSession(startTime, level, task)
                                analytics.logEvent("session_start", mapOf("level" to level, "task" to task))
                                // The session is read back after the insert. Its per-day number
                                // comes from all stored sessions, and a null session leaves the
                                // number null.
                                val session = getCurrentSessionId()
                                val sessionNumber = session?.let {
                                    val all = timeDatabase.sessionDao().getAllSessions()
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
                // Trigger, gap note and stats are read before the state is reset below, which
                // clears questCompletionStats.
                val trigger = viewState.value.pendingCheerUpTrigger
                val gapNote = viewState.value.pendingCheerUpInNGapNote
                val cheerEnabled = localStorage.cheerUpsEnabled
                val stats = viewState.value.questCompletionStats
                // Apply level-up routing NOW, when the arrival card is dismissed
                if (stats != null && stats.arrivalLevelId != 0) {
                    // A non-zero arrival level moves storage to the next quest, its accuracy and
                    // fresh adaptive parameters. When the game is finished, the arrival level is 0
                    // and storage stays as it is.
                    val newQuest = getCurrentQuest(stats.arrivalLevelId, stats.arrivalTaskId)
                    localStorage.putCurrentTaskId(newQuest.taskId)
                    localStorage.putCurrentLevelId(newQuest.levelId)
                    localStorage.putAccuracy(newQuest.accuracy)
                    resetQuestAdaptiveParams(newQuest)
                }
                // Read after the routing, so the reset state carries the new quest's accuracy.
                val newAccuracy = localStorage.accuracy
                if (trigger != CheerUpTrigger.NONE && cheerEnabled) {
                    // The bubble is composed after the routing, so quest() and subquestStep
                    // already describe the arrival quest.
                    val bubbleText = composeBubbleText(trigger, stats, inNGapNote = gapNote)
                    flushTick()
                    _stopwatchTime.value = timePlaceholder()
                    setState {
                        resetAllResults().copy(
                            displayGreetingView = false,
                            greetingViewText = "",
                            questCompletionStats = null,
                            accuracy = newAccuracy,
                            cheerUpTrigger = trigger,
                            cheerUpSpecificText = bubbleText,
                            startTime = 0,
                            stopWatchState = StopWatchCycle.ON_START,
                        )
                    }
                    // AFTER_GAME: enrich the bubble with totals over all stored attempts
                    // and sessions — attempt count, hits within tolerance and total
                    // active time — and re-render it.
                    if (trigger == CheerUpTrigger.AFTER_GAME) {
                        // This coroutine replaces the bubble text once totals are loaded. It
                        // counts a hit when an attempt lands within the larger of its stored
                        // tolerance and the resolution floor of its accuracy.
                        viewModelScope.launch {
                            val all = timeDatabase.tryDao().getAllAttempts()
                            val attemptsValue = all.size
                            val threesValue = all.count { a ->
                                val dur = a.endTime - a.startTime
                                abs(dur - currentAimTime) <= maxOf(
                                    a.toleranceMs,
                                    resolutionFloorMs(a.accuracy),
                                )
                            }
                            val sessions = timeDatabase.sessionDao().getAllSessions()
                            // Active time is summed over all sessions and truncated to minutes.
                            // For example, 150000 ms becomes 2 minutes and prints "2 min".
                            val totalMinutes = (sessions.sumOf { it.activeTimeMs } / 60_000L).toInt()
                            val enriched = composeBubbleText(
                                CheerUpTrigger.AFTER_GAME,
                                completionStats = stats,
                                attempts = attemptsValue,
                                threes = threesValue,
                                totalTime = formatPureTime(totalMinutes),
                                inNGapNote = gapNote,
                            )
                            setState { copy(cheerUpSpecificText = enriched) }
                        }
                    }
                } else {
                    // With no trigger, or cheer-ups disabled, the same reset runs but the bubble
                    // is cleared.
                    flushTick()
                    _stopwatchTime.value = timePlaceholder()
                    setState {
                        resetAllResults().copy(
                            displayGreetingView = false,
                            greetingViewText = "",
                            questCompletionStats = null,
                            accuracy = newAccuracy,
                            cheerUpTrigger = CheerUpTrigger.NONE,
                            cheerUpSpecificText = "",
                            startTime = 0,
                            stopWatchState = StopWatchCycle.ON_START,
                        )
                    }
                }
            }

            is MainContract.Event.FailCard.Close -> {
                val trigger = viewState.value.pendingCheerUpTrigger
                val cheerEnabled = localStorage.cheerUpsEnabled
                // The text is composed even when cheer-ups are off. In that case the trigger is
                // NONE and the text is carried in state alongside it.
                val bubbleText = composeBubbleText(trigger)
                // Closes only the fail card and returns to ON_START. It does not clear attempts or
                // the session.
                setState {
                    copy(
                        awaitingFailResult = false,
                        cheerUpTrigger = if (cheerEnabled) trigger else CheerUpTrigger.NONE,
                        cheerUpSpecificText = bubbleText,
                        displayFailCard = false,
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
                // The filter is saved before loading, and the new period's log replaces
                // displayedAttempts.
                localStorage.putPeriodFilter(event.filter)
                setState { copy(periodFilter = event.filter) }
                loadMetrics(filter = event.filter)
            }

            is MainContract.Event.OnScreenActive -> {
                // If a session is open and no tick is running, active time starts counting at
                // once.
                mainScreenActive = true
                startTickIfEligible()
            }

            is MainContract.Event.OnScreenInactive -> {
                // Flushes while mainScreenActive is still true; the order does not affect
                // flushTick.
                flushTick()
                mainScreenActive = false
            }

            is MainContract.Event.DismissCheerUp -> {
                // Clears both the visible trigger and the pending one, so a later card close
                // cannot bring back this cheer-up.
                setState {
                    copy(
                        cheerUpTrigger = CheerUpTrigger.NONE,
                        awaitingFailResult = false,
                        pendingCheerUpTrigger = CheerUpTrigger.NONE,
                        cheerUpSpecificText = "",
                        pendingCheerUpInNGapNote = false,
                    )
                }
            }

            is MainContract.Event.DismissWelcome -> {
                // User acknowledged the first-ever welcome modal — mark shown so it
                // never returns.
                localStorage.markWelcomeShown()
                setState {
                    copy(
                        showWelcome = false,
                    )
                }
            }

            is MainContract.Event.DismissSessionSummary -> {
                // Clears the stats, so a later session-result press will load them again.
                setState { copy(sessionComparisonStats = null) }
            }
        }
    }

    /**
     * Suspends until the comparison is loaded. The caller supplies the coroutine.
     */
    internal suspend fun loadSessionComparison(sid: Int) {
        val stats = getSessionComparison(sid)
        setState { copy(sessionComparisonStats = stats) }
    }

    // Jitters the raw duration by up to ±ditherHalfMs, rounded to whole milliseconds
    private fun freshDither(ditherHalfMs: Double, rawDuration: Long): Long =
        if (ditherHalfMs <= 0.0) rawDuration
        else kotlin.math.round(rawDuration + kotlin.random.Random.nextDouble(-ditherHalfMs, ditherHalfMs)).toLong()

    /**
     * Resets for a new attempt: clears attempts and the session, and resets start and end times
     * to -1 meaning unset; quest fields and the task text are refreshed from storage. With
     * showBubble (the fail branch, only when cheering is enabled) the fail card is shown when its
     * data is present; failCardData is read from the incoming state, which this copy does not clear.
     */
    private fun MainContract.State.resetAllResults(showBubble: Boolean = false): MainContract.State = copy(
        buttonResultType = ButtonResultType.NONE,
        errorPattern = ErrorPattern.NONE,
        attempts = emptyList(),
        displayedAttempts = if (periodFilter == PeriodFilter.SESSION) emptyList()
                   else displayedAttempts,
        taskTitle = taskDescription(),
        stopWatchState = StopWatchCycle.ON_START,
        startTime = -1L,
        endTime = -1L,
        currentSession = null,
        awaitingHurray = false,
        awaitingFailResult = false,
        awaitingSessionResult = false,
        awaitingContractionResult = false,
        currentQuest = quest(),
        questAimStr = aimTimeFormatted(),
        questToleranceStr = toleranceFormatted(),
        questToleranceMs = toleranceMsForBar(),
        questIsSubquest = isInSubquest(),
        questSubStep = subquestStep(),
        questWindowLimit = currentWindowLimit(),
        displayFailCard = showBubble && failCardData != null,
    )

    /**
     * The bubble text is built from the stored quest at call time, not from viewState. Optional
     * totals default to zero or empty, and only the AFTER_GAME enrichment passes them.
     */
    private fun composeBubbleText(
        trigger: CheerUpTrigger,
        completionStats: QuestCompletionStats? = null,
        attempts: Int = 0,
        threes: Int = 0,
        totalTime: String = "",
        inNGapNote: Boolean = false,
    ): String = CheerUpMessages.specificText(
        trigger,
        nextQuestLabel = run {
            val next = quest()
            val step = subquestStep()
            // The subquest label needs both a widened parameter and a step above 0. For example,
            // level 2, task 3, step 1 reads "SubQuest#2.3(1)".
            if (isInSubquest() && step > 0) {
                "SubQuest#${next.levelId}.${next.taskId}($step)"
            } else {
                "Quest #${next.levelId}.${next.taskId}"
            }
        },
        phaseDescription = if (trigger !in noPhaseTriggers) {
            describePhase(quest(), currentWindowLimit(), getEffectiveToleranceMs())
        } else {
            ""
        },
        completedLevelId = completionStats?.levelId ?: 0,
        nextPrecision = when {
            // A completed level of 2 or more maps to thousandths, level 1 to hundredths, and no
            // stats or level 0 to an empty string.
            completionStats?.levelId != null && completionStats.levelId >= 2 -> "thousandths"
            completionStats?.levelId != null && completionStats.levelId >= 1 -> "hundredths"
            else -> ""
        },
        attempts = attempts,
        trueThrees = threes,
        totalTimeStr = totalTime,
        arrivalLevelId = quest().levelId,
        arrivalTaskId = quest().taskId,
        phraseIndex = localStorage.nextCheerUpPhraseIndex(trigger.name),
        inNGapNote = inNGapNote,
    )

    private fun loadMetrics(filter: PeriodFilter = viewState.value.periodFilter, updateLog: Boolean = true) {
        viewModelScope.launch {
            // Failures inside the load are swallowed by runCatching, and state keeps its previous
            // metrics.
            runCatching {
                val currentSessionId = viewState.value.currentSession?.id

                // 1. Fetch metrics via UseCase
                val metrics = mainMetricsUseCase(filter, currentSessionId)

                // 2. Fetch Serenity Balance and Delta
                val serenityBalancePair = serenityBalanceUseCase()
                // 3. Fetch attempts for the main log
                // When the period filter is SESSION, reuse state.attempts instead of re-querying.
                val logAttemptsToDisplay = when {
                    // With updateLog false, the log shown stays as it is. The SESSION filter
                    // reuses the in-memory attempts instead of querying.
                    !updateLog -> viewState.value.displayedAttempts
                    filter == PeriodFilter.SESSION -> viewState.value.attempts
                    else -> getLogAttempts(filter, currentSessionId)
                }

                // The red and blue counts for the selected period are also saved to storage.
                localStorage.putBalance(metrics.redCount, metrics.blueCount)

                setState {
                    copy(
                        totalSerenityBalance = serenityBalancePair.first,
                        todaySerenityDelta = serenityBalancePair.second,
                        redCount = metrics.redCount,
                        blueCount = metrics.blueCount,
                        balanceSide = metrics.balanceSide,
                        trueThreeCount = metrics.trueThreeCount,
                        trueThreeHitRate = metrics.trueThreeHitRate,
                        geomMeanEarlyMs = metrics.geomMeanEarlyMs,
                        geomMeanLateMs = metrics.geomMeanLateMs,
                        geomMeanAbsoluteOffsetMs = metrics.geomMeanAbsoluteOffsetMs,
                        scaleMaxMs = metrics.scaleMaxMs,
                        distribBuckets = metrics.distribBuckets,
                        displayedAttempts = logAttemptsToDisplay,
                    )
                }
            }
        }
    }

    private fun getEffectiveN(): Int {
        val quest = quest()
        // A quest without maxAttemptsDefault has no attempt limit until an adaptive N stores one;
        // storage is not touched.
        val nStart = quest.maxAttemptsDefault ?: return if (quest.adaptiveN) localStorage.getQuestCurrentN() else -1
        val nStep = quest.adaptiveNStep
        // For a quest with a default N, the -1 sentinel is replaced by the default and written
        // back.
        val storedN = localStorage.getQuestCurrentN()

        // Sentinel -1 means "never initialized" → set N₀ and return it.
        if (storedN == -1) {
            localStorage.putQuestCurrentN(nStart)
            return nStart
        }

        // Enforce: effectiveN is always N₀ or a point on the N₀+k·δN staircase.
        // Valid values: N₀, N₀+δN, N₀+2δN, … — i.e. (value-N₀) % δN == 0 and value ≥ N₀.
        // Clamp < N₀ → N₀.  Snap values off the staircase up to the next step
        // (ceil to next multiple of δN + N₀).
        // Cap at N₀+2δN.
        val nMax = nStart + 2 * nStep
        // Example with a start N of 10 and a step of 5, capped at 20. A stored 7 becomes 10. A
        // stored 12 rounds up to 15. A stored 27 rounds up to 30 and is capped to 20.
        val effectiveN = when {
            storedN <= nStart -> nStart
            else -> {
                val steps = storedN - nStart
                nStart + ((steps + nStep - 1) / nStep) * nStep
            }
        }.coerceAtMost(nMax)

        // A snapped value is written back, so storage holds only staircase values after this call.
        if (effectiveN != storedN) {
            localStorage.putQuestCurrentN(effectiveN)
        }
        return effectiveN
    }

    private fun getEffectiveToleranceMs(): Int {
        val quest = quest()
        val tStart = quest.toleranceMsDefault
        val stepMs = toleranceStepMs(quest)
        val maxSteps = quest.toleranceStepsCap
        val tMax = tStart + maxSteps * stepMs

        // A non-adaptive quest always uses the default and never touches storage.
        val storedT = localStorage.getQuestCurrentToleranceMs()
        if (!quest.adaptiveT) return tStart

        // Enforce: effectiveT is always T₀ or a point on the T₀+m·Δt staircase.
        // Valid values: T₀, T₀+Δt, T₀+2Δt, … — i.e. (value-T₀) % Δt == 0 and value ≥ T₀.
        // Ceil values off the staircase to the NEXT upper step.
        // Cap at T₀+toleranceStepsCap·Δt.
        val effectiveT = when {
            // Example: default 30, step 10 and a cap of 3 steps give a maximum of 60. A stored 42
            // rounds up to 50, and a stored 75 rounds up to 80, which is capped to 60.
            storedT <= tStart -> tStart
            else -> {
                val steps = storedT - tStart
                tStart + ((steps + stepMs - 1) / stepMs) * stepMs
            }
        }.coerceAtMost(tMax)
        // Off-staircase or over-cap values are written back in snapped form.
        if (effectiveT != storedT) {
            localStorage.putQuestCurrentToleranceMs(effectiveT)
        }
        return effectiveT
    }

    /**
     * The tolerance step is one unit of the quest's own accuracy, for example 10 ms at
     * CENTISECONDS.
     */
    private fun toleranceStepMs(quest: Quest): Int = when (quest.accuracy) {
        Accuracy.SECONDS -> 1000
        Accuracy.DECISECONDS -> 100
        Accuracy.CENTISECONDS -> 10
        Accuracy.MILLISECONDS -> 1
    }

    /** Инициализирует параметры адаптивности квеста при первом запуске. */
    private fun initQuestParamsIfNeeded() {
        // Runs only while N holds the -1 sentinel. A quest without a default N stores -1 again, so
        // this repeats on later starts too. It also resets the tolerance and the window counters.
        if (localStorage.getQuestCurrentN() == -1) {
            val quest = viewState.value.currentQuest
            // Reads the quest that the init setState placed in state.
            localStorage.putQuestCurrentN(quest.maxAttemptsDefault ?: -1)
            localStorage.putQuestCurrentToleranceMs(quest.toleranceMsDefault)
            localStorage.putQuestWindowAttempts(0)
            localStorage.putQuestWindowWins(0)
        }
    }

    /** Сбрасывает параметры квеста к стартовым. */
    private fun resetQuestAdaptiveParams(newQuest: Quest) {
        // Called on level-up routing. The indulged flag is cleared too, so the next quest's
        // completion trigger starts from a clean state.
        localStorage.putQuestCurrentN(newQuest.maxAttemptsDefault ?: -1)
        localStorage.putQuestCurrentToleranceMs(newQuest.toleranceMsDefault)
        localStorage.putQuestWindowAttempts(0)
        localStorage.putQuestWindowWins(0)
        localStorage.putQuestWasIndulged(false)
    }

    /**
     * Runs when a window is used up without victory. It widens N and/or tolerance by one step,
     * clears the window counters and raises the fail card with before-and-after phase
     * descriptions.
     */
    private fun onQuestWindowFailure(quest: Quest) {
        val windowL = currentWindowLimit()
        val windowT = getEffectiveToleranceMs()

        // The phase data is captured before any parameter changes. Zero or missing timestamps are
        // ignored, and with none left the range is 0 to 0.
        val phaseAttempts = viewState.value.attempts
        val prevPhaseHuman = describePhase(quest, windowL, windowT)
        val phaseAttemptsBefore = phaseAttempts.size
        val phaseWinsBefore = phaseAttempts.count { it.isWin }
        val phaseFromMs = phaseAttempts.mapNotNull { it.startTimestamp }.filter { it > 0 }.minOrNull() ?: 0L
        val phaseToMs = phaseAttempts.mapNotNull { it.endTimestamp }.filter { it > 0 }.maxOrNull() ?: 0L

        // True while every adaptive dimension is still at its default. Non-adaptive dimensions
        // count as at baseline.
        val atBaseline =
            (!quest.adaptiveN || getEffectiveN() <= (quest.maxAttemptsDefault ?: Int.MAX_VALUE)) &&
                    (!quest.adaptiveT || getEffectiveToleranceMs() <= quest.toleranceMsDefault)
        val stepMs = if (quest.adaptiveT) toleranceStepMs(quest) else 0

        // Upper bounds the adaptive attempt count and tolerance may grow to
        val capN = if (!quest.adaptiveN) Int.MAX_VALUE
        else (quest.maxAttemptsDefault ?: quest.adaptiveNStep) + quest.adaptiveNStep * 2
        // Both caps match the maximum values that getEffectiveN and getEffectiveToleranceMs allow.
        // Without a default N, the cap is three steps.
        val capT = if (!quest.adaptiveT) 0
        else quest.toleranceMsDefault + quest.toleranceStepsCap * stepMs
        // Measured before the increase. Failing a window already at the cap selects the stalled
        // trigger.
        val wasAtCap = (quest.adaptiveN && getEffectiveN() >= capN) ||
                (quest.adaptiveT && getEffectiveToleranceMs() >= capT)

        if (quest.adaptiveN) {
            val current = getEffectiveN()
            val step = quest.adaptiveNStep
            // An adaptive quest without a default N stores -1 until its first failure. That
            // failure sets N to one step.
            val next = if (current == -1) step else current + step
            localStorage.putQuestCurrentN(min(capN, next))
        }
        if (quest.adaptiveT) {
            val nextT = getEffectiveToleranceMs() + stepMs
            localStorage.putQuestCurrentToleranceMs(min(capT, nextT))
        }
        // Remembered until resetQuestAdaptiveParams, so a later completion can report a simplified
        // quest.
        localStorage.putQuestWasIndulged(true)

        val nowAtCap = (quest.adaptiveN && localStorage.questCurrentN >= capN) ||
                (quest.adaptiveT && localStorage.questCurrentToleranceMs >= capT)

        // The next window starts from zero attempts, zero wins and no win positions.
        localStorage.putQuestWindowAttempts(0)
        localStorage.putQuestWindowWins(0)
        localStorage.putQuestWindowMaxErrorMs(0)
        localStorage.putQuestWindowLastWinIndex(0)
        localStorage.putQuestWindowFirstWinIndex(0)

        val cheerEnabled = localStorage.cheerUpsEnabled
        // Precedence matters. If one step both leaves the baseline and reaches the cap, the capped
        // trigger is chosen over the enter trigger.
        val trigger = when {
            wasAtCap -> CheerUpTrigger.AFTER_SUBQUEST_STALLED
            nowAtCap -> CheerUpTrigger.AFTER_SUBQUEST_CAPPED
            atBaseline -> CheerUpTrigger.AFTER_SUBQUEST_ENTER
            else -> CheerUpTrigger.AFTER_SUBQUEST_DEEPER
        }
        val newPhaseHuman = describePhase(quest, currentWindowLimit(), getEffectiveToleranceMs())
        // The card holds counts from before the change and both phase descriptions. It reaches the
        // screen through resetAllResults on the next press.
        val card = FailCardData(
            trigger = trigger,
            attempts = phaseAttemptsBefore,
            wins = phaseWinsBefore,
            prevPhaseDescription = prevPhaseHuman,
            newPhaseDescription = newPhaseHuman,
            levelId = quest.levelId,
            fromMs = phaseFromMs,
            toMs = phaseToMs
        )

        // The card is always attached, but the trigger is kept only while cheer-ups are enabled.
        setState {
            // The card is attached even when cheer-ups are off, but the pending trigger is then
            // NONE.
            copy(
                awaitingFailResult = true,
                pendingCheerUpTrigger = if (cheerEnabled) trigger else CheerUpTrigger.NONE,
                failCardData = card
            )
        }
    }

    private fun playHoorayIfAvailable() { playRawIfAvailable("hooray") }
    private fun playSorryIfAvailable() { playRawIfAvailable("sorry") }

    /**
     * The raw resource is looked up by name, and id 0 means it does not exist, so nothing plays. A
     * null player from create returns from this function. Other failures are swallowed by
     * runCatching.
     */
    private fun playRawIfAvailable(name: String) {
        val ctx = context.context
        val resId = ctx.resources.getIdentifier(name, "raw", ctx.packageName)
        if (resId != 0) {
            runCatching {
                val mediaPlayer = MediaPlayer.create(ctx, resId) ?: return
                activeSoundPlayers.add(mediaPlayer)
                mediaPlayer.setOnCompletionListener {
                    activeSoundPlayers.remove(it)
                    it.release()
                }
                mediaPlayer.start()
            }
        }
    }

    /**
     * Uses the default calendar and time zone, comparing year and day of year. Timestamps on
     * either side of local midnight count as different days.
     */
    private fun isSameCalendarDay(a: Long, b: Long): Boolean {
        val ca = Calendar.getInstance().apply { timeInMillis = a }
        val cb = Calendar.getInstance().apply { timeInMillis = b }
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) &&
                ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * 0 minutes gives "less than a minute", 59 gives "59 min", and 125 gives "2 h 5 min".
     */
    private fun formatPureTime(minutes: Int): String = when {
        minutes < 1 -> "less than a minute"
        minutes < 60 -> "$minutes min"
        else -> "${minutes / 60} h ${minutes % 60} min"
    }

    /**
     * Returns true when the quest counts as completed. That happens when the parameters were
     * already at their defaults, or when the window's wins were good enough to reset them to the
     * defaults. Otherwise it steps them back and returns false.
     */
    private fun onQuestWindowSuccess(quest: Quest): Boolean {
        val curN = getEffectiveN()
        val curT = getEffectiveToleranceMs()
        val nDefault = quest.maxAttemptsDefault ?: Int.MAX_VALUE
        val tDefault = quest.toleranceMsDefault
        val step = quest.adaptiveNStep
        val atBaselineN = !(quest.adaptiveN && curN > nDefault)
        val atBaselineT = !(quest.adaptiveT && curT > tDefault)

        // Window statistics are read before the counters are cleared below.
        val worstErrorMs = localStorage.questWindowMaxErrorMs
        val lastWinIndex = localStorage.questWindowLastWinIndex
        val firstWinIndex = localStorage.questWindowFirstWinIndex
        // The span covers the first to the last win. First win 3 and last win 7 give 5. Without a
        // valid first position, the last position stands in.
        val winSpan = if (firstWinIndex in 1..lastWinIndex) lastWinIndex - firstWinIndex + 1 else lastWinIndex

        localStorage.putQuestWindowAttempts(0)
        localStorage.putQuestWindowWins(0)
        localStorage.putQuestWindowMaxErrorMs(0)
        localStorage.putQuestWindowLastWinIndex(0)
        localStorage.putQuestWindowFirstWinIndex(0)

        if (atBaselineN && atBaselineT) {
            return true
        }

        // Wins good enough for the default settings: drop straight back to baseline
        val baselineQualityT = !(quest.adaptiveT && worstErrorMs > tDefault)
        // Example: with a default of 10, win spans from 1 to 10 qualify. A span of 13 does not.
        val baselineQualityN = !(quest.adaptiveN && winSpan !in 1..nDefault)
        if (baselineQualityT && baselineQualityN) {
            if (quest.adaptiveN) {
                localStorage.putQuestCurrentN(nDefault)
            }
            if (quest.adaptiveT) {
                localStorage.putQuestCurrentToleranceMs(tDefault)
            }
            return true
        }

        if (quest.adaptiveT && curT > tDefault) {
            val stepMs = toleranceStepMs(quest)
            // Tolerance rollback counts steps above tDefault from the worst win error: with stepMs
            // 50 and a worst error 120 above tDefault, winLevel is 3, newLevel is 2, and newT is
            // tDefault + 100, clamped so it never rises above curT.
            val winLevel = ceil((worstErrorMs - tDefault).coerceAtLeast(0).toDouble() / stepMs).toInt()
            val newLevel = (winLevel - 1).coerceAtLeast(0)
            val newT = (newLevel * stepMs + tDefault).coerceIn(tDefault, curT)
            localStorage.putQuestCurrentToleranceMs(newT)
        }
        if (quest.adaptiveN && curN > nDefault) {
            // Example with a default of 10, a step of 5 and current 20. A span of 17 is 7 over,
            // which gives level 2, so the new N is 15. With no valid last position, N drops by one
            // step.
            val coercedN = if (lastWinIndex in 1..curN) {
                val over = (winSpan - nDefault).coerceAtLeast(0)
                val winLevel = ceil(over.toDouble() / step).toInt()
                val newLevel = (winLevel - 1).coerceAtLeast(0)
                (newLevel * step + nDefault).coerceIn(nDefault, curN)
            } else {
                (curN - step).coerceAtLeast(nDefault)
            }
            localStorage.putQuestCurrentN(coercedN)
        }
        return false
    }

    private fun addAttemptToList(
        time: Long,
        deflection: Int?,
        yourAnr: String,
        startTimestamp: Long,
        endTimestamp: Long,
        prevAttemptScm: Double? = null
    ) {
        // State attempts are newest first. After the optional scm update, the list is reversed to
        // chronological order so the new attempt can be appended.
        val attempts = if (prevAttemptScm != null && viewState.value.attempts.isNotEmpty() && !viewState.value.attempts[0].isSessionHeader) {
            listOf(viewState.value.attempts[0].copy(scm = prevAttemptScm)) + viewState.value.attempts.drop(1)
        } else {
            viewState.value.attempts
        }
            .reversed()
            .toMutableList()
        val logBuffer = viewState.value.logBuffer
        // The error is the difference of the two values as formatTime renders them at the current
        // accuracy, in seconds. The sign is negative for early and positive for late.
        val error = formatTime(time, localStorage.accuracy).toDouble() -
                formatTime(currentAimTime.toLong(), localStorage.accuracy).toDouble()
        updateAutoBarHalf(error * 1000.0)
        // Округление ошибки с учётом точности
        val roundedError: Double = when (localStorage.accuracy) {
            Accuracy.SECONDS -> Math.rint(error)
            Accuracy.DECISECONDS -> Math.rint(error * 10) / 10.0
            Accuracy.CENTISECONDS -> Math.rint(error * 100) / 100.0
            Accuracy.MILLISECONDS -> Math.rint(error * 1000) / 1000.0
        }

        val deflectionUnits: Int? = when (localStorage.accuracy) {
            Accuracy.SECONDS -> deflection?.let { it / 1000 }
            Accuracy.DECISECONDS -> deflection?.let { it / 100 }
            Accuracy.CENTISECONDS -> deflection?.let { it / 10 }
            Accuracy.MILLISECONDS -> deflection
        }
        // The only call in this file passes a null deflection, so totalError equals roundedError
        // there.
        val totalError = roundedError + (deflectionUnits?.toDouble() ?: 0.0) * when (localStorage.accuracy) {
            Accuracy.SECONDS -> 1.0
            Accuracy.DECISECONDS -> 0.1
            Accuracy.CENTISECONDS -> 0.01
            Accuracy.MILLISECONDS -> 0.001
        }
        val toleranceMs = getEffectiveToleranceMs()
        // The 0.0005 margin absorbs floating error at the boundary. At CENTISECONDS with a 10 ms
        // tolerance, an error of 0.01 counts as a win.
        val isWin = kotlin.math.abs(totalError * 1000) <= toleranceMs + 0.0005
        val resultType = if (isWin) ButtonResultType.TRUE_THREE
        else if (totalError < 0) ButtonResultType.EARLY else ButtonResultType.LATE

        // Новая сессия если это первый выстрел в списке, но уже есть записи в логе
        val isFirstOfNewSession = viewState.value.attempts.isEmpty() && logBuffer.isNotEmpty()
        val attemptsInCurrentSession = viewState.value.attempts.size
        val displayNumberInt = attemptsInCurrentSession + 1
        val displayNumber = displayNumberInt.toLong()

        // 1. Сначала обновляем строчку старого выстрела (чтобы она встала на нужное место)
        val updatedLogBuffer = if (prevAttemptScm != null && logBuffer.isNotEmpty() && !logBuffer[0].isSessionHeader) {
            listOf(logBuffer[0].copy(scm = prevAttemptScm)) + logBuffer.drop(1)
        } else logBuffer

        // 2. Потом ищем близнеца в списке
        val prevAttempt = logBuffer.firstOrNull { !it.isSessionHeader }
        // A twin is a miss whose error magnitude equals the previous logged attempt's magnitude,
        // so -0.03 followed by +0.03 counts. The previous attempt may come from an earlier session
        // and may itself be a win.
        val twinShot = prevAttempt != null
                && !isWin
                && kotlin.math.abs(kotlin.math.abs(prevAttempt.error) - kotlin.math.abs(roundedError)) < 0.0005

        // Соседи: оба выстрела — промахи, и модули их ошибок отличаются ровно на один
        // шаг точности. Близнецов исключаем.
        val neighborStepSec = when (localStorage.accuracy) {
            Accuracy.SECONDS -> Double.MAX_VALUE  // в секундной точности соседей нет
            Accuracy.DECISECONDS -> 0.1
            Accuracy.CENTISECONDS -> 0.01
            Accuracy.MILLISECONDS -> 0.001
        }
        // Example at CENTISECONDS: two misses of 0.05 and 0.06 are neighbours. At SECONDS the step
        // is Double.MAX_VALUE, so no pair qualifies.
        val neighborShot = !twinShot && prevAttempt != null
                && !isWin && !prevAttempt.isWin
                && kotlin.math.abs(
            kotlin.math.abs(kotlin.math.abs(prevAttempt.error) - kotlin.math.abs(roundedError))
                    - neighborStepSec
        ) < 0.0005

        // Помечаем предыдущий выстрел как близнеца или соседа
        val taggedLogBuffer = if ((twinShot || neighborShot)) {
            // Reordering only happens in the first entry, so this is the same shot as prevAttempt.
            val prevIdx = updatedLogBuffer.indexOfFirst { !it.isSessionHeader }
            if (prevIdx >= 0) {
                val mutable = updatedLogBuffer.toMutableList()
                mutable[prevIdx] = if (twinShot) mutable[prevIdx].copy(twinShot = true)
                else mutable[prevIdx].copy(neighborShot = true)
                mutable
            } else updatedLogBuffer
        } else updatedLogBuffer

        // The new row carries the hand and accuracy in force when it is scored. Min and max flags
        // are filled in below.
        val newItem = SessionStatisticItemState(
            number = displayNumber,
            time = formatTime(time, localStorage.accuracy),
            error = roundedError,
            deflection = deflectionUnits,
            isMinimum = null,
            isMaximum = null,
            hand = localStorage.selectedHand.value,
            isWin = isWin,
            startTimestamp = startTimestamp,
            endTimestamp = endTimestamp,
            scm = null,
            twinShot = twinShot,
            neighborShot = neighborShot,
            accuracy = localStorage.accuracy
        )

        val sessionSeparator = if (isFirstOfNewSession) {
            val currentSessionNumber = viewState.value.currentSessionNumber
            // The number falls back to one more than the headers already in the log. Date and time
            // come from the device clock at scoring time.
            val sessionNum = currentSessionNumber ?: (logBuffer.count { it.isSessionHeader } + 1)
            val dayStr = SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault()).format(Date())
            val timeStr = SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(Date())
            val quest = viewState.value.currentQuest
            val total = getTasksCountForLevel(quest.levelId)
            val step = subquestStep()
            val questLabel = if (isInSubquest() && step > 0) {
                "SubQuest#${quest.levelId}.${quest.taskId}($step)"
            } else {
                "Level ${quest.levelId}. Quest ${quest.taskId} of $total"
            }
            SessionStatisticItemState(
                number = 0L,
                time = "",
                error = 0.0,
                deflection = null,
                isMinimum = null,
                isMaximum = null,
                isSessionHeader = true,
                sessionLabel = "Session #$sessionNum  ·  $questLabel  ·  $timeStr",
                sessionDateLabel = dayStr
            )
        } else null

        // Метка близнеца/соседа также должна проставиться в attempts (для статистики)
        if ((twinShot || neighborShot) && attempts.isNotEmpty()) {
            // In the chronological list, the last element is the previous attempt. An empty list,
            // as in a new session, skips the tagging.
            val lastIdx = attempts.size - 1
            attempts[lastIdx] = if (twinShot) attempts[lastIdx].copy(twinShot = true)
                                else attempts[lastIdx].copy(neighborShot = true)
        }

        attempts.add(newItem)

        // Refresh min/max across the full session.
        // Only when the session has 2+ attempts.
        if (attempts.size > 1) {
            // The flags are reset and reassigned by signed error, so the earliest miss is the
            // minimum. With a single attempt they stay null.
            attempts.forEach { it.isMinimum = null }
            attempts.forEach { it.isMaximum = null }
            attempts.minByOrNull { it.error }?.isMinimum = true
            attempts.maxByOrNull { it.error }?.isMaximum = true
        }

        val reversedAttempts = attempts.reversed()
        // The new row goes above its session header, and both go above the older log.
        val newLogBuffer = if (sessionSeparator != null) {
            listOf(newItem, sessionSeparator) + taggedLogBuffer
        } else {
            listOf(newItem) + taggedLogBuffer
        }

        // Анализ паттернов ошибок и пауз между выстрелами.
        val errorsChronological = attempts.map { it.error }
        // There is one pause per consecutive pair, so n attempts give n minus 1 pauses. A pair
        // with a missing timestamp contributes 0.
        val pausesMs = (1 until attempts.size).map { i ->
            val prev = attempts[i - 1]
            val curr = attempts[i]
            if (prev.endTimestamp > 0L && curr.startTimestamp > 0L) {
                curr.startTimestamp - prev.endTimestamp
            } else 0L
        }
        val detectedPattern = detectErrorPatterns(errorsChronological, pausesMs)

        // Счётчик выстрелов поддержки: на последнем выстреле сбрасываем сообщения
        // и ставим NONE.
        val prevAttemptsLeft = viewState.value.cheerUpAttemptsLeft
        // Example: 3 left becomes 2 and the text stays. 1 left ends the cheer-up and clears its
        // texts. 0 stays 0.
        val newAttemptsLeft = if (prevAttemptsLeft > 0) prevAttemptsLeft - 1 else 0
        val isCheeringExit = prevAttemptsLeft == 1

        if (isCheeringExit) {
            setState {
                copy(
                    yourAnr = yourAnr,
                    attempts = reversedAttempts,
                    buttonResultType = resultType,
                    displayedAttempts = if (periodFilter == PeriodFilter.SESSION) reversedAttempts else displayedAttempts,
                    logBuffer = newLogBuffer,
                    errorPattern = detectedPattern,
                    cheerUpTrigger = CheerUpTrigger.NONE,
                    cheerUpSpecificText = "",
                    cheerUpGeneralText = "",
                    cheerUpAttemptsLeft = 0
                )
            }
        } else {
            setState {
                copy(
                    yourAnr = yourAnr,
                    attempts = reversedAttempts,
                    buttonResultType = resultType,
                    displayedAttempts = if (periodFilter == PeriodFilter.SESSION) reversedAttempts else displayedAttempts,
                    logBuffer = newLogBuffer,
                    errorPattern = detectedPattern,
                    cheerUpAttemptsLeft = newAttemptsLeft
                    // Text stays visible.
                )
            }
        }

        // Close Encounters — промах ровно на tolerance + шаг точности
        val stepSec = when (localStorage.accuracy) {
            Accuracy.SECONDS -> Double.MAX_VALUE  // в секундной точности не бывает
            Accuracy.DECISECONDS -> 0.1
            Accuracy.CENTISECONDS -> 0.01
            Accuracy.MILLISECONDS -> 0.001
        }
        val tolSec = getEffectiveToleranceMs() / 1000.0
        val closeDistance = tolSec + stepSec
        // A close miss sits exactly one accuracy step outside the tolerance. With a 20 ms
        // tolerance at CENTISECONDS, an error of plus or minus 0.03 qualifies.
        val isClose = !isWin && kotlin.math.abs(kotlin.math.abs(totalError) - closeDistance) < 0.0005

        // Флаги близнеца, соседа и близкого промаха
        setState {
            // The close-miss flag is shown only when neither twin nor neighbour applies.
            copy(
                twinShotVisible = twinShot,
                neighborShotVisible = neighborShot,
                itWasCloseVisible = !twinShot && !neighborShot && isClose
            )
        }

        // Called after the new attempt is in state, so the victory check below sees it. The error
        // is passed as whole milliseconds, truncated, so 0.0124 s becomes 12.
        checkVictory(isWin, kotlin.math.abs(totalError * 1000).toInt())
    }

    private fun checkVictory(isWin: Boolean, errorMs: Int) {
        val currentQuest = viewState.value.currentQuest

        // Window counters are kept only for quests with a default N. Other quests judge victory
        // over all session attempts.
        if (currentQuest.maxAttemptsDefault != null) {
            val windowAttempts = localStorage.getQuestWindowAttempts() + 1
            localStorage.putQuestWindowAttempts(windowAttempts)
            if (isWin) {
                // Win positions are 1-based within the window. The first position is set once per
                // window, and the last is updated on every win.
                localStorage.putQuestWindowWins(localStorage.getQuestWindowWins() + 1)
                if (currentQuest.adaptiveT) {
                    val prevMax = localStorage.getQuestWindowMaxErrorMs()
                    if (errorMs > prevMax) {
                        localStorage.putQuestWindowMaxErrorMs(errorMs)
                    }
                }
                if (currentQuest.adaptiveN) {
                    if (localStorage.getQuestWindowFirstWinIndex() == 0) {
                        localStorage.putQuestWindowFirstWinIndex(windowAttempts)
                    }
                    localStorage.putQuestWindowLastWinIndex(windowAttempts)
                }
            } else {
                if (currentQuest.adaptiveT) {
                    // A miss clears the worst error, so the stored value covers only the wins
                    // since the last miss.
                    localStorage.putQuestWindowMaxErrorMs(0)
                }
            }
        }

        val sortedAttempts = viewState.value.attempts.sortedBy { it.number }
        val totalAttemptsInWindow = if (currentQuest.maxAttemptsDefault != null) {
            localStorage.getQuestWindowAttempts()
        } else {
            sortedAttempts.size
        }
        // When the stored window count exceeds the listed attempts, for example after a reset,
        // takeLast returns the whole list.
        val windowItems = sortedAttempts.takeLast(totalAttemptsInWindow)
        val wonItems = windowItems.filter { it.isWin }

        val isVictory =
            when (currentQuest.victory.victoryCondition) {
                VictoryCondition.SESSION -> {
                    wonItems.size >= currentQuest.victory.victoryCount
                }
                VictoryCondition.ROW -> {
                    var maxStreak = 0
                    var currentStreak = 0
                    // The -100 start means the first attempt never extends a streak. Numbers 4
                    // win, 5 win, 6 miss, 7 win give a best streak of 2.
                    var lastNum = -100L

                    windowItems.forEach { attempt ->
                        if (attempt.isWin) {
                            currentStreak = if (attempt.number == lastNum + 1) currentStreak + 1 else 1
                            if (currentStreak > maxStreak) maxStreak = currentStreak
                        } else {
                            currentStreak = 0
                        }
                        lastNum = attempt.number
                    }
                    maxStreak >= currentQuest.victory.victoryCount
                }
                VictoryCondition.IN_N -> {
                    // Uses the stored window win count rather than the list, so wins restored on
                    // cold start also count.
                    val wins = localStorage.getQuestWindowWins()
                    wins >= currentQuest.victory.victoryCount
                }
            }

        if (isVictory) {
            // Captured before onQuestWindowSuccess resets or steps back the parameters.
            val wasAtBaselineBeforeWin = !isInSubquest()
            val wasIndulgedBeforeWin = localStorage.getQuestWasIndulged()

            if (onQuestWindowSuccess(currentQuest)) {
                viewState.value.currentSession?.let {
                    viewModelScope.launch {
                        markSessionQuestComplete(it.id)
                    }
                }
                // Level 3 is treated as the last level. Example: level 2, task 5 of 5 arrives at
                // level 3, task 1. Finishing the last level's last task stores 0 and 0.
                val isLastLevel = currentQuest.levelId >= 3
                val isLastTask = currentQuest.taskId >= getTasksCountForLevel(currentQuest.levelId)
                val isAllDone = isLastLevel && isLastTask
                val sessionAttempts = viewState.value.attempts.size
                val sessionWins = viewState.value.attempts.count { it.isWin }
                val stats = QuestCompletionStats(
                    levelId = currentQuest.levelId,
                    taskId = currentQuest.taskId,
                    sessionAttempts = sessionAttempts,
                    sessionWins = sessionWins,
                    congratulationText = currentQuest.congratulationDescription ?: "",
                    arrivalLevelId = if (isAllDone) 0 else if (isLastTask) currentQuest.levelId + 1 else currentQuest.levelId,
                    arrivalTaskId = if (isAllDone) 0 else if (isLastTask) 1 else currentQuest.taskId + 1,
                    nextPrecisionLabel = when (currentQuest.levelId) {
                        1 -> "hundredths of a second: 3.00"
                        2 -> "thousandths of a second: 3.000"
                        else -> ""
                    },
                    isLevelComplete = isLastTask,
                    isGameComplete = isAllDone
                )
                // A level or game completion takes precedence over the subquest and
                // simplified-quest triggers.
                val trigger = when {
                    isAllDone -> CheerUpTrigger.AFTER_GAME
                    isLastTask -> CheerUpTrigger.AFTER_LEVEL
                    wasAtBaselineBeforeWin.not() -> CheerUpTrigger.AFTER_SUBQUEST_TO_BASELINE
                    wasIndulgedBeforeWin -> CheerUpTrigger.AFTER_SIMPLIFIED_QUEST_DONE
                    else -> CheerUpTrigger.AFTER_QUEST
                }
                val isNGap = wasAtBaselineBeforeWin.not() && currentQuest.adaptiveN
                setState {
                    copy(
                        questCompletionStats = stats,
                        displayGreetingView = true,
                        greetingViewText = currentQuest.congratulationDescription ?: "",
                        pendingCheerUpTrigger = trigger,
                        pendingCheerUpInNGapNote = isNGap
                    )
                }
                if (localStorage.getCelebrationSoundsEnabled()) playHoorayIfAvailable()
                analytics.logEvent(
                    when {
                        isAllDone -> "game_complete"
                        isLastTask -> "level_complete"
                        else -> "quest_complete"
                    },
                    mapOf(
                        "level" to currentQuest.levelId,
                        "task" to currentQuest.taskId,
                        "attempts" to sessionAttempts,
                        "wins" to sessionWins
                    )
                )
                // Ids are copied before the coroutine, because routing on greeting close can
                // change the stored quest and state.
                val enrichLevelId = currentQuest.levelId
                val enrichTaskId = currentQuest.taskId
                val enrichIsLastTask = isLastTask
                val enrichSessionId = viewState.value.currentSession?.id
                viewModelScope.launch {
                    val summary = getQuestSummary(enrichLevelId, enrichTaskId, enrichSessionId)

                    // Level-level rhythm stats (shown at level completion)
                    var levelAttempts = 0
                    var levelTrueThrees = 0
                    // Level totals are gathered only when the level is complete. An attempt counts
                    // as a hit within the larger of its stored tolerance and the resolution floor
                    // of its accuracy.
                    if (enrichIsLastTask) {
                        val levelSessions = timeDatabase.sessionDao().getSessionsByLevel(enrichLevelId)
                        val levelAttemptList = mutableListOf<TryDatabaseModel>()
                        for (session in levelSessions) {
                            levelAttemptList.addAll(timeDatabase.tryDao().getAttemptsBySessionId(session.id))
                        }
                        levelAttempts = levelAttemptList.size
                        levelTrueThrees = levelAttemptList.count { a ->
                            val tol = maxOf(a.toleranceMs, resolutionFloorMs(a.accuracy))
                            kotlin.math.abs((a.endTime - a.startTime) - currentAimTime) <= tol
                        }
                    }

                    // If the greeting was dismissed and the stats cleared in the meantime, the
                    // enrichment is dropped.
                    val s = viewState.value.questCompletionStats ?: return@launch
                    setState {
                        copy(
                            questCompletionStats = s.copy(
                                questDays = summary.questDays,
                                questPureTimeMinutes = summary.pureTimeMinutes,
                                scmEarned = summary.scmEarned,
                                questEarlyMs = summary.questEarlyMs,
                                overallEarlyMs = summary.overallEarlyMs,
                                questLateMs = summary.questLateMs,
                                overallLateMs = summary.overallLateMs,
                                hitRateQuestPct = summary.hitRateQuestPct,
                                hitRateOverallPct = summary.hitRateOverallPct,
                                levelAttempts = levelAttempts,
                                levelTrueThrees = levelTrueThrees,
                                sessPrecisionMs = summary.sessPrecisionMs,
                                histPrecisionMs = summary.histPrecisionMs,
                                sessLucky = summary.sessLucky,
                                histLucky = summary.histLucky,
                                sessFocusPct = summary.sessFocusPct,
                                histFocusPct = summary.histFocusPct,
                                sessConsistPct = summary.sessConsistPct,
                                histConsistPct = summary.histConsistPct,
                                sessPauseMin = summary.sessPauseMin,
                                histPauseMin = summary.histPauseMin,
                                sessExcitationMs = summary.sessExcitationMs,
                                histExcitationMs = summary.histExcitationMs,
                                sessInhibitionMs = summary.sessInhibitionMs,
                                histInhibitionMs = summary.histInhibitionMs
                            )
                        )
                    }
                }
            } else {
                // A step back also marks the session's quest complete. The hurray card waits for
                // the next press, with the step-back trigger if cheer-ups are on.
                viewState.value.currentSession?.let {
                    viewModelScope.launch {
                        markSessionQuestComplete(it.id)
                    }
                }
                val cheerEnabled = localStorage.getCheerUpsEnabled()
                setState {
                    copy(
                        awaitingHurray = true,
                        pendingCheerUpTrigger = if (cheerEnabled) CheerUpTrigger.AFTER_SUBQUEST_STEPBACK else CheerUpTrigger.NONE
                    )
                }
            }
        } else {
            // handle potential failure in fixed N
            if (currentQuest.maxAttemptsDefault != null) {
                val attempts = viewState.value.attempts.size
                val windowAttempts = localStorage.getQuestWindowAttempts()
                // The smaller count is used, so a window restarted mid-session is not failed by
                // attempts from before it. Example: N of 10 with 12 session attempts and 10 window
                // attempts fails.
                val effectiveAttempts = attempts.coerceAtMost(windowAttempts)
                val n = getEffectiveN()
                if (n > 0 && effectiveAttempts >= n) {
                    onQuestWindowFailure(currentQuest)
                }
            }
        }
    }
}
