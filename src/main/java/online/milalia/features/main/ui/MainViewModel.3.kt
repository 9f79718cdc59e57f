package online.milalia.features.main.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import online.milalia.R
import online.milalia.core.BaseViewModel
import online.milalia.core.data.LocalStorageService
import online.milalia.core.utils.Accuracy
import online.milalia.core.utils.Quest
import online.milalia.core.utils.StopWatchCycle
import online.milalia.core.utils.VictoryCondition
import online.milalia.core.utils.getCurrentQuest
import online.milalia.core.utils.getLocalTimeInMillis
import online.milalia.core.utils.getTasksCountForLevel
import online.milalia.database.SessionDatabaseModel
import online.milalia.use_case.ContextUseCase
import online.milalia.use_case.UpdateSessionUseCase
import kotlin.math.abs

@Suppress("TooManyFunctions")
class MainViewModel(
    private val context: ContextUseCase,
    private val localStorage: LocalStorageService,
    private val updateSession: UpdateSessionUseCase,
) : BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>() {

    /**
     * The initial placeholder follows the accuracy that is stored when the view model is built.
     */
    private val _stopwatchTime: MutableState<String> = mutableStateOf(timePlaceholderText())
    val stopwatchTime: State<String> = _stopwatchTime

    private var mainScreenActive = false
    private var tickStartMs = 0L

    /**
     * Evaluated on every call, so a change to the accuracy setting takes effect on the next reset.
     */
    private val timePlaceholder: () -> String = {
        timePlaceholderText()
    }

    /** Текущее целевое время в мс. */
    private var currentAimTime: Int = 0

    private val aimTime : () -> Any = {
        aimTimeValue()
    }

    private val quest: () -> Quest = {
        currentQuest()
    }

    override fun setInitialState() = MainContract.State()

    // ---------------------------------------------------------------------
    // Х Е Л П Е Р Ы
    // ---------------------------------------------------------------------

    /** Плейсхолдер таймера по умолчанию. */
    private fun defaultPlaceholderText(): String = "0.000"

    /** Начать учёт времени, если главный экран активен, сессия есть и учёт ещё не начат. */
    private fun startTickIfEligible() {
        // The tickStartMs == 0L check keeps a running tick from being restarted, so time already
        // counted is not lost. A clock reading of exactly 0 would look like "not started".
        if (mainScreenActive && viewState.value.currentSession != null && tickStartMs == 0L) {
            tickStartMs = getLocalTimeInMillis()
        }
    }

    /** Слить накопленный тик в activeTimeMs и обнулить стартовое время. */
    private fun flushTick() {
        // A zero tickStartMs means no tick is running, so the flush is a no-op.
        if (tickStartMs == 0L) return
        val elapsed = getLocalTimeInMillis() - tickStartMs
        // The start is cleared before the session checks, so a non-positive elapsed or a missing
        // session still ends the tick and its time is dropped.
        tickStartMs = 0L
        if (elapsed <= 0L) return
        val sess = viewState.value.currentSession ?: return
        // The new total is put into the state before the launch, so the next flush adds to this
        // total and not to the older one.
        val updated = sess.copy(activeTimeMs = sess.activeTimeMs + elapsed)
        setState { copy(currentSession = updated) }
        viewModelScope.launch { updateSession(updated) }
    }

    /** Отрисовка кадра секундомера и обработка авто-сброса после 4 с. */
    private fun onStopWatchTick(timeText: String, time: Long) {
        _stopwatchTime.value = timeText
        // From 4000 ms on, the frame text just written is replaced by the placeholder, and the
        // cycle returns to ON_START with both times set to -1.
        if (time >= 4000) {
            _stopwatchTime.value = timePlaceholder()
            setState {
                copy(
                    stopWatchCycle = StopWatchCycle.ON_START,
                    currentStopWatchTime = -1L,
                    currentDelayStopWatch = -1L,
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
        // SECONDS returns an Int that is truncated, not rounded (3999 ms gives 3). The other
        // branches return Strings, hence the Any type.
        Accuracy.SECONDS -> currentAimTime / 1000
        // The "," group separator and any locale decimal comma both become ".". Example: 1234567
        // ms with "%,.1f" gives "1,234.6" in an English locale, which becomes "1.234.6".
        Accuracy.DECISECONDS -> "%,.1f".format(currentAimTime / 1000.0).replace(",", ".")
        Accuracy.CENTISECONDS -> "%,.2f".format(currentAimTime / 1000.0).replace(",", ".")
        Accuracy.MILLISECONDS -> "%,.3f".format(currentAimTime / 1000.0).replace(",", ".")
    }

    /** Получить и собрать описания для задачи и цели (с учётом адаптации типа Quest). */
    private fun taskDescription(): String {
        val levelId = localStorage.currentLevelId
        val taskId = localStorage.currentTaskId
        val quest = getCurrentQuest(levelId, taskId)
        // A stored N of -1 means "use the quest default", which may itself be null (no attempt
        // limit).
        val effectiveN = if (localStorage.questCurrentN == -1) quest.maxAttemptsDefault else localStorage.questCurrentN
        val effectiveT = localStorage.questCurrentToleranceMs
        val goalText = when {
            // The extended-tolerance wording is used only when T is above the quest default. At or
            // below the default, the IN_N or plain description applies instead.
            quest.adaptiveT && effectiveT > quest.toleranceMsDefault -> {
                val tStr = when (quest.accuracy) {
                    Accuracy.SECONDS -> "%.0f".format(effectiveT / 1000.0)
                    Accuracy.DECISECONDS -> "%.1f".format(effectiveT / 1000.0)
                    Accuracy.CENTISECONDS -> "%.2f".format(effectiveT / 1000.0)
                    Accuracy.MILLISECONDS -> "%.3f".format(effectiveT / 1000.0)
                }
                val nPart = if (effectiveN != null) " in $effectiveN attempts" else ""
                val countPart = when (quest.victory.victoryCount) {
                    1 -> ""
                    2 -> if (quest.victory.victoryCondition == VictoryCondition.ROW) " two times in a row" else " two times"
                    else -> if (quest.victory.victoryCondition == VictoryCondition.ROW) " three times in a row" else " three times"
                }
                "${aimTime.invoke()} ± $tStr$countPart$nPart"
            }
            quest.victory.victoryCondition == VictoryCondition.IN_N && effectiveN != null -> {
                val countWord = if (quest.victory.victoryCount == 2) "two" else "three"
                "${aimTime.invoke()},\n$countWord times in $effectiveN attempts"
            }
            else -> "${aimTime.invoke()}${if (quest.victory.taskDescription != "") ",\n" else ""}${quest.victory.taskDescription}"
        }
        val headerRes = if (isInSubquest()) R.string.task_and_goal_for_subquest else R.string.task_and_goal_for_quest
        val totalTasks = getTasksCountForLevel(levelId)
        return context.context.getString(headerRes, levelId.toString(), taskId.toString(), totalTasks.toString()) + " " + goalText
    }

    /**
     * Возвращает true, если текущие N/T расширены сверх базовых значений Quest,
     * то есть игра идёт в адаптированной версии задания.
     */
    private fun isInSubquest(): Boolean {
        val q = quest()
        // A null default N is treated as unlimited, so curN > baseN can never be true and only T
        // can mark a subquest.
        val baseN = q.maxAttemptsDefault ?: Int.MAX_VALUE
        val baseT = q.toleranceMsDefault
        // -1 falls back to baseN, so an unset N never counts as extended.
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
        // When adaptiveT is set, N is not looked at, even if adaptiveN is also set.
        if (q.adaptiveT) {
            val stepMs = toleranceStepMs(q)
            val overDefault = getEffectiveToleranceMs() - q.toleranceMsDefault
            // The excess is counted in whole steps and never negative. Example: default 100,
            // effective 250, step 50 gives a step of 3. A step size of 0 or less yields 0.
            return if (stepMs > 0) (overDefault / stepMs).coerceAtLeast(0) else 0
        }
        if (q.adaptiveN) {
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
        Accuracy.SECONDS -> (currentAimTime / 1000).toString()
        Accuracy.DECISECONDS -> "%,.1f".format(currentAimTime / 1000.0).replace(",", ".")
        Accuracy.CENTISECONDS -> "%,.2f".format(currentAimTime / 1000.0).replace(",", ".")
        Accuracy.MILLISECONDS -> "%,.3f".format(currentAimTime / 1000.0).replace(",", ".")
    }

    /** Строка расширенного допуска; пустая, если допуск не превышает базовый. */
    private fun toleranceFormatted(): String {
        val t = getEffectiveToleranceMs()
        // Returns an empty string when the tolerance is not extended. The "±" is followed by a
        // non-breaking space so it stays on the same line as the number.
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
        // 0 tells the bar that there is no extended tolerance to draw.
        return if (t <= quest().toleranceMsDefault) 0 else t
    }

    /** Размер ячейки шкалы в мс для заданной точности. */
    private fun barCellMs(acc: Accuracy): Int = when (acc) {
        // One bar cell equals the display resolution, for example 10 ms for CENTISECONDS.
        Accuracy.SECONDS -> 1000
        Accuracy.DECISECONDS -> 100
        Accuracy.CENTISECONDS -> 10
        Accuracy.MILLISECONDS -> 1
    }

    /** Нижняя/верхняя границы авто-шкалы полу-бара (мс), с учётом точности. */
    private fun barHalfBounds(acc: Accuracy): Pair<Int, Int> = when (acc) {
        Accuracy.SECONDS -> 500 to 2000
        Accuracy.DECISECONDS -> 200 to 1500
        Accuracy.CENTISECONDS -> 30 to 400
        Accuracy.MILLISECONDS -> 6 to 120
    }

    /** Снэпить полу-бар под текущую точность: ровное целое число ячеек, в границах. */
    private fun clampBarHalf(acc: Accuracy, hMs: Double): Int {
        val (lo, hi) = barHalfBounds(acc)
        val cell = barCellMs(acc)
        // Rounds hMs to a whole number of cells, then clamps into the accuracy's bounds. Example
        // for CENTISECONDS: 127.0 ms rounds to 13 cells = 130 and stays inside 30..400, while 5.0
        // ms rounds to 0, is raised to 10, then clamped up to 30.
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
        val cur = viewState.value.autoBarHalfMs
        // Hysteresis: the half-bar only changes when the error leaves the band [cur/4, cur].
        // Example with cur = 100: an error of 150 gives a target of 300, an error of 20 gives 40,
        // and an error of 60 keeps 100.
        val target = when {
            d > cur -> 2.0 * d
            d < cur * 0.25 -> 2.0 * d
            else -> cur.toDouble()
        }
        val newH = clampBarHalf(acc, target)
        // Skipping setState when the snapped value is unchanged avoids emitting an identical
        // state.
        if (newH != cur) setState { copy(autoBarHalfMs = newH) }
    }

}
