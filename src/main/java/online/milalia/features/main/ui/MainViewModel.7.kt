package online.milalia.features.main.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import online.milalia.core.BaseViewModel
import online.milalia.core.data.LocalStorageService
import online.milalia.core.utils.Accuracy
import online.milalia.core.utils.CheerUpMessages
import online.milalia.core.utils.CheerUpTrigger
import online.milalia.core.utils.PeriodFilter
import online.milalia.core.utils.Quest
import online.milalia.core.utils.describePhase
import online.milalia.features.main.domain.QuestCompletionStats
import online.milalia.features.main.domain.usecase.GetLogAttemptsUseCase
import online.milalia.features.main.domain.usecase.MainMetricsUseCase
import online.milalia.features.main.domain.usecase.SerenityBalanceUseCase

class MainViewModel(
    private val localStorage: LocalStorageService,
    private val mainMetricsUseCase: MainMetricsUseCase,
    private val serenityBalanceUseCase: SerenityBalanceUseCase,
    private val noPhaseTriggers: Set<CheerUpTrigger>,
    private val getLogAttempts: GetLogAttemptsUseCase,
    private val quest: () -> Quest,
) : BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>() {

    private fun composeBubbleText(
        trigger: CheerUpTrigger,
        completedStats: QuestCompletionStats? = null,
        enrichedAttempts: Int = 0,
        enrichedTrueThrees: Int = 0,
        enrichedTotalTime: String = "",
        inNGapNote: Boolean = false,
    ): String = CheerUpMessages.specificText(
        trigger,
        nextQuestLabel = run {
            val next = quest()
            val step = subquestStep()
            // A step of 0 or less falls back to the plain quest label even while inside a
            // subquest.
            if (isInSubquest() && step > 0) {
                "SubQuest#${next.levelId}.${next.taskId}($step)"
            } else {
                "Quest #${next.levelId}.${next.taskId}"
            }
        },
        phase = if (trigger !in noPhaseTriggers) {
            describePhase(quest(), currentWindowLimit(), getEffectiveToleranceMs())
        } else {
            ""
        },
        completedLevelId = completedStats?.levelId ?: 0,
        nextPrecision = when {
            // Checks go from highest to lowest: level 2 and up gets thousandths, level 1 gets
            // hundredths, and level 0 or no stats gives an empty string.
            completedStats?.levelId != null && completedStats.levelId >= 2 -> "thousandths"
            completedStats?.levelId != null && completedStats.levelId >= 1 -> "hundredths"
            else -> ""
        },
        attemptCount = enrichedAttempts,
        trueThreeCount = enrichedTrueThrees,
        totalTime = enrichedTotalTime,
        levelId = quest().levelId,
        questId = quest().taskId,
        phraseIndex = localStorage.nextCheerUpPhraseIndex(trigger.name),
        inNGapNote = inNGapNote,
    )

    private fun loadMetrics(filter: PeriodFilter, updateLog: Boolean) {
        viewModelScope.launch {
            runCatching {
                val currentSessionId = viewState.value.currentSession?.id

                // 1. Fetch metrics via UseCase
                val metrics = mainMetricsUseCase(filter, currentSessionId)

                // 2. Fetch Serenity Balance and Delta
                val serenityBalancePair = serenityBalanceUseCase()
                // 3. Fetch attempts for the main log
                // When the period filter is SESSION, reuse state.attempts instead of re-querying.
                val logAttemptsToDisplay = when {
                    // Without a log refresh, the list already on screen is kept, so only the
                    // metrics change.
                    !updateLog -> viewState.value.displayedAttempts
                    // The session log is already held in state.attempts, so no extra query is
                    // made.
                    filter == PeriodFilter.SESSION -> viewState.value.attempts
                    else -> getLogAttempts(filter, currentSessionId)
                }

                // Persists the counts before the state update so storage and UI agree. Any failure
                // in this block is swallowed by runCatching and leaves the previous state shown.
                localStorage.putBalance(metrics.redCount, metrics.blueCount)

                setState {
                    copy(
                        total = serenityBalancePair.first.toDouble(),
                        todayDelta = serenityBalancePair.second.toDouble(),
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
        // A quest without maxAttemptsDefault has no attempt limit; -1 is returned and storage is
        // not touched.
        val nStart = quest.maxAttemptsDefault ?: return -1
        val nStep = quest.adaptiveNStep
        val storedN = localStorage.getQuestCurrentN()

        // Sentinel -1 means "never initialized" → set N₀ and return it.
        if (storedN == -1) {
            // Initializes storage lazily here as well as in initQuestParamsIfNeeded, so reading N
            // is valid even before that runs.
            localStorage.putQuestCurrentN(nStart)
            return nStart
        }

        // Enforce: effectiveN is always N₀ or a point on the N₀+k·δN staircase.
        // Valid values: N₀, N₀+δN, N₀+2δN, … — i.e. (value-N₀) % δN == 0 and value ≥ N₀.
        // Clamp < N₀ → N₀.  Snap values off the staircase up to the next step
        // (ceil to next multiple of δN + N₀).
        // Cap at N₀+2δN.
        val nMax = nStart + 2 * nStep
        val effectiveN = when {
            storedN <= nStart -> nStart
            else -> {
                val steps = storedN - nStart
                // Rounds the offset up to the next multiple of nStep, e.g. nStart=5, nStep=3,
                // stored 7: steps=2, (2+2)/3=1, result 8. Integer division by nStep requires nStep
                // > 0.
                nStart + ((steps + nStep - 1) / nStep) * nStep
            }
        }.coerceAtMost(nMax)

        // Writes back only when clamping or snapping changed the value, so the stored N stays on
        // the staircase and an unchanged value causes no storage write.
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

        val storedT = localStorage.getQuestCurrentToleranceMs()
        // With adaptiveT off, the stored tolerance is ignored and left untouched, so a later
        // switch back to adaptive resumes from whatever was stored.
        if (!quest.adaptiveT) return tStart

        // Enforce: effectiveT is always T₀ or a point on the T₀+m·Δt staircase.
        // Valid values: T₀, T₀+Δt, T₀+2Δt, … — i.e. (value-T₀) % Δt == 0 and value ≥ T₀.
        // Ceil values off the staircase to the NEXT upper step.
        // Cap at T₀+toleranceStepsCap·Δt.
        val effectiveT = when {
            storedT <= tStart -> tStart
            else -> {
                val steps = storedT - tStart
                // Same ceiling snap in milliseconds, e.g. tStart=200, stepMs=100, stored 250:
                // (50+99)/100=1, giving 300; the cap then limits it to tStart +
                // toleranceStepsCap·stepMs.
                tStart + ((steps + stepMs - 1) / stepMs) * stepMs
            }
        }.coerceAtMost(tMax)
        if (effectiveT != storedT) {
            localStorage.putQuestCurrentToleranceMs(effectiveT)
        }
        return effectiveT
    }

    private fun toleranceStepMs(quest: Quest): Int = when (quest.accuracy) {
        // Step size matches the quest's display accuracy, e.g. DECISECONDS moves the tolerance in
        // 100 ms steps.
        Accuracy.SECONDS -> 1000
        Accuracy.DECISECONDS -> 100
        Accuracy.CENTISECONDS -> 10
        Accuracy.MILLISECONDS -> 1
    }

    /** Инициализирует параметры адаптивности квеста при первом запуске. */
    private fun initQuestParamsIfNeeded() {
        if (localStorage.getQuestCurrentN() == -1) {
            val quest = viewState.value.currentQuest
            // Stores -1 when the quest has no default N, which keeps the "never initialized"
            // sentinel and lets getEffectiveN retry later.
            localStorage.putQuestCurrentN(quest.maxAttemptsDefault ?: -1)
            localStorage.putQuestCurrentToleranceMs(quest.toleranceMsDefault)
            localStorage.putQuestWindowAttempts(0)
            localStorage.putQuestWindowWins(0)
        }
    }

    /** Сбрасывает параметры квеста к стартовым. */
    private fun resetQuestAdaptiveParams(newQuest: Quest) {
        localStorage.putQuestCurrentN(newQuest.maxAttemptsDefault ?: -1)
        localStorage.putQuestCurrentToleranceMs(newQuest.toleranceMsDefault)
        localStorage.putQuestWindowAttempts(0)
        localStorage.putQuestWindowWins(0)
        // Unlike first-time init, a reset also clears the indulged flag, so the new quest starts
        // without it.
        localStorage.putQuestWasIndulged(false)
    }
}
