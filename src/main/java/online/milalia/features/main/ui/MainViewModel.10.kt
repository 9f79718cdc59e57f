package online.milalia.features.main.ui

import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import online.milalia.core.BaseViewModel
import online.milalia.core.data.LocalStorageService
import online.milalia.core.telemetry.AnalyticsReporter
import online.milalia.core.utils.CheerUpTrigger
import online.milalia.core.utils.VictoryCondition
import online.milalia.core.utils.getTasksCountForLevel
import online.milalia.core.utils.resolutionFloorMs
import online.milalia.database.TimeDatabase
import online.milalia.database.TryDatabaseModel
import online.milalia.features.main.domain.QuestCompletionStats
import online.milalia.use_case.GetQuestSummaryUseCase
import online.milalia.use_case.MarkSessionQuestCompleteUseCase

@HiltViewModel
class MainViewModel @Inject constructor(
    private val markSessionQuestComplete: MarkSessionQuestCompleteUseCase,
    private val getQuestSummary: GetQuestSummaryUseCase,
    private val localStorage: LocalStorageService,
    private val timeDatabase: TimeDatabase,
    private val analytics: AnalyticsReporter
) : BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>() {

    private var currentAimTime: Int = 0

    private fun checkVictory(isWin: Boolean, errorMs: Int) {
        val currentQuest = viewState.value.currentQuest

        if (currentQuest.maxAttemptsDefault != null) {
            // The window counters are updated before the victory check below, so the current
            // attempt is already included when the window is read back.
            val windowAttempts = localStorage.getQuestWindowAttempts() + 1
            localStorage.putQuestWindowAttempts(windowAttempts)
            if (isWin) {
                localStorage.putQuestWindowWins(localStorage.getQuestWindowWins() + 1)
                if (currentQuest.adaptiveT) {
                    val prevMax = localStorage.getQuestWindowMaxErrorMs()
                    if (errorMs > prevMax) {
                        localStorage.putQuestWindowMaxErrorMs(errorMs)
                    }
                }
                if (currentQuest.adaptiveN) {
                    // Zero means no win yet in this window, so only the first win's 1-based
                    // attempt index is recorded; later wins move only the last index.
                    if (localStorage.getQuestWindowFirstWinIndex() == 0) {
                        localStorage.putQuestWindowFirstWinIndex(windowAttempts)
                    }
                    localStorage.putQuestWindowLastWinIndex(windowAttempts)
                }
            } else {
                if (currentQuest.adaptiveT) {
                    // Under adaptive T a single loss resets the largest winning error recorded for
                    // the window.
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
        // With a fixed window, only the last N stored attempts count toward victory, where N is
        // the persisted window counter; without one, every attempt in the session counts.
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
                    // Starts far below any real attempt number so the first win can never look
                    // consecutive to it.
                    var lastNum = -100L

                    windowItems.forEach { attempt ->
                        if (attempt.isWin) {
                            // A streak only extends when attempt numbers are consecutive, so a gap
                            // in numbering (for example 4 then 6) restarts the streak at 1 even if
                            // both are wins.
                            currentStreak = if (attempt.number == lastNum + 1) currentStreak + 1 else 1
                            if (currentStreak > maxStreak) maxStreak = currentStreak
                        } else {
                            // A loss breaks the streak; the next win restarts at 1 regardless of
                            // numbering.
                            currentStreak = 0
                        }
                        lastNum = attempt.number
                    }
                    maxStreak >= currentQuest.victory.victoryCount
                }
                VictoryCondition.IN_N -> {
                    // Counts wins from persisted storage rather than the session list, so wins
                    // from earlier sessions in the same window also count.
                    val wins = localStorage.getQuestWindowWins()
                    wins >= currentQuest.victory.victoryCount
                }
            }

        if (isVictory) {
            // Read before onQuestWindowSuccess runs, since that call can change subquest and
            // indulgence state that the cheer-up choice relies on.
            val wasAtBaselineBeforeWin = !isInSubquest()
            val wasIndulgedBeforeWin = localStorage.getQuestWasIndulged()

            if (onQuestWindowSuccess(currentQuest)) {
                viewState.value.currentSession?.let {
                    viewModelScope.launch {
                        markSessionQuestComplete(it.id)
                    }
                }
                // Level 3 is treated as the final level; finishing its last task ends the game,
                // and next level and task become 0.
                val isLastLevel = currentQuest.levelId >= 3
                val isLastTask = currentQuest.taskId >= getTasksCountForLevel(currentQuest.levelId)
                val isAllDone = isLastLevel && isLastTask
                val sessionAttempts = viewState.value.attempts.size
                val sessionWins = viewState.value.attempts.count { it.isWin }
                val stats = QuestCompletionStats(
                    levelId = currentQuest.levelId,
                    taskId = currentQuest.taskId,
                    attemptsCount = sessionAttempts,
                    successesCount = sessionWins,
                    congratulationText = currentQuest.congratulationDescription ?: "",
                    nextLevel = if (isAllDone) 0 else if (isLastTask) currentQuest.levelId + 1 else currentQuest.levelId,
                    nextTask = if (isAllDone) 0 else if (isLastTask) 1 else currentQuest.taskId + 1,
                    precisionText = when (currentQuest.levelId) {
                        1 -> "hundredths of a second: 3.00"
                        2 -> "thousandths of a second: 3.000"
                        else -> ""
                    },
                    isLevelComplete = isLastTask,
                    isGameComplete = isAllDone
                )
                // Order sets precedence: game end beats level end, which beats a return from a
                // subquest, which beats an indulged quest.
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
                        showCongratulations = false,
                        showVictory = false,
                        showQuestCompletion = true,
                        showLevelVictory = stats.isLevelComplete && stats.isGameComplete.not(),
                        showGameFinished = stats.isGameComplete,
                        pendingCheerUpForTrigger = trigger,
                        nGapCheerUpNote = if (isNGap) "N changed — check quest rules" else null
                    )
                }
                // The sound is played only after the completion state is set.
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
                // The quest fields are copied into locals before launching, so the coroutine uses
                // this quest's values even if state changes before it runs.
                val enrichLevelId = currentQuest.levelId
                val enrichTaskId = currentQuest.taskId
                val enrichIsLastTask = isLastTask
                val enrichSessionId = viewState.value.currentSession?.id
                viewModelScope.launch {
                    val summary = getQuestSummary(enrichLevelId, enrichTaskId, enrichSessionId)

                    // Level-level rhythm stats (shown at level completion)
                    var levelAttempts = 0
                    var levelTrueThrees = 0
                    // The level-wide scan reads every session of the level and each of its
                    // attempts, so it runs only when the level was just completed.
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

                    // Stops if the completion stats were cleared before the summary loaded, so a
                    // dismissed dialog is not filled in again.
                    val s = viewState.value.questCompletionStats ?: return@launch
                    setState {
                        copy(
                            questCompletionStats = s.copy(
                                questDays = summary.questDays,
                                pureTimeMinutes = summary.pureTimeMinutes,
                                scmEarned = summary.scmEarned,
                                questEarlyMs = summary.questEarlyMs,
                                overallEarlyMs = summary.overallEarlyMs,
                                questLateMs = summary.questLateMs,
                                overallLateMs = summary.overallLateMs,
                                questHitRatePct = summary.hitRateQuestPct,
                                overallHitRatePct = summary.hitRateOverallPct,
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
                // Marking the session complete happens in both branches, whether or not the window
                // counted as a success.
                viewState.value.currentSession?.let {
                    viewModelScope.launch {
                        markSessionQuestComplete(it.id)
                    }
                }
                val cheerEnabled = localStorage.getCheerUpsEnabled()
                setState {
                    copy(
                        showCongratulations = true,
                        showVictory = true,
                        pendingCheerUpForTrigger = if (cheerEnabled) CheerUpTrigger.AFTER_QUEST else null
                    )
                }
            }
        } else {
            // handle potential failure in fixed N
            if (currentQuest.maxAttemptsDefault != null) {
                val attempts = viewState.value.attempts.size
                val windowAttempts = localStorage.getQuestWindowAttempts()
                // The session count is capped by the window counter, so attempts made before the
                // window began are not counted toward N.
                val effectiveAttempts = attempts.coerceAtMost(windowAttempts)
                val n = getEffectiveN()
                // A window fails only when N is positive and reached; an N of 0 or less never
                // triggers failure.
                if (n > 0 && effectiveAttempts >= n) {
                    onQuestWindowFailure(currentQuest)
                }
            }
        }
    }

}
