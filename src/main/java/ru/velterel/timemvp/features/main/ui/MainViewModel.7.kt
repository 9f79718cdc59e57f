package ru.velterel.timemvp.features.main.ui

import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import ru.velterel.timemvp.core.BaseViewModel
import ru.velterel.timemvp.core.data.LocalStorageService
import ru.velterel.timemvp.core.utils.Accuracy
import ru.velterel.timemvp.core.utils.CheerUpMessages
import ru.velterel.timemvp.core.utils.CheerUpTrigger
import ru.velterel.timemvp.core.utils.PeriodFilter
import ru.velterel.timemvp.core.utils.Quest
import ru.velterel.timemvp.core.utils.describePhase
import ru.velterel.timemvp.features.main.domain.FailCardData
import ru.velterel.timemvp.features.main.domain.QuestCompletionStats
import ru.velterel.timemvp.features.main.domain.usecase.GetLogAttemptsUseCase
import ru.velterel.timemvp.features.main.domain.usecase.MainMetricsUseCase
import ru.velterel.timemvp.features.main.domain.usecase.SerenityBalanceUseCase

@HiltViewModel
class MainViewModel @Inject constructor(
    private val mainMetricsUseCase: MainMetricsUseCase,
    private val serenityBalanceUseCase: SerenityBalanceUseCase,
    private val getLogAttempts: GetLogAttemptsUseCase,
    private val localStorage: LocalStorageService
) : BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>(localStorage) {

    /** Текущий Квест. */
    private val quest: () -> Quest

    /** Триггеры, для которых в тексте Cheer-Up не нужно описание фазы. */
    private val noPhaseTriggers: Set<CheerUpTrigger>

    /**
     * Фоновая загрузка метрик без изменения currentPhase / currentSession и без блокировки UI.
     * При ошибке — молча игнорируем (UI остаётся в предыдущем состоянии).
     */
    private fun loadMetrics(filter: PeriodFilter, updateLog: Boolean) {
        viewModelScope.launch {
            try {
                val sessionId = viewState.value.currentSession?.id
                val m = mainMetricsUseCase(filter, sessionId)
                val balance = serenityBalanceUseCase()
                val redAll = balance.first.toDouble()
                val blueAll = balance.second.toDouble()

                // Лог перезагружаем только при updateLog
                val displayedAttempts = when {
                    // Without updateLog the list already shown is kept. For SESSION the attempts
                    // already held in state are used, so the log is not reloaded.
                    !updateLog -> viewState.value.displayedAttempts
                    filter == PeriodFilter.SESSION -> viewState.value.attempts
                    else -> getLogAttempts(filter, sessionId)
                }

                // The balance is saved before the state update; on an exception the state is left
                // unchanged.
                localStorage.putBalance(m.redCount, m.blueCount)

                setState {
                    copy(
                        redBalance = m.redCount, blueBalance = m.blueCount, balanceSide = m.balanceSide,
                        trueThreeHitCount = m.trueThreeCount, trueThreeHitRate = m.trueThreeHitRate,
                        geomMeanEarlyMs = m.geomMeanEarlyMs, geomMeanLateMs = m.geomMeanLateMs,
                        geomMeanAbsoluteOffsetMs = m.geomMeanAbsoluteOffsetMs,
                        geomMeanScaleMaxMs = m.scaleMaxMs, distribBuckets = m.distribBuckets,
                        redBalanceAll = redAll, blueBalanceAll = blueAll,
                        displayedAttempts = displayedAttempts
                    )
                }

            } catch (e: Throwable) {
                // Ошибка загрузки метрик — UI остаётся в прежнем состоянии
            }
        }
    }

    /** Эффективное N для текущего Квеста. */
    private fun getEffectiveN(): Int {
        val quest = quest()
        val baseN = quest.maxAttemptsDefault
        // Без базового N — ограничения нет, пока адаптивный N не сохранил своё значение
        if (baseN == null) return if (quest.adaptiveN) localStorage.getQuestCurrentN() else -1
        val baseline = baseN
        val step = quest.adaptiveNStep
        val stored = localStorage.getQuestCurrentN()
        // A stored -1 means no N has been saved yet; the baseline is written so later calls find a
        // value.
        if (stored == -1) {
            // Первый вход: инициализируем базовым значением
            localStorage.putQuestCurrentN(baseline)
            return baseline
        }
        // N may grow at most two steps above baseline, e.g. baseline 10 and step 5 give a cap of
        // 20.
        val nMax = baseline + step * 2
        // Выровнять вверх до кратного step от baseline
        val stepped = if (stored <= baseline) baseline
        else baseline + ((stored - baseline + step - 1) / step) * step
        val clamped = minOf(stepped, nMax)
        if (clamped != stored) localStorage.putQuestCurrentN(clamped)
        return clamped
    }

    /** Эффективный допуск T (мс) для текущего Квеста. */
    private fun getEffectiveToleranceMs(): Int {
        val quest = quest()
        val baseT = quest.toleranceMsDefault
        val stepMs = toleranceStepMs(quest)
        val tMax = baseT + stepMs * quest.toleranceStepsCap
        val stored = localStorage.getQuestCurrentToleranceMs()
        // With adaptive T off, the base tolerance is returned and nothing is written back to
        // storage.
        if (!quest.adaptiveT) return baseT
        // Выровнять вверх до кратного step
        val stepped = if (stored <= baseT) baseT
        else baseT + ((stored - baseT + stepMs - 1) / stepMs) * stepMs
        val clamped = minOf(stepped, tMax)
        // Writes back only when rounding or the cap changed the stored value.
        if (clamped != stored) localStorage.putQuestCurrentToleranceMs(clamped)
        return clamped
    }

    /**
     * Единый билдер Cheer-Up текста. Параметры с дефолтами, так что триггерам,
     * которым поля подстановки не нужны, их можно не передавать
     * (см. [CheerUpMessages.specificText]).
     */
    private fun composeBubbleText(
        trigger: CheerUpTrigger,
        justClosedStats: QuestCompletionStats? = null,
        attemptsJustClosed: Int = 0,
        trueThreesJustClosed: Int = 0,
        totalTimeJustClosed: String = "",
        inNGapNote: Boolean = false
    ): String {
        val quest = quest()
        val step = subquestStep()
        val nextQuestId = if (isInSubquest() && step > 0) {
            "SubQuest#${quest.levelId}.${quest.taskId}($step)"
        } else {
            "Quest #${quest.levelId}.${quest.taskId}"
        }
        // Для триггеров из noPhaseTriggers описание фазы не нужно
        val metaPhaseDescription = if (trigger in noPhaseTriggers) "" else {
            describePhase(quest(), currentWindowLimit(), getEffectiveToleranceMs())
        }
        val justClosedPrecisionWord = when {
            // Level 2 and higher use thousandths, level 1 uses hundredths, and lower levels or no
            // stats give an empty word.
            justClosedStats?.levelId?.let { it >= 2 } == true -> "thousandths"
            justClosedStats?.levelId?.let { it >= 1 } == true -> "hundredths"
            else -> ""
        }
        val nextQuestDef = quest()
        // The index is taken per trigger name, so each trigger moves through its own phrases.
        val jk = localStorage.nextCheerUpPhraseIndex(trigger.name)
        return CheerUpMessages.specificText(
            trigger,
            nextQuestId,
            metaPhaseDescription,
            justClosedStats?.levelId ?: 0,
            justClosedPrecisionWord,
            attemptsJustClosed,
            trueThreesJustClosed,
            totalTimeJustClosed,
            nextQuestDef.levelId,
            nextQuestDef.taskId,
            jk,
            inNGapNote
        )
    }

    /** Шаг T (мс) по точности Квеста. */
    private fun toleranceStepMs(quest: Quest): Int = when (quest.accuracy) {
        Accuracy.SECONDS      -> 1000
        Accuracy.DECISECONDS  -> 100
        Accuracy.CENTISECONDS -> 10
        Accuracy.MILLISECONDS -> 1
    }

    /**
     * Задать дефолтные адаптивные параметры N/T и обнулить счётчики окна,
     * если параметры ещё не заданы.
     */
    private fun initQuestParamsIfNeeded() {
        // -1 for N means nothing has been saved yet. Existing values are not overwritten.
        if (localStorage.getQuestCurrentN() == -1) {
            val quest = viewState.value.currentQuest
            // A Quest without a default N stores -1, so on the next call this block runs again.
            localStorage.putQuestCurrentN(quest.maxAttemptsDefault ?: -1)
            localStorage.putQuestCurrentToleranceMs(quest.toleranceMsDefault)
            localStorage.putQuestWindowAttempts(0)
            localStorage.putQuestWindowWins(0)
        }
    }

    /**
     * Сбросить адаптивные параметры под defaults нового Квеста.
     */
    private fun resetQuestAdaptiveParams(newQuest: Quest) {
        localStorage.putQuestCurrentN(newQuest.maxAttemptsDefault ?: -1)
        localStorage.putQuestCurrentToleranceMs(newQuest.toleranceMsDefault)
        localStorage.putQuestWindowAttempts(0)
        localStorage.putQuestWindowWins(0)
        // Unlike initQuestParamsIfNeeded, this also clears the indulged flag.
        localStorage.putQuestWasIndulged(false)
    }

    /**
     * Провал окна Квеста: ослабляет N и/или T на шаг (не выше капа), сбрасывает
     * счётчики окна и показывает FailCard с триггером по матрице cap / baseline.
     */
    private fun onQuestWindowFailure(quest: Quest) {
        // --- 0. снимок ДО apply — для FailCard-а и сравнений ---
        val prevPhaseHuman = describePhase(quest, currentWindowLimit(), getEffectiveToleranceMs())
        val attemptsInWindow = viewState.value.attempts.size
        val winsInWindow = viewState.value.attempts.count { it.isWin }

        // --- 1. было ли на шаге перед apply "baseline" для N и T ---
        val baseN = quest.maxAttemptsDefault ?: Int.MAX_VALUE
        val baseT = quest.toleranceMsDefault
        // getEffectiveN and getEffectiveToleranceMs can write to storage, so these calls also
        // normalise stored values before the increment below.
        val wasAtBaseline = (!quest.adaptiveN || getEffectiveN() <= baseN) &&
                (!quest.adaptiveT || getEffectiveToleranceMs() <= baseT)

        // wasAtCap — кап был достигнут ещё до этого провала
        val stepMs = if (quest.adaptiveT) toleranceStepMs(quest) else 0
        // This cap must match the one in getEffectiveN, or wasAtCap and nowAtCap disagree with the
        // stored clamp. If maxAttemptsDefault is null, adaptiveNStep is used as the base.
        val nMax = if (quest.adaptiveN) (quest.maxAttemptsDefault ?: quest.adaptiveNStep) + quest.adaptiveNStep * 2 else Int.MAX_VALUE
        val tMax = if (quest.adaptiveT) quest.toleranceMsDefault + stepMs * quest.toleranceStepsCap else 0
        val wasAtCap = (quest.adaptiveN && getEffectiveN() >= nMax) ||
                (quest.adaptiveT && getEffectiveToleranceMs() >= tMax)

        // --- 2. apply допусков (increment N и/или T) ---
        if (quest.adaptiveN) {
            val currN = getEffectiveN()
            val step = quest.adaptiveNStep
            // getEffectiveN returns -1 when the Quest has no default N; the first step then starts
            // from adaptiveNStep.
            val next = if (currN == -1) step else currN + step
            localStorage.putQuestCurrentN(minOf(nMax, next))
        }
        if (quest.adaptiveT) {
            localStorage.putQuestCurrentToleranceMs(minOf(tMax, getEffectiveToleranceMs() + stepMs))
        }
        localStorage.putQuestWasIndulged(true)

        val cheerEnabled = localStorage.getCheerUpsEnabled()

        // --- 3. после apply: достигнут ли теперь кап? ---
        val nowAtCap = (quest.adaptiveN && localStorage.getQuestCurrentN() >= nMax) ||
                (quest.adaptiveT && localStorage.getQuestCurrentToleranceMs() >= tMax)

        // --- 4. окно всегда закрывается (apply состоялся) ---
        localStorage.putQuestWindowAttempts(0)
        localStorage.putQuestWindowWins(0)
        localStorage.putQuestWindowMaxErrorMs(0)
        localStorage.putQuestWindowLastWinIndex(0)
        localStorage.putQuestWindowFirstWinIndex(0)

        // --- 5. триггер по матрице ---
        val trigger = when {
            wasAtCap -> CheerUpTrigger.AFTER_SUBQUEST_STALLED
            nowAtCap -> CheerUpTrigger.AFTER_SUBQUEST_CAPPED
            wasAtBaseline -> CheerUpTrigger.AFTER_SUBQUEST_ENTER
            else -> CheerUpTrigger.AFTER_SUBQUEST_DEEPER
        }

        // --- 6. FailCard-данные — ПОСЛЕ apply, чтоб phaseAfter показал новое состояние ---
        val newPhaseHuman = describePhase(quest, currentWindowLimit(), getEffectiveToleranceMs())
        val failData = FailCardData(
            trigger,
            attemptsInWindow,
            winsInWindow,
            prevPhaseHuman,
            newPhaseHuman,
            quest.levelId
        )

        setState { onQuestWindowFailureState(cheerEnabled, trigger, failData, this) }
    }
}
