/*
 * Produces the main screen's display data for a timing game. It formats the target time and
 * tolerance at the stored accuracy, builds the task description from quest data and adaptive
 * attempt and tolerance values held in local storage, and resizes the deviation bar. It also
 * measures how long the main screen stays active and adds that time to the current session.
 * startTickIfEligible records a start time, and flushTick adds the elapsed time to the session,
 * saves it and clears the start so a new tick can begin.
 */
package ru.velterel.timemvp.features.main.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.velterel.timemvp.R
import ru.velterel.timemvp.core.BaseViewModel
import ru.velterel.timemvp.core.data.LocalStorageService
import ru.velterel.timemvp.core.utils.Accuracy
import ru.velterel.timemvp.core.utils.Quest
import ru.velterel.timemvp.core.utils.StopWatchCycle
import ru.velterel.timemvp.core.utils.VictoryCondition
import ru.velterel.timemvp.core.utils.getCurrentQuest
import ru.velterel.timemvp.core.utils.getLocalTimeInMillis
import ru.velterel.timemvp.core.utils.getTasksCountForLevel
import ru.velterel.timemvp.use_case.ContextUseCase
import ru.velterel.timemvp.use_case.UpdateSessionUseCase
import kotlin.math.abs

class MainViewModel(
    private val context: ContextUseCase,
    private val localStorage: LocalStorageService,
    private val updateSession: UpdateSessionUseCase
) : BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>() {

    /**
     * Written privately and exposed read-only through stopwatchTime, so only this view model
     * changes the shown stopwatch text.
     */
    private val _stopwatchTime: MutableState<String> = mutableStateOf("")
    val stopwatchTime: State<String> = _stopwatchTime

    /**
     * Target time in milliseconds: 15000 shows as 15 at SECONDS (integer division) and as "15.000"
     * at MILLISECONDS.
     */
    private var currentAimTime = 15000
    /**
     * Returns an Int for SECONDS and a String otherwise, hence the Any type; replace turns a
     * locale comma into a dot, so 15000 at DECISECONDS gives "15.0".
     */
    private val aimTime: () -> Any = {
        when (localStorage.accuracy) {
            Accuracy.SECONDS -> currentAimTime / 1000
            Accuracy.DECISECONDS -> String.format("%,.1f", currentAimTime / 1000.0).replace(",", ".")
            Accuracy.CENTISECONDS -> String.format("%,.2f", currentAimTime / 1000.0).replace(",", ".")
            Accuracy.MILLISECONDS -> String.format("%,.3f", currentAimTime / 1000.0).replace(",", ".")
        }
    }
    /**
     * Reads level and task ids from storage on every call, so it follows progress without being
     * cached.
     */
    private val quest: () -> Quest = {
        getCurrentQuest(localStorage.currentLevelId, localStorage.currentTaskId)
    }

    /**
     * A zero with as many decimals as the stored accuracy, used to reset the stopwatch text.
     */
    private val timePlaceholder: () -> String = {
        when (localStorage.accuracy) {
            Accuracy.SECONDS -> "0"
            Accuracy.DECISECONDS -> "0.0"
            Accuracy.CENTISECONDS -> "0.00"
            Accuracy.MILLISECONDS -> "0.000"
        }
    }

    private fun defaultPlaceholderText() = "0.000"

    private var mainScreenActive = false
    /**
     * Zero means no tick is running; flushTick and startTickIfEligible both rely on this sentinel.
     */
    private var tickStartMs = 0L

    private fun startTickIfEligible() {
        // The tickStartMs check keeps an already running tick from being restarted, which would
        // drop the time counted so far.
        if (mainScreenActive && viewState.value.currentSession != null && tickStartMs == 0L) {
            tickStartMs = getLocalTimeInMillis()
        }
    }

    /** Сбрасывает натиканное время в activeTimeMs текущей сессии и сохраняет её. */
    private fun flushTick() {
        if (tickStartMs == 0L) return
        val elapsed = getLocalTimeInMillis() - tickStartMs
        // Cleared before the remaining checks, so the tick ends even when elapsed is not positive
        // or no session exists; e.g. start 1000 and now 4500 add 3500 ms.
        tickStartMs = 0L
        if (elapsed <= 0L) return
        val sess = viewState.value.currentSession ?: return
        val updated = sess.copy(activeTimeMs = sess.activeTimeMs + elapsed)
        setState { copy(currentSession = updated) }
        // State is updated first so the UI sees the new total at once, then the session is saved
        // in a coroutine.
        viewModelScope.launch { updateSession(updated) }
    }

    private fun onStopwatchTick(timeText: String, time: Long) {
        _stopwatchTime.value = timeText
        // At 4000 ms or more, the text falls back to the placeholder and the cycle returns to
        // ON_START, with -1 marking unset start times.
        if (time >= 4000L) {
            _stopwatchTime.value = timePlaceholder()
            setState { copy(stopWatchCycle = StopWatchCycle.ON_START, startTime = -1L, currentAttemptStartMs = -1L) }
        }
    }

    /** Описание текущей задачи с учётом адаптивных параметров. */
    private fun taskDescriptionText(): String {
        val currentLevelId = localStorage.currentLevelId
        val currentTaskId = localStorage.currentTaskId
        val quest = getCurrentQuest(currentLevelId, currentTaskId)

        // Stored -1 means "use the quest default", which may be null; null omits the attempts part
        // of the text.
        val effectiveN = if (localStorage.questCurrentN == -1)
            quest.maxAttemptsDefault else localStorage.questCurrentN
        val effectiveT = localStorage.questCurrentToleranceMs

        // The plain wording is used when tolerance is not adaptive or has not risen above its
        // default.
        val line2: String = if (!quest.adaptiveT || effectiveT <= quest.toleranceMsDefault) {
            if (quest.victory.victoryCondition == VictoryCondition.IN_N && effectiveN != null) {
                // Any victoryCount other than 2 is worded as "three".
                val countWord = when (quest.victory.victoryCount) {
                    2 -> "two"
                    3 -> "three"
                    else -> "three"
                }
                "${aimTime()},\n${countWord} times in $effectiveN attempts"
            } else {
                "${aimTime()}${if (quest.victory.taskDescription.isNotEmpty()) ",\n" else ""}${quest.victory.taskDescription}"
            }
        } else {
            // Unlike aimTime, this uses the quest's own accuracy: 500 ms at DECISECONDS gives
            // "0.5".
            val toleranceLabel = when (quest.accuracy) {
                Accuracy.SECONDS -> String.format("%.0f", effectiveT / 1000.0)
                Accuracy.DECISECONDS -> String.format("%.1f", effectiveT / 1000.0).replace(",", ".")
                Accuracy.CENTISECONDS -> String.format("%.2f", effectiveT / 1000.0).replace(",", ".")
                Accuracy.MILLISECONDS -> String.format("%.3f", effectiveT / 1000.0).replace(",", ".")
            }
            val countWord = when (quest.victory.victoryCount) {
                // A single required success adds no count wording.
                1 -> ""
                2 -> if (quest.victory.victoryCondition == VictoryCondition.ROW) " two times in a row" else " two times"
                else -> if (quest.victory.victoryCondition == VictoryCondition.ROW) " three times in a row" else " three times"
            }
            val attemptsText = if (effectiveN != null) " in $effectiveN attempts" else ""
            "${aimTime()} ± $toleranceLabel$countWord$attemptsText"
        }

        // The header resource receives the level id, the task id and the level's task count, in
        // that order.
        val levelTaskIdHeader = if (isInSubquest()) R.string.task_and_goal_for_subquest else R.string.task_and_goal_for_quest

        return context.context.getString(
            levelTaskIdHeader,
            currentLevelId.toString(),
            currentTaskId.toString(),
            getTasksCountForLevel(currentLevelId).toString()
        ) + " " + line2
    }

    /** true, если хотя бы один адаптивный параметр (попытки или допуск) поднят выше значения по умолчанию. */
    private fun isInSubquest(): Boolean {
        val q = quest()
        // With no default, baseN is Int.MAX_VALUE, so effectiveN can never exceed it and the
        // attempts side never counts as raised.
        val baseN = q.maxAttemptsDefault ?: Int.MAX_VALUE
        val baseT = q.toleranceMsDefault
        val storedN = localStorage.questCurrentN
        val effectiveN = if (storedN == -1) baseN else storedN
        val storedT = localStorage.questCurrentToleranceMs
        val onIndulgedN = q.adaptiveN && effectiveN > baseN
        val onIndulgedT = q.adaptiveT && storedT > baseT
        return onIndulgedN || onIndulgedT
    }

    /** Число накопленных шагов сабквеста: по допуску, если он адаптивный, иначе по попыткам. */
    private fun subquestStep(): Int {
        val q = quest()
        // Adaptive tolerance takes priority over adaptive attempts. For example, tolerance 700
        // with default 500 and step 100 gives 2. A negative excess gives 0, and so does a zero
        // step.
        if (q.adaptiveT) {
            val stepMs = toleranceStepMs(q)
            val over = getEffectiveToleranceMs() - q.toleranceMsDefault
            return if (stepMs > 0) (over / stepMs).coerceAtLeast(0) else 0
        }
        if (q.adaptiveN) {
            val baseN = q.maxAttemptsDefault ?: return 0
            val step = q.adaptiveNStep
            val over = getEffectiveN() - baseN
            return if (step > 0) (over / step).coerceAtLeast(0) else 0
        }
        return 0
    }

    /**
     * Same formatting as aimTime, but SECONDS is turned into a String as well.
     */
    private fun aimTimeFormatted(): String {
        return when (localStorage.accuracy) {
            Accuracy.SECONDS -> (currentAimTime / 1000).toString()
            Accuracy.DECISECONDS -> String.format("%,.1f", currentAimTime / 1000.0).replace(",", ".")
            Accuracy.CENTISECONDS -> String.format("%,.2f", currentAimTime / 1000.0).replace(",", ".")
            Accuracy.MILLISECONDS -> String.format("%,.3f", currentAimTime / 1000.0).replace(",", ".")
        }
    }

    /** Текст допуска вида «± 0.5»; пустой, если допуск не выше значения по умолчанию. */
    private fun toleranceFormatted(): String {
        val t = getEffectiveToleranceMs()
        // Empty at or below the default. Otherwise a plus-minus sign and a non-breaking space come
        // first, and SECONDS divides as integers, so 1500 gives "± 1".
        if (t <= quest().toleranceMsDefault) return ""
        return when (localStorage.accuracy) {
            Accuracy.SECONDS -> "\u00b1\u00a0" + t / 1000
            Accuracy.DECISECONDS -> "\u00b1\u00a0" + String.format("%,.1f", t / 1000.0).replace(",", ".")
            Accuracy.CENTISECONDS -> "\u00b1\u00a0" + String.format("%,.2f", t / 1000.0).replace(",", ".")
            Accuracy.MILLISECONDS -> "\u00b1\u00a0" + String.format("%,.3f", t / 1000.0).replace(",", ".")
        }
    }

    private fun toleranceMsForBar(): Int {
        val t = getEffectiveToleranceMs()
        // Zero tells the bar to draw no tolerance band while tolerance is still at its default.
        return if (t <= quest().toleranceMsDefault) 0 else t
    }

    private fun barCellMs(acc: Accuracy): Int {
        return when (acc) {
            // Size in milliseconds of one bar cell at each accuracy.
            Accuracy.SECONDS -> 1000
            Accuracy.DECISECONDS -> 100
            Accuracy.CENTISECONDS -> 10
            Accuracy.MILLISECONDS -> 1
        }
    }

    private fun barHalfBounds(acc: Accuracy): Pair<Int, Int> {
        return when (acc) {
            // Smallest and largest allowed bar half-widths in milliseconds at each accuracy.
            Accuracy.SECONDS -> 500 to 2000
            Accuracy.DECISECONDS -> 200 to 1500
            Accuracy.CENTISECONDS -> 30 to 400
            Accuracy.MILLISECONDS -> 6 to 120
        }
    }

    /** Округляет половину шкалы до ячейки точности и ограничивает её допустимыми границами. */
    private fun clampBarHalf(acc: Accuracy, hMs: Double): Int {
        val (lo, hi) = barHalfBounds(acc)
        val cell = barCellMs(acc)
        // Rounds to a whole number of cells, at least one cell, then bounds the result: at
        // DECISECONDS, 347 becomes 300, which lies inside 200..1500.
        val snapped = (Math.round(hMs / cell) * cell).toInt().coerceAtLeast(cell)
        return snapped.coerceIn(lo, hi)
    }

    /** Подстраивает половину шкалы под отклонение: растёт при выходе за шкалу и сжимается при малом отклонении. */
    private fun updateAutoBarHalf(errMs: Double) {
        val acc = localStorage.accuracy
        val d = abs(errMs)
        val cur = viewState.value.autoBarHalfMs
        // Both growth (deviation above the half-width) and shrinking (deviation below a quarter of
        // it) aim at twice the deviation. At DECISECONDS with half-width 400, an error of 520
        // gives 1000, and an error of 80 gives 160, which rounds to 200.
        val target = if (d > cur) {
            2.0 * d
        } else if (d < cur * 0.25) {
            2.0 * d
        } else {
            cur.toDouble()
        }
        val newH = clampBarHalf(acc, target)
        // State is only replaced when the clamped half-width actually changes.
        if (newH != cur) {
            setState { copy(autoBarHalfMs = newH) }
        }
    }

    /**
     * Screen state starts from MainContract.State's defaults.
     */
    override fun setInitialState(): MainContract.State = MainContract.State()
}
