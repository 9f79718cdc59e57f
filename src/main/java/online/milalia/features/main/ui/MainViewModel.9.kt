package online.milalia.features.main.ui

import java.text.SimpleDateFormat
import java.util.Date
import online.milalia.core.BaseViewModel
import online.milalia.core.data.LocalStorageService
import online.milalia.core.utils.Accuracy
import online.milalia.core.utils.ButtonResultType
import online.milalia.core.utils.CheerUpTrigger
import online.milalia.core.utils.PeriodFilter
import online.milalia.core.utils.formatTime
import online.milalia.core.utils.getTasksCountForLevel
import online.milalia.use_case.DetectErrorPatternsUseCase

class MainViewModel(
    private val localStorage: LocalStorageService,
    private val detectErrorPatterns: DetectErrorPatternsUseCase
) : BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>() {

    private var currentAimTime: Int = 0

    private fun addAttemptToList(
        time: Long,
        deflection: Int?,
        yourAnr: String,
        startTimestamp: Long,
        endTimestamp: Long,
        prevAttemptScm: Double? = null
    ) {
        // Attempts are held newest first, so index 0 is the previous shot. Its scm is patched only
        // when it is a real shot and not a session header.
        val attempts = if (prevAttemptScm != null && viewState.value.attempts.isNotEmpty() && !viewState.value.attempts[0].isSessionHeader) {
            listOf(viewState.value.attempts[0].copy(scm = prevAttemptScm)) + viewState.value.attempts.drop(1)
        } else {
            viewState.value.attempts
        }
            .reversed()
            .toMutableList()
        val logBuffer = viewState.value.logBuffer
        // Both values go through formatTime first, so the error is taken between values already
        // cut to the chosen accuracy.
        val error = formatTime(time, localStorage.accuracy).toDouble() -
                formatTime(currentAimTime.toLong(), localStorage.accuracy).toDouble()
        // The error is passed in milliseconds, not seconds.
        updateAutoBarHalf(error * 1000.0)
        // Округление ошибки с учётом точности
        val tmpError: Double = when (localStorage.accuracy) {
            Accuracy.SECONDS -> Math.rint(error)
            Accuracy.DECISECONDS -> Math.rint(error * 10) / 10.0
            Accuracy.CENTISECONDS -> Math.rint(error * 100) / 100.0
            Accuracy.MILLISECONDS -> Math.rint(error * 1000) / 1000.0
        }

        // This is integer division, so it truncates toward zero. At DECISECONDS a deflection of
        // 1234 becomes 12, and -1234 becomes -12.
        val tmpDeflection: Int? = when (localStorage.accuracy) {
            Accuracy.SECONDS -> deflection?.let { it / 1000 }
            Accuracy.DECISECONDS -> deflection?.let { it / 100 }
            Accuracy.CENTISECONDS -> deflection?.let { it / 10 }
            Accuracy.MILLISECONDS -> deflection
        }
        val totalError = tmpError + (tmpDeflection?.toDouble() ?: 0.0)
        val toleranceMs = getEffectiveToleranceMs()
        // The 0.0005 slack absorbs floating-point noise, so a miss of exactly the tolerance still
        // counts as a win.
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
        val twinShot = prevAttempt != null
                && !isWin
                && kotlin.math.abs(kotlin.math.abs(prevAttempt.error) - kotlin.math.abs(tmpError)) < 0.0005

        // Соседи: оба выстрела — промахи, и модули их ошибок отличаются ровно на один
        // шаг точности. Близнецов исключаем.
        val neighborStepSec = when (localStorage.accuracy) {
            // MAX_VALUE makes the distance check below fail, so no neighbour is ever found at this
            // accuracy.
            Accuracy.SECONDS -> Double.MAX_VALUE  // в секундной точности соседей нет
            Accuracy.DECISECONDS -> 0.1
            Accuracy.CENTISECONDS -> 0.01
            Accuracy.MILLISECONDS -> 0.001
        }
        // Example at CENTISECONDS: a previous error of 0.12 and a current one of -0.13 differ by
        // 0.01 in magnitude, so they are neighbours.
        val neighborShot = !twinShot && prevAttempt != null
                && !isWin && !prevAttempt.isWin
                && kotlin.math.abs(
            kotlin.math.abs(kotlin.math.abs(prevAttempt.error) - kotlin.math.abs(tmpError))
                    - neighborStepSec
        ) < 0.0005

        // Помечаем предыдущий выстрел как близнеца или соседа
        val taggedLogBuffer = if ((twinShot || neighborShot)) {
            // Reordering only happens in the first entry, so this is the same shot found at line
            // 74.
            val prevIdx = updatedLogBuffer.indexOfFirst { !it.isSessionHeader }
            if (prevIdx >= 0) {
                val mutable = updatedLogBuffer.toMutableList()
                mutable[prevIdx] = if (twinShot) mutable[prevIdx].copy(isTwinShot = true)
                else mutable[prevIdx].copy(isNeighborShot = true)
                mutable
            } else updatedLogBuffer
        } else updatedLogBuffer

        val newItem = SessionStatisticItemState(
            number = displayNumber,
            time = formatTime(time, localStorage.accuracy),
            error = tmpError,
            deflection = tmpDeflection,
            isMinimum = null,
            isMaximum = null,
            hand = localStorage.selectedHand.value,
            isWin = isWin,
            startTimestamp = startTimestamp,
            endTimestamp = endTimestamp,
            scm = null,
            isTwinShot = twinShot,
            isNeighborShot = neighborShot,
            accuracy = localStorage.accuracy
        )

        val sessionSeparator = if (isFirstOfNewSession) {
            val currentSessionNumber = viewState.value.currentSessionNumber
            // Without a stored session number, the count of headers already in the log, plus one,
            // is used.
            val sessionNum = currentSessionNumber ?: (logBuffer.count { it.isSessionHeader } + 1)
            val dayStr = SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault()).format(Date())
            val dateStr = SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(Date())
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
                sessionNumberLabel = "Session #$sessionNum  ·  $questLabel  ·  $dateStr",
                sessionDateLabel = dayStr
            )
        } else null

        // Метка близнеца/соседа также должна проставиться в attempts (для статистики)
        if ((twinShot || neighborShot) && attempts.isNotEmpty()) {
            // The new item is not appended yet, so the last index is the previous shot of this
            // session. Only that shot gets the tag here.
            val lastIdx = attempts.size - 1
            attempts[lastIdx] = if (twinShot) attempts[lastIdx].copy(isTwinShot = true)
                                else attempts[lastIdx].copy(isNeighborShot = true)
        }

        attempts.add(newItem)

        // Refresh min/max across the full session.
        // Only when the session has 2+ attempts.
        if (attempts.size > 1) {
            attempts.forEach { it.isMinimum = null }
            attempts.forEach { it.isMaximum = null }
            attempts.minByOrNull { it.error }?.isMinimum = true
            attempts.maxByOrNull { it.error }?.isMaximum = true
        }

        val reversedAttempts = attempts.reversed()
        val newLogBuffer = if (sessionSeparator != null) {
            // The log is newest first. The header goes after the new item so it sits just above
            // the older sessions, as the first line of the new one.
            listOf(newItem, sessionSeparator) + taggedLogBuffer
        } else {
            listOf(newItem) + taggedLogBuffer
        }

        // Анализ паттернов ошибок и пауз между выстрелами.
        val errorsChronological = attempts.map { it.error }
        // Gives one pause per adjacent pair, which is size - 1 values. A pair gets 0 when either
        // timestamp is missing (0 or less).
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
        // The counter never goes below zero. The exit branch runs only on the step from 1 to 0.
        val newAttemptsLeft = if (prevAttemptsLeft > 0) prevAttemptsLeft - 1 else 0
        val isCheeringExit = prevAttemptsLeft == 1

        // On exit the cheer texts and trigger are cleared. Otherwise only the counter changes.
        if (isCheeringExit) {
            setState {
                copy(
                    yourAnr = yourAnr,
                    attempts = reversedAttempts,
                    resultType = resultType,
                    displayedAttempts = if (periodFilter == PeriodFilter.SESSION) reversedAttempts else displayedAttempts,
                    logBuffer = newLogBuffer,
                    errorPattern = detectedPattern,
                    cheerTrigger = CheerUpTrigger.NONE,
                    cheerUpMessage = "",
                    cheerUpGeneralMessage = "",
                    cheerUpAttemptsLeft = 0
                )
            }
        } else {
            setState {
                copy(
                    yourAnr = yourAnr,
                    attempts = reversedAttempts,
                    resultType = resultType,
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
            // MAX_VALUE pushes the close distance out of reach, so a close miss never happens at
            // this accuracy.
            Accuracy.SECONDS -> Double.MAX_VALUE  // в секундной точности не бывает
            Accuracy.DECISECONDS -> 0.1
            Accuracy.CENTISECONDS -> 0.01
            Accuracy.MILLISECONDS -> 0.001
        }
        val tolSec = getEffectiveToleranceMs() / 1000.0
        // Example: a tolerance of 50 ms at CENTISECONDS gives 0.05 + 0.01 = 0.06 s. A miss of
        // ±0.06 s counts as close.
        val closeDistance = tolSec + stepSec
        val isClose = !isWin && kotlin.math.abs(kotlin.math.abs(totalError) - closeDistance) < 0.0005

        // Флаги близнеца, соседа и близкого промаха
        setState {
            copy(
                isTwinShot = twinShot,
                isNeighborShot = neighborShot,
                isClose = !twinShot && !neighborShot && isClose
            )
        }

        // Total error in whole milliseconds, truncated toward zero.
        checkVictory(isWin, kotlin.math.abs(totalError * 1000).toInt())
    }

}
