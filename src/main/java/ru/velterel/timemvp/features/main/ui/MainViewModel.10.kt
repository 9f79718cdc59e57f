/*
 * Decides what happens after each attempt in the timing game. checkVictory first updates the
 * quest's attempt-window counters in localStorage, then counts wins from the current view state
 * according to the quest's victory condition. On success it either marks the session complete and
 * stays on the same quest, or builds completion stats, shows the completion dialog, logs analytics
 * and fills in detailed stats later from the database. Without a win, a quest that has an attempt
 * limit is checked for exhaustion against getEffectiveN. The counters are updated before any
 * counting, so the IN_N condition and the exhaustion check already include the current attempt.
 */
package ru.velterel.timemvp.features.main.ui

import androidx.lifecycle.viewModelScope
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.launch
import ru.velterel.timemvp.core.BaseViewModel
import ru.velterel.timemvp.core.data.LocalStorageService
import ru.velterel.timemvp.core.telemetry.AnalyticsReporter
import ru.velterel.timemvp.core.utils.CheerUpTrigger
import ru.velterel.timemvp.core.utils.VictoryCondition
import ru.velterel.timemvp.core.utils.getTasksCountForLevel
import ru.velterel.timemvp.core.utils.resolutionFloorMs
import ru.velterel.timemvp.database.TimeDatabase
import ru.velterel.timemvp.features.main.domain.QuestCompletionStats
import ru.velterel.timemvp.use_case.GetQuestSummaryUseCase
import ru.velterel.timemvp.use_case.MarkSessionQuestCompleteUseCase

class MainViewModel(
    private val localStorage: LocalStorageService,
    private val markSessionQuestComplete: MarkSessionQuestCompleteUseCase,
    private val getQuestSummary: GetQuestSummaryUseCase,
    private val timeDatabase: TimeDatabase,
    private val analytics: AnalyticsReporter,
) : BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>() {
    
    /**
     * Target duration, read from storage when the view model is built. It is the aim that
     * level-wide attempts are measured against when counting true threes.
     */
    private var currentAimTime: Int = localStorage.getAimTime()

    /**
     * isWin is the outcome of the attempt just made, and errorMs is its error. The method assumes
     * that attempt is already in state.attempts, and it must run once per attempt because it
     * increments the stored counters.
     */
    private fun checkVictory(isWin: Boolean, errorMs: Int) {
        val state = getViewState().value
        val quest = state.currentQuest
        
        // Сохраняем статистику окна попыток квеста
        if (quest.maxAttemptsDefault != null) {
            // The counter is increased before the win branch, so the win indexes below are 1-based
            // positions of this attempt within the window.
            localStorage.questWindowAttempts = localStorage.questWindowAttempts + 1
            if (isWin) {
                localStorage.questWindowWins = localStorage.questWindowWins + 1
                
                // Track max error for adaptive T
                if (quest.adaptiveT) {
                    val currentMax = localStorage.questWindowMaxErrorMs
                    if (errorMs > currentMax) {
                        localStorage.questWindowMaxErrorMs = errorMs
                    }
                }

                // Track first and last win index for adaptive N
                if (quest.adaptiveN) {
                    // The value 0 means no win yet, and it can't be a real index because attempts
                    // were already incremented. For example, wins on window attempts 3 and 5 leave
                    // first=3 and last=5.
                    if (localStorage.questWindowFirstWinIndex == 0) {
                        localStorage.questWindowFirstWinIndex = localStorage.questWindowAttempts
                    }
                    localStorage.questWindowLastWinIndex = localStorage.questWindowAttempts
                }
            }

            // Adaptive T resets on failure
            if (!isWin && quest.adaptiveT) {
                // A miss clears the max error, so only wins since the last failure feed adaptive
                // T.
                localStorage.questWindowMaxErrorMs = 0
            }
        }
        
        // Получаем данные для проверки победы (именно те, что сейчас в стейте)
        val attempts = state.attempts.sortedBy { it.number }
        
        // For quests with an attempt limit, the window is the stored number of attempts since the
        // window began. Otherwise every attempt in state counts.
        val windowSize = if (quest.maxAttemptsDefault != null) {
            localStorage.questWindowAttempts
        } else {
            attempts.size
        }
        
        // With 10 attempts in state and a window of 4, the start is 6, so only the last 4 sorted
        // attempts are checked. If the window exceeds the list, maxOf clamps the start to 0.
        val sessionStart = maxOf(0, attempts.size - windowSize)
        val windowAttempts = attempts.drop(sessionStart)
        val successfulAttemptsInSession = windowAttempts.filter { it.isWin }
        
        val successfulAttemptsCount = when (quest.victory.victoryCondition) {
            VictoryCondition.SESSION -> {
                successfulAttemptsInSession.size
            }
            // Finds the longest run of wins whose attempt numbers are consecutive. lastNumber
            // starts at -100 so the first win always opens a streak of 1. Attempts numbered 3, 4
            // and 6, all wins, give streaks 1, 2, 1 and a result of 2, because a gap in numbering
            // breaks a streak.
            VictoryCondition.ROW -> {
                var streak = 0
                var maxStreak = 0
                var lastNumber = -100L
                for (attempt in windowAttempts) {
                    if (attempt.isWin) {
                        if (attempt.number == lastNumber + 1) streak++
                        else streak = 1
                        if (streak > maxStreak) maxStreak = streak
                    } else {
                        streak = 0
                    }
                    lastNumber = attempt.number
                }
                maxStreak
            }
            VictoryCondition.IN_N -> {
                // IN_N ignores the state list and uses the stored win counter for the window.
                localStorage.questWindowWins
            }
        }
        
        val needed = quest.victory.victoryCount

        if (successfulAttemptsCount >= needed) {
            // Capture mode indicators at the moment of success, before
            // onQuestWindowSuccess runs; used for the cheer-up pendingTrigger choice.
            val wasAtBaselineBeforeWin = !isInSubquest()
            val wasIndulgedBeforeWin = localStorage.questWasIndulged
            val advanced = onQuestWindowSuccess(quest)
            // The quest did not advance. Win mode is shown with counters reset, and no completion
            // dialog or trigger appears. A random line from CHEER_UPS is shown only when cheer-ups
            // are enabled.
            if (!advanced) {
                // The quest did not advance: still mark the session's quest as complete.
                val currentSession = getViewState().value.currentSession
                if (currentSession != null) {
                    val sessionId = currentSession.id
                    // The session update runs in viewModelScope, so the state update below doesn't
                    // wait for it.
                    viewModelScope.launch {
                        markSessionQuestComplete(sessionId)
                    }
                }
                val cheerEnabled = localStorage.cheerUpsEnabled
                setState { prevState ->
                    prevState.copy(
                        isWinMode = true,
                        successfulAttemptsCount = 0,
                        requiredSuccessfulAttemptsCount = 0,
                        showLevelCompletedDialog = false,
                        pendingCheerUpTrigger = null,
                        adaptiveTGapNote = if (cheerEnabled) CHEER_UPS[kotlin.random.Random.nextInt(CHEER_UPS.size)] else null,
                    )
                }
                return
            }

            // Сохраняем завершение квеста в сессию БД
            val currentSession = getViewState().value.currentSession
            if (currentSession != null) {
                val sessionId = currentSession.id
                viewModelScope.launch {
                    markSessionQuestComplete(sessionId)
                }
            }
            // Works out where play goes next. On level 3's last task the game is complete and the
            // next ids are 0. On the last task of level 2 the next quest is level 3, task 1. On
            // task 2 of a longer level 1 the next quest is level 1, task 3.
            val isLastTaskOfLevel = quest.taskId >= getTasksCountForLevel(quest.levelId)
            val isLastLevel = quest.levelId >= 3
            val isGameCompleted = isLastLevel && isLastTaskOfLevel
            // State is read again after onQuestWindowSuccess. These totals cover all attempts in
            // state, not just the window.
            val state = getViewState().value
            val totalAttempts = state.attempts.size
            val successfulAttempts = state.attempts.count { it.isWin }
            val completionStats = QuestCompletionStats(
                levelId = quest.levelId,
                taskId = quest.taskId,
                attemptsUsed = totalAttempts,
                attemptsSuccessful = successfulAttempts,
                congratulationDescription = quest.congratulationDescription ?: "",
                nextLevelId = if (isGameCompleted) 0 else if (isLastTaskOfLevel) quest.levelId + 1 else quest.levelId,
                nextTaskId = if (isGameCompleted) 0 else if (isLastTaskOfLevel) 1 else quest.taskId + 1,
                isLevelCompleted = isLastTaskOfLevel,
                isGameCompleted = isGameCompleted,
                nextGoal = when (quest.levelId) {
                    1 -> "hundredths of a second: 3.00"
                    2 -> "thousandths of a second: 3.000"
                    else -> ""
                }
            )
            // Pick the cheer-up dialog flavor for the transition that just happened:
            //   AFTER_GAME                   = the last task of the last level is done
            //   AFTER_LEVEL                  = the last task of the level is done
            //   AFTER_SUBQUEST_TO_BASELINE   = the win came from a subquest
            //   AFTER_SIMPLIFIED_QUEST_DONE  = the win came from the simplified variant
            //   AFTER_QUEST                  = any other quest win
            val pendingTrigger = when {
                // The first matching case wins, so finishing the game or a level takes priority
                // over the subquest and simplified cases.
                isGameCompleted                                  -> CheerUpTrigger.AFTER_GAME
                isLastTaskOfLevel                                -> CheerUpTrigger.AFTER_LEVEL
                !wasAtBaselineBeforeWin                          -> CheerUpTrigger.AFTER_SUBQUEST_TO_BASELINE
                wasIndulgedBeforeWin                             -> CheerUpTrigger.AFTER_SIMPLIFIED_QUEST_DONE
                else                                             -> CheerUpTrigger.AFTER_QUEST
            }
            // Adaptive N note for the completion dialog when the win came from a subquest.
            val inNGapNote = !wasAtBaselineBeforeWin && quest.adaptiveN
            // adaptiveTGapNote is cleared here because that note belongs only to the non-advancing
            // branch.
            setState { prevState ->
                prevState.copy(
                    questCompletionStats = completionStats,
                    showLevelCompletedDialog = true,
                    isWinMode = true,
                    successfulAttemptsCount = 0,
                    requiredSuccessfulAttemptsCount = 0,
                    pendingCheerUpTrigger = pendingTrigger,
                    adaptiveTGapNote = null,
                    adaptiveNGapNote = if (inNGapNote) {
                        "✨ Next win is on the way! Keep scoring 3-in-row — each new win resets the arc."
                    } else {
                        null
                    },
                )
            }
            playHoorayIfAvailable()
            
            // Логируем завершение с деталями
            val completionParams = mapOf(
                "level" to quest.levelId,
                "task" to quest.taskId,
                "attempts" to totalAttempts,
                "wins" to successfulAttempts
            )
            // The event name uses the same priority as the cheer-up trigger, so a game completion
            // is never also logged as a level completion.
            val event = when {
                isGameCompleted   -> "game_complete"
                isLastTaskOfLevel -> "level_complete"
                else              -> "quest_complete"
            }
            analytics.logEvent(event, completionParams)
            
            // Асинхронно обновляем расширенную аналитику из БД.
            val capturedLevelId = quest.levelId
            val capturedTaskId = quest.taskId
            val isLastTaskOfLevelCaptured = isLastTaskOfLevel
            val capturedSessionId: Int? = getViewState().value.currentSession?.id
            viewModelScope.launch {
                val summary = getQuestSummary(capturedLevelId, capturedTaskId, capturedSessionId)
                // Всего попыток по уровню и «истин» тройек — считаем только на завершении уровня
                var totalAttemptsOnLevel = 0
                var totalTrueThreesOnLevel = 0
                // Level-wide totals are computed only when a level finishes. Otherwise they stay 0
                // in the stats.
                if (isLastTaskOfLevelCaptured) {
                    val sessionsOnLevel = timeDatabase.sessionDao().getSessionsByLevel(capturedLevelId)
                    val allAttempts = sessionsOnLevel.flatMap { session ->
                        timeDatabase.tryDao().getAttemptsBySessionId(session.id)
                    }
                    totalAttemptsOnLevel = allAttempts.size
                    // An attempt is a true three when its duration is within the larger of its own
                    // tolerance and the accuracy floor. For example, an aim of 3000, a duration of
                    // 3040 and a tolerance of 50 give an error of 40, which counts.
                    totalTrueThreesOnLevel = allAttempts.count { a ->
                        abs((a.endTime - a.startTime) - currentAimTime) <= maxOf(a.toleranceMs, resolutionFloorMs(a.accuracy))
                    }
                }

                // If the completion stats were cleared while the queries ran, the coroutine stops
                // without reviving them.
                val cur = getViewState().value.questCompletionStats ?: return@launch
                // The stats update copies the fresh stats onto cur. Fields not listed keep the
                // values set at completion.
                setState { s ->
                    s.copy(
                        questCompletionStats = cur.copy(
                            questDays = summary.questDays,
                            pureTimeMinutes = summary.pureTimeMinutes,
                            recognitionsEarned = summary.scmEarned,
                            questEarlyMs = summary.questEarlyMs,
                            overallEarlyMs = summary.overallEarlyMs,
                            questLateMs = summary.questLateMs,
                            overallLateMs = summary.overallLateMs,
                            hitRateQuestPct = summary.hitRateQuestPct,
                            hitRateOverallPct = summary.hitRateOverallPct,
                            totalAttemptsOnLevel = totalAttemptsOnLevel,
                            totalTrueThreesOnLevel = totalTrueThreesOnLevel,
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
                            histInhibitionMs = summary.histInhibitionMs,
                        )
                    )
                }
            }
            return
        }
        
        // Если не победа, проверяем exhausted
        if (quest.maxAttemptsDefault != null) {
            // The smaller of the state's attempt count and the stored window counter is used, so
            // neither can trigger exhaustion on its own.
            val currentAttempts = getViewState().value.attempts.size
            val tempStoredAttempts = localStorage.questWindowAttempts
            val effectiveAttempts = min(currentAttempts, tempStoredAttempts)
            val strikeLimit = getEffectiveN()
            // A limit of 0 or less turns off exhaustion. For example, 5 attempts in state, a
            // stored count of 3 and a limit of 3 call onQuestWindowFailure.
            if (strikeLimit > 0 && effectiveAttempts >= strikeLimit) {
                onQuestWindowFailure(quest)
            }
        }
    }
}
