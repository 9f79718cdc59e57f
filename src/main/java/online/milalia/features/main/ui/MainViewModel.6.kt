package online.milalia.features.main.ui

import online.milalia.core.BaseViewModel
import online.milalia.core.data.LocalStorageService
import online.milalia.core.utils.Accuracy
import online.milalia.core.utils.ButtonResultType
import online.milalia.core.utils.CheerUpTrigger
import online.milalia.core.utils.ErrorPattern
import online.milalia.core.utils.PeriodFilter
import online.milalia.core.utils.Quest
import online.milalia.core.utils.StopWatchCycle

class MainViewModel(
    private val solutionRepository: SolutionRepository,
    private val localStorage: LocalStorageService
) : BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>() {

    /**
     * Starts with an all-zero quest; the real quest is filled in when accuracy is reported.
     */
    override fun setInitialState(): MainContract.State = MainContract.State(
        selectedHand = localStorage.getSelectedHand(),
        currentQuest = Quest(0.0, 0.0, 0.0),
        buttonResultType = ButtonResultType.NONE
    )

    /**
     * Read from storage on every call, so each use sees the latest aim time, tolerance and success
     * rate.
     */
    private val quest: () -> Quest = {
        Quest(
            localStorage.aimTime,
            localStorage.tolerance,
            localStorage.questSuccessRate
        )
    }

    /**
     * With progression on, a mindset quest's display name wins; without one, or with progression
     * off, the text comes from the aim time.
     */
    private val taskDescription: () -> String = {
        if (localStorage.progressionEnabled)
            localStorage.mindsetQuest?.displayName ?: Quest.taskDescription(localStorage.aimTime)
        else
            Quest.taskDescription(localStorage.aimTime)
    }


    /**
     * Builds the cheer bubble text from the current state and stored display settings; the
     * optional arguments add parts only when set, and the defaults add none.
     */
    fun composeBubbleText(
        trigger: CheerUpTrigger,
        stats: QuestCompletionStats? = null,
        fatigueOffsetMs: Int = 0,
        effectiveAimMsValue: Int = 0,
        recommendationText: String? = null,
        acceptedRecommendation: Boolean = false
    ): String {
        // The bubble opens with either a plain cheer line or a detailed line built from the
        // effective aim time, depending on the current format.
        val base = when (viewState.value.bubbleArtifactFormat) {
            online.milalia.core.utils.BubbleArtifactFormat.TEXT -> online.milalia.core.utils.cheerLine(trigger = trigger)
            online.milalia.core.utils.BubbleArtifactFormat.BINARY_DETAILED ->
                online.milalia.core.utils.binaryArtifactLine(
                    trigger = trigger,
                    taskTimeMs = effectiveAimMsValue
                )
        }
        val statsLine = if (stats != null) {
            // Whole minutes print as "Nmin", anything else as truncated seconds: 120000 gives
            // "2min", 90500 gives "90s".
            val minMs = if (stats.minMs % 60_000 == 0L) "${stats.minMs / 60_000}min" else "${stats.minMs / 1000}s"
            "(aim: $minMs ± ${stats.tolerancePercent}% — ${stats.completions} attempts, ${stats.successRate}% success)"
        } else null
        // Clamped at zero so a sessionStartTime later than the current clock never yields a
        // negative elapsed time.
        val elapsedMs = (System.currentTimeMillis() - viewState.value.sessionStartTime).coerceAtLeast(0L)
        val elapsedS = elapsedMs / 1000L
        // Formats as minutes and zero-padded seconds, so 125 seconds shows as "2:05".
        val sessionElapsedLine = "${elapsedS / 60}:${"%02d".format(elapsedS % 60)}"
        val suffix = buildString {
            // Suffix parts are appended in a fixed order: acceptance note, recommendation, stats,
            // elapsed time, fatigue offset, then profile.
            if (acceptedRecommendation) append(" Updated task and tolerance.")
            // Null or blank recommendation text adds nothing.
            recommendationText?.takeIf { it.isNotBlank() }?.let { text ->
                append("\n\nRECOMMENDATION\n$text")
            }
            // The stats line is only built when stats are passed, so showStats alone adds nothing.
            if (localStorage.showStats && statsLine != null) append("\n\n$statsLine")
            if (localStorage.showTimers) append("\n$sessionElapsedLine")
            if (localStorage.showTimers && fatigueOffsetMs != 0) {
                // Positive offsets get an explicit plus sign; negative ones already carry the
                // minus from formatting. 1500 shows as "+1.5s", -2300 as "-2.3s".
                val signed = if (fatigueOffsetMs > 0) "+${"%.1f".format(fatigueOffsetMs / 1000.0)}" else "${"%.1f".format(fatigueOffsetMs / 1000.0)}"
                append("\nFatigue offset: ${signed}s")
            }
            if (localStorage.showTimers) {
                // With a diagnostic session and stats present, the profile base is three times the
                // plain aim, ignoring progression; otherwise it comes from effectiveAimMs.
                val profileMs = if (localStorage.diagnosticSessionEnabled && stats != null)
                    (quest.invoke().aimMs * 3).coerceAtLeast(0)
                else
                    online.milalia.core.utils.effectiveAimMs(quest.invoke(), localStorage.progressionEnabled, localStorage.mindsetQuest)
                // Medium and Hard are fixed multiples of the base: a 1000 ms base gives 1000, 2000
                // and 4000 ms.
                append("\nProfile: Easy ${profileMs.toLong().formatTime()}  Medium ${(profileMs * 2).toLong().formatTime()}  Hard ${(profileMs * 4).toLong().formatTime()}")
            }
        }
        return base + suffix
    }

    private companion object {
        // ── State-reducer helpers ─────────────────────────────────────────────

        private fun handleEvents_startRunning(
            questMismatch: Boolean,
            startTime: Long,
            state: MainContract.State
        ) = state.copy(
            timerCycle = StopWatchCycle.IS_RUNNING,
            attempts = if (questMismatch) emptyList() else state.attempts,
            currentSession = if (questMismatch) null else state.currentSession,
            startAttemptTime = startTime,
        )

        // Jitters the raw duration by up to ±ditherHalfMs, rounded to whole milliseconds
        private fun freshDither(ditherHalfMs: Double, rawDuration: Long): Long =
            if (ditherHalfMs <= 0.0) rawDuration
            else kotlin.math.round(rawDuration + kotlin.random.Random.nextDouble(-ditherHalfMs, ditherHalfMs)).toLong()

        /**
         * Records the end time and moves the timer into its stop phase; other state is left as is.
         */
        private fun handleEvents_stopped(
            endTime: Long,
            state: MainContract.State
        ) = state.copy(
            timerCycle = StopWatchCycle.ON_STOP,
            endAttemptTime = endTime,
        )

        /**
         * Resets for a new attempt and, only when cheering is enabled, shows a bubble for the
         * pending trigger. The bubble text is built from the view model's current state, not from
         * the state passed in.
         */
        private fun handleEvents_startWithCheer(
            viewModel: MainViewModel,
            cheerEnabled: Boolean,
            pending: CheerUpTrigger,
            state: MainContract.State
        ) = state.copy(
            buttonResultType = ButtonResultType.NONE,
            errorPattern = ErrorPattern.NONE,
            pending = if (cheerEnabled) pending else CheerUpTrigger.NONE,
            cheerBubbleText = if (cheerEnabled) viewModel.composeBubbleText(pending) else "",
            cheerBubbleTimerS = if (cheerEnabled) 1 else 0,
            cheerTrigger = CheerUpTrigger.NONE,
            attempts = emptyList(),
            displayedAttempts = if (viewModel.viewState.value.periodFilter == PeriodFilter.SESSION) emptyList()
                       else viewModel.viewState.value.displayedAttempts,
            targetText = viewModel.taskDescription(),
            timerCycle = StopWatchCycle.ON_START,
            startAttemptTime = -1L,
            endAttemptTime = -1L,
            currentSession = null,
            cheerRestartPending = false,
            questAimTimeFormatted = viewModel.aimTimeFormatted(),
            questToleranceFormatted = viewModel.toleranceFormatted(),
            questToleranceMsForBar = viewModel.toleranceMsForBar(),
            questInSubquest = viewModel.isInSubquest(),
            questSubquestStep = viewModel.subquestStep(),
            questWindowLimitMs = viewModel.currentWindowLimit(),
        )

        /**
         * Plain restart: clears attempts and the session, and resets start and end times to -1
         * meaning unset. Quest fields and target text are not refreshed here.
         */
        private fun handleEvents_start(
            viewModel: MainViewModel,
            state: MainContract.State
        ) = state.copy(
            buttonResultType = ButtonResultType.NONE,
            errorPattern = ErrorPattern.NONE,
            attempts = emptyList(),
            displayedAttempts = if (viewModel.viewState.value.periodFilter == PeriodFilter.SESSION) emptyList()
                       else viewModel.viewState.value.displayedAttempts,
            timerCycle = StopWatchCycle.ON_START,
            startAttemptTime = -1L,
            endAttemptTime = -1L,
            currentSession = null,
            restartPending = false,
        )

        /**
         * failCardVisible reads failCardData from the incoming state, which this copy does not
         * clear.
         */
        private fun handleEvents_startWithFailCard(
            viewModel: MainViewModel,
            cheerEnabled: Boolean,
            state: MainContract.State
        ): MainContract.State {
            // Fail card data is kept; it only decides whether the card is shown
            return state.copy(
                buttonResultType = ButtonResultType.NONE,
                errorPattern = ErrorPattern.NONE,
                attempts = emptyList(),
                displayedAttempts = if (viewModel.viewState.value.periodFilter == PeriodFilter.SESSION) emptyList()
                           else viewModel.viewState.value.displayedAttempts,
                targetText = viewModel.taskDescription(),
                timerCycle = StopWatchCycle.ON_START,
                startAttemptTime = -1L,
                endAttemptTime = -1L,
                currentSession = null,
                failCardRestartPending = false,
                questAimTimeFormatted = viewModel.aimTimeFormatted(),
                questToleranceFormatted = viewModel.toleranceFormatted(),
                questToleranceMsForBar = viewModel.toleranceMsForBar(),
                questInSubquest = viewModel.isInSubquest(),
                questSubquestStep = viewModel.subquestStep(),
                questWindowLimitMs = viewModel.currentWindowLimit(),
                failCardVisible = cheerEnabled && state.failCardData != null,
            )
        }

        /**
         * Start times are kept here and the flag is shown; only the restart marker is cleared.
         */
        private fun handleEvents_startWithFlag(
            viewModel: MainViewModel,
            state: MainContract.State
        ) = state.copy(
            buttonResultType = ButtonResultType.NONE,
            attempts = emptyList(),
            displayedAttempts = if (viewModel.viewState.value.periodFilter == PeriodFilter.SESSION) emptyList()
                       else viewModel.viewState.value.displayedAttempts,
            timerCycle = StopWatchCycle.ON_START,
            currentSession = null,
            showFlag = true,
            flagRestartPending = false,
        )

        /**
         * Returns the timer to its start phase without touching attempts or the session.
         */
        private fun handleEvents_resetStart(state: MainContract.State) =
            state.copy(
                buttonResultType = ButtonResultType.NONE,
                timerCycle = StopWatchCycle.ON_START,
                startAttemptTime = -1L,
                endAttemptTime = -1L,
            )

        /**
         * Like accuracyChanged, but also sets the pending trigger and a fresh bubble with a
         * one-second timer.
         */
        private fun handleEvents_accuracyWithBubble(
            viewModel: MainViewModel,
            accuracy: Accuracy,
            pending: CheerUpTrigger,
            bubbleText: String,
            state: MainContract.State
        ) = state.copy(
            accuracy = accuracy,
            targetText = viewModel.taskDescription(),
            showFlag = false,
            peripheralError = null,
            currentQuest = viewModel.quest(),
            pending = pending,
            cheerBubbleText = bubbleText,
            cheerBubbleExtraText = "",
            cheerBubbleTimerS = 1,
            cheerTrigger = CheerUpTrigger.NONE,
            bubbleDismissed = false,
            questAimTimeFormatted = viewModel.aimTimeFormatted(),
            questToleranceFormatted = viewModel.toleranceFormatted(),
            questToleranceMsForBar = viewModel.toleranceMsForBar(),
            questInSubquest = viewModel.isInSubquest(),
            questSubquestStep = viewModel.subquestStep(),
            questWindowLimitMs = viewModel.currentWindowLimit(),
        )

        /**
         * Refreshes every quest-derived field from storage so the display matches the latest
         * settings.
         */
        private fun handleEvents_accuracyChanged(
            viewModel: MainViewModel,
            accuracy: Accuracy,
            state: MainContract.State
        ) = state.copy(
            accuracy = accuracy,
            targetText = viewModel.taskDescription(),
            showFlag = false,
            peripheralError = null,
            currentQuest = viewModel.quest(),
            cheerTrigger = CheerUpTrigger.NONE,
            bubbleDismissed = false,
            questAimTimeFormatted = viewModel.aimTimeFormatted(),
            questToleranceFormatted = viewModel.toleranceFormatted(),
            questToleranceMsForBar = viewModel.toleranceMsForBar(),
            questInSubquest = viewModel.isInSubquest(),
            questSubquestStep = viewModel.subquestStep(),
            questWindowLimitMs = viewModel.currentWindowLimit(),
        )

        /**
         * When cheering is off, the bubble is cleared instead of shown; the fail card is always
         * hidden and its data dropped.
         */
        private fun handleEvents_cheerBubble(
            cheerEnabled: Boolean,
            pending: CheerUpTrigger,
            bubbleText: String,
            state: MainContract.State
        ) = state.copy(
            pending = if (cheerEnabled) pending else CheerUpTrigger.NONE,
            cheerBubbleText = if (cheerEnabled) bubbleText else "",
            cheerBubbleTimerS = if (cheerEnabled) 1 else 0,
            cheerTrigger = CheerUpTrigger.NONE,
            failCardVisible = false,
            failCardData = null,
        )

        /**
         * The cast throws if the event is not SelectHand; callers must route only that event here.
         */
        private fun handleEvents_selectHand(event: MainContract.Event, state: MainContract.State) =
            state.copy(selectedHand = (event as MainContract.Event.SelectHand).hand)

        /**
         * The cast throws if the event is not SelectPeriod.
         */
        private fun handleEvents_selectPeriod(event: MainContract.Event, state: MainContract.State) =
            state.copy(periodFilter = (event as MainContract.Event.SelectPeriod).filter)

        private fun handleEvents_loadHand(viewModel: MainViewModel, state: MainContract.State) =
            state.copy(selectedHand = viewModel.localStorage.getSelectedHand())

        private fun handleEvents_clearCheer(state: MainContract.State) = state.copy(
            pending = CheerUpTrigger.NONE,
            cheerBubbleText = "",
            cheerBubbleExtraText = "",
            cheerBubbleTimerS = 0,
            pendingRecommendation = null,
        )

        private fun handleEvents_reset(state: MainContract.State) =
            state.copy(
                isRunning = false,
            )
    }
}
