/*
 * Turns one timed attempt into the main screen's state: its signed error against the aim time,
 * rounded to the chosen accuracy grid, its win or miss result, and the new session list and log
 * entries. The working list of attempts is kept oldest first, while the state's attempts and the
 * log buffer are kept newest first. The previous log entry is compared with the new one to flag
 * matching or neighbouring misses, and the error history plus the pauses between attempts go to
 * DetectErrorPatternsUseCase. State is written twice, the attempt data first and then the streak
 * flags, and checkVictory is called last.
 */
package ru.velterel.timemvp.features.main.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.velterel.timemvp.core.BaseViewModel
import ru.velterel.timemvp.core.data.LocalStorageService
import ru.velterel.timemvp.core.utils.Accuracy
import ru.velterel.timemvp.core.utils.ButtonResultType
import ru.velterel.timemvp.core.utils.CheerUpTrigger
import ru.velterel.timemvp.core.utils.PeriodFilter
import ru.velterel.timemvp.core.utils.formatTime
import ru.velterel.timemvp.use_case.DetectErrorPatternsUseCase

/**
 * Holds the aim time and runs the attempt pipeline on top of BaseViewModel's viewState and
 * setState.
 */
class MainViewModel(
    private val localStorage: LocalStorageService,
    private val detectErrorPatterns: DetectErrorPatternsUseCase,
) : BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>() {

    /**
     * Read once when the view model is built; every error in this class is measured against this
     * value.
     */
    private var currentAimTime: Int = localStorage.getAimTime()

    /**
     * When prevAttemptScm is given, it is copied into the newest non-header attempt, in both the
     * attempts list and the log buffer, before the new attempt is added.
     */
    private fun addAttemptToList(time: Long, deflection: Int?, yourAnr: String, startTimestamp: Long, endTimestamp: Long, prevAttemptScm: Double? = null) {
        // Берем текущий список объектов из стейта
        val baseAttempts = if (prevAttemptScm != null && viewState.value.attempts.isNotEmpty() && !viewState.value.attempts[0].isSessionHeader) {
            listOf(viewState.value.attempts[0].copy(scm = prevAttemptScm)) +
                viewState.value.attempts.drop(1)
        } else {
            viewState.value.attempts
        }
        // The state list is newest first, so reversing it gives chronological order for the
        // min/max marks and pause calculation; it is reversed back at the end.
        val attempts = baseAttempts.reversed().toMutableList()

        val currentLogBuffer = viewState.value.logBuffer

        // Both values pass through formatTime at the current accuracy before being subtracted, so
        // the error in seconds is already snapped to the display grid.
        val error = formatTime(time, localStorage.accuracy).toDouble() - formatTime(currentAimTime.toLong(), localStorage.accuracy).toDouble()

        // === АВТО-МАСШТАБ ЭНЕРГОБАРА без скачков ===
        updateAutoBarHalf(error * 1000.0)

        // ← СТАНДАРТНОЕ ОКРУГЛЕНИЕ
        // Строго округляем видимые числа под выбранную сетку и плюсуем выбранный довес (Deflection).
        val tmpError = when(localStorage.accuracy) {
            // Example at DECISECONDS: an error of 0.237 becomes round(2.37) / 10 = 0.2.
            Accuracy.SECONDS -> kotlin.math.round(error)
            Accuracy.DECISECONDS -> kotlin.math.round(error * 10.0) / 10.0
            Accuracy.CENTISECONDS -> kotlin.math.round(error * 100.0) / 100.0
            Accuracy.MILLISECONDS -> kotlin.math.round(error * 1000.0) / 1000.0
        }

        // Integer division drops the finer digits of the deflection. For example, 250 at
        // DECISECONDS gives 2 grid steps, which times 0.1 adds 0.2 to tmpError; a null deflection
        // adds nothing.
        val tmpDeflection = when(localStorage.accuracy) {
            Accuracy.SECONDS -> deflection?.div(1000)
            Accuracy.DECISECONDS -> deflection?.div(100)
            Accuracy.CENTISECONDS -> deflection?.div(10)
            Accuracy.MILLISECONDS -> deflection
        }
        // ← СУММИРУЕМ ВСЕ СЛОИ (Error + Deflection)
        val totalError = tmpError + (tmpDeflection?.toDouble() ?: 0.0) * when(localStorage.accuracy) {
            Accuracy.SECONDS -> 1.0
            Accuracy.DECISECONDS -> 0.1
            Accuracy.CENTISECONDS -> 0.01
            Accuracy.MILLISECONDS -> 0.001
        }

        val toleranceMs = getEffectiveToleranceMs()
        // The extra 0.0005 ms absorbs floating-point noise, so an error exactly on the tolerance
        // edge still counts as a win.
        val isWin = kotlin.math.abs(totalError * 1000.0) <= (toleranceMs + 0.0005)

        val resultType = if (isWin) ButtonResultType.TRUE_THREE else {
            if (totalError < 0.0) ButtonResultType.EARLY else ButtonResultType.LATE
        }

        // A separator is added only when the current session list is empty but the log already
        // holds entries; with an empty log the first attempt gets no header.
        val isFirstOfNewSession = viewState.value.attempts.isEmpty() && currentLogBuffer.isNotEmpty()
        val attemptsInCurrentSession = viewState.value.attempts.size
        val displayNumber = (attemptsInCurrentSession + 1).toLong()

        val updatedLogBuffer = if (prevAttemptScm != null && currentLogBuffer.isNotEmpty() && !currentLogBuffer[0].isSessionHeader) {
            listOf(currentLogBuffer[0].copy(scm = prevAttemptScm)) +
                currentLogBuffer.drop(1)
        } else {
            currentLogBuffer
        }

        // ← ИСЗТ ДЕТЕКТОРЫ: Похожие и Соседние ошибки
        val prevAttempt = currentLogBuffer.firstOrNull { !it.isSessionHeader }

        // Compares magnitudes only, so a previous -0.12 and a current +0.12 count as a match; a
        // winning current attempt never matches.
        val isMatchingTwoMistakes = prevAttempt != null &&
            kotlin.math.abs(kotlin.math.abs(prevAttempt.error.toDouble()) - kotlin.math.abs(tmpError)) < 0.0005 &&
            !isWin

        // Шаг соседней ошибки, привязанный к текущей точности сетки
        val neighborStepSec = when(localStorage.accuracy) {
            // At SECONDS no real difference can come near Double.MAX_VALUE, so the neighbour check
            // below never fires.
            Accuracy.SECONDS -> Double.MAX_VALUE // Выключено автоматически на грубых сетках
            Accuracy.DECISECONDS -> 0.1
            Accuracy.CENTISECONDS -> 0.01
            Accuracy.MILLISECONDS -> 0.001
        }

        // A neighbour is a miss whose magnitude differs from the previous miss by exactly one grid
        // step, e.g. 0.12 then 0.13 at CENTISECONDS; it is checked only when there is no match.
        val isNeighborFallback = !isMatchingTwoMistakes && prevAttempt != null && !isWin && !prevAttempt.isWin &&
            kotlin.math.abs(kotlin.math.abs(kotlin.math.abs(prevAttempt.error.toDouble()) - kotlin.math.abs(tmpError)) - neighborStepSec) < 0.0005

        // Помечаем предыдущий подход в ленте как близнеца или соседа
        val updatedLogBufferWithVenturi = if (isMatchingTwoMistakes || isNeighborFallback) {
            // Marks the newest non-header log entry, the same one prevAttempt was taken from, even
            // if it belongs to an earlier session.
            val prevIdx = updatedLogBuffer.indexOfFirst { !it.isSessionHeader }
            if (prevIdx >= 0) {
                val mutableLog = updatedLogBuffer.toMutableList()
                mutableLog[prevIdx] = if (isMatchingTwoMistakes) {
                    mutableLog[prevIdx].copy(isIstMatchingVenture = true)
                } else {
                    mutableLog[prevIdx].copy(isIstNeighborVenture = true)
                }
                mutableLog
            } else updatedLogBuffer
        } else updatedLogBuffer

        // 1. СОЗДАЕМ НОВЫЙ ПОДХОД
        val newItem = SessionStatisticItemState(
            number = displayNumber,
            yourAnr = formatTime(time, localStorage.accuracy),
            error = tmpError,
            deflection = tmpDeflection,
            isMinimum = null,
            isMaximum = null,
            hand = localStorage.selectedHand.value,
            isWin = isWin,
            startTimestamp = startTimestamp,
            endTimestamp = endTimestamp,
            scm = null,
            isIstMatchingVenture = isMatchingTwoMistakes,
            isIstNeighborVenture = isNeighborFallback,
            accuracy = localStorage.accuracy
        )

        // 2. РАЗДЕЛИТЕЛЬ
        val separatorItem = if (isFirstOfNewSession) {
            // Falls back to the number of headers already in the log plus one when there is no
            // current session.
            val sessionNum = viewState.value.currentSession?.id ?: (currentLogBuffer.count { it.isSessionHeader } + 1)
            // Date and time come from the device clock in the default locale at the moment the
            // first attempt of the session is added.
            val date = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())
            val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

            // === ШАПКА СЕССИИ ===
            val q = viewState.value.currentQuest
            val total = ru.velterel.timemvp.core.utils.getTasksCountForLevel(q.levelId)
            val step = subquestStep()
            // The subquest label is used only when a subquest is active and its step is positive;
            // otherwise the level and quest numbers are shown.
            val questLabel = if (isInSubquest() && step > 0) {
                "SubQuest#${q.levelId}.${q.taskId}($step)"
            } else {
                "Level ${q.levelId}. Quest ${q.taskId} of $total"
            }

            val fullTitle = "Session #$sessionNum  ·  $questLabel  ·  $time"

            // Header rows use number 0 and an empty yourAnr, and isSessionHeader lets the other
            // lookups here skip them.
            SessionStatisticItemState(
                number = 0L,
                yourAnr = "",
                error = 0.0,
                deflection = null,
                isMinimum = null,
                isMaximum = null,
                isSessionHeader = true,
                sessionTitle = fullTitle,
                subTitle = date
            )
        } else null

        // 3. ПОМЕЧАЕМ ПРЕДЫДУЩИЙ ПОДХОД В РАБОЧЕМ СПИСКЕ
        if ((isMatchingTwoMistakes || isNeighborFallback) && attempts.isNotEmpty()) {
            // In chronological order the last element is the previous attempt of this session; the
            // guard skips marking when the session list is still empty.
            val lastIdx = attempts.size - 1
            attempts[lastIdx] = if (isMatchingTwoMistakes) attempts.last().copy(isIstMatchingVenture = true) else attempts.last().copy(isIstNeighborVenture = true)
        }

        // 4. ДОБАВЛЯЕМ НОВОЕ В РАБОЧЕМ СПИСКЕ
        attempts.add(newItem)

        // === МИН/МАКС ИТЕРАЦИОННЫЕ ОТМЕТКИ ===
        if (attempts.size > 1) {
            // The marks are reset and then assigned again over the whole session. minBy and maxBy
            // keep the earliest attempt on ties, and a single attempt keeps both marks null.
            attempts.forEach { it.isMinimum = null }
            attempts.forEach { it.isMaximum = null }
            attempts.minBy { it.error }.isMinimum = true
            attempts.maxBy { it.error }.isMaximum = true
        }

        // Back to newest first; newLogBuffer below is built newest first too, placing the header
        // after the new item.
        val displayAttempts = attempts.reversed().toList()

        // ← Новый подход (и разделитель) в начало ленты
        val newLogBuffer = if (separatorItem != null) listOf(newItem, separatorItem) + updatedLogBufferWithVenturi else listOf(newItem) + updatedLogBufferWithVenturi

        // ← АНАЛИЗ ПАТТЕРНОВ
        val errorsChronological = attempts.map { it.error }
        // There is one pause for each pair of consecutive attempts. For example, a previous end of
        // 10000 and a current start of 12500 give 2500; a missing (non-positive) timestamp gives
        // 0.
        val pauses = mutableListOf<Long>()
        for (i in 1 until attempts.size) {
            val prev = attempts[i-1]
            val current = attempts[i]
            // Расчет паузы между концом предыдущего и началом текущего подхода
            val diff = if (prev.endTimestamp > 0L && current.startTimestamp > 0L)
                current.startTimestamp - prev.endTimestamp else 0L
            pauses.add(diff)
        }

        // Errors are passed oldest first, and pauses[i] is the gap before the attempt at errors[i
        // + 1].
        val detectedPattern = detectErrorPatterns.invoke(errorsChronological, pauses)

        // ← SYSTEM CHEER UP (подсчет попыток)
        val currentAttemptsLeft = viewState.value.cheerUpAttemptsLeft
        // Уменьшаем счетчик, если он был активен
        val newAttemptsLeft = if (currentAttemptsLeft > 0) currentAttemptsLeft - 1 else 0
        // The dismiss happens only on the attempt that uses up the last count: 1 goes to 0 and
        // clears the trigger and messages, while 3 only goes to 2.
        val autoDismiss = (currentAttemptsLeft == 1)

        // ← ОТРИСОВКА ИЗМЕНЕНИЙ НА ЭКРАНЕ (State Reducer)
        if (autoDismiss) {
            // ← Счётчик дошёл до нуля — сбрасываем триггер, сообщения и счётчик
            setState {

                    // displayedAttempts is replaced only under the SESSION filter, and other
                    // period views keep their list; bestAnr takes this attempt's raw yourAnr.
                    copy(
                        bestAnr = yourAnr,
                        attempts = displayAttempts,
                        lastAttemptResultType = resultType,
                        displayedAttempts = if (periodFilter == PeriodFilter.SESSION) displayAttempts else displayedAttempts,
                        logBuffer = newLogBuffer,
                        detectedErrorPattern = detectedPattern,
                        detectedCheerUpTrigger = CheerUpTrigger.NONE,
                        activeCheerUpMessage = "",
                        activeGeneralMessage = "",
                        cheerUpAttemptsLeft = 0
                    )

            }
        } else {
            setState {

                    // Same update as above, but the cheer-up trigger and messages stay as they are
                    // and only the counter goes down.
                    copy(
                        bestAnr = yourAnr,
                        attempts = displayAttempts,
                        lastAttemptResultType = resultType,
                        displayedAttempts = if (periodFilter == PeriodFilter.SESSION) displayAttempts else displayedAttempts,
                        logBuffer = newLogBuffer,
                        detectedErrorPattern = detectedPattern,
                        cheerUpAttemptsLeft = newAttemptsLeft
                    )

            }
        }

        // ← «Почти попал»: промах ровно на один шаг сетки за пределами допуска
        val stepSec = when(localStorage.accuracy) {
            Accuracy.SECONDS -> Double.MAX_VALUE
            Accuracy.DECISECONDS -> 0.1
            Accuracy.CENTISECONDS -> 0.01
            Accuracy.MILLISECONDS -> 0.001
        }
        // Example: a 50 ms tolerance at CENTISECONDS gives 0.06 s, so a miss of exactly ±0.06
        // counts as close.
        val tolSec = ((getEffectiveToleranceMs() / 1000.0) + stepSec)
        val wasClose = !isWin && kotlin.math.abs(kotlin.math.abs(totalError) - tolSec) < 0.0005

        // Флаги близнеца, «почти попал» и соседа
        setState {
            // The close flag is set only when the attempt is neither a match nor a neighbour, so
            // at most one of the three flags is true.
            copy(
                istTwoShotsEarly = isMatchingTwoMistakes,
                istLastNeighborNotContention = !isMatchingTwoMistakes && !isNeighborFallback && wasClose,
                istNeighborMatching = isNeighborFallback
            )
        }

        // ← ПЕТЛЯ ЗАКРЫТА: Система сама звонит в Судью
        val errorMsAbs = kotlin.math.abs(totalError * 1000.0).toInt()

        // The millisecond error passed on is the absolute total error, truncated toward zero by
        // toInt.
        checkVictory(isWin, errorMsAbs)
    }
}
