/*
 * Builds the statistics list for a chosen period. It loads attempts from the database, groups them
 * by session newest-first, and emits a header row for each session followed by one row per
 * attempt. Each attempt row carries its displayed time, its rounded error against the stored aim
 * time, its deflection in display steps and a win flag judged against the attempt's tolerance. A
 * second pass over the finished list marks adjacent losing rows whose absolute errors match or sit
 * one step apart. attemptsForSessionsTouching widens a period to whole sessions, so a session that
 * began before the period still shows every attempt.
 */
package ru.velterel.timemvp.features.main.domain.usecase

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ru.velterel.timemvp.core.data.LocalStorageService
import ru.velterel.timemvp.core.utils.Accuracy
import ru.velterel.timemvp.core.utils.PeriodFilter
import ru.velterel.timemvp.core.utils.formatTime
import ru.velterel.timemvp.core.utils.getTasksCountForLevel
import ru.velterel.timemvp.core.utils.resolutionFloorMs
import ru.velterel.timemvp.database.TimeDatabase
import ru.velterel.timemvp.database.TryDatabaseModel
import ru.velterel.timemvp.features.main.ui.SessionStatisticItemState

class GetLogAttemptsUseCase(
    private val db: TimeDatabase,
    private val localStorage: LocalStorageService
) {
    suspend operator fun invoke(filter: PeriodFilter, sessionId: Int?): List<SessionStatisticItemState> {
        val aimTime = localStorage.getAimTime()
        val globalAccuracy = localStorage.getAccuracy()

        val attempts: List<TryDatabaseModel> = when (filter) {
            PeriodFilter.SESSION -> {
                // Without a session id the SESSION filter has nothing to show, so the call returns
                // an empty list before it reads the session table.
                if (sessionId == null) return emptyList()
                db.tryDao().getAttemptsBySessionId(sessionId)
            }
            // TODAY and MONTH pull in every attempt of each session that has any attempt since the
            // period start. They also pull in the current session, even if it has no attempt in
            // the period.
            PeriodFilter.TODAY -> attemptsForSessionsTouching(PeriodFilter.TODAY.startTimeMs(), sessionId)
            PeriodFilter.MONTH -> attemptsForSessionsTouching(PeriodFilter.MONTH.startTimeMs(), sessionId)
            PeriodFilter.ALL_TIME -> db.tryDao().getAttemptsSince(0L)
        }

        if (attempts.isEmpty()) return emptyList()

        // Fetch session metadata once for the whole result set.
        val allSessions = db.sessionDao().getAllSessions().sortedBy { it.startTime }
        // Session numbers are 1-based positions in start-time order over all sessions in the
        // database, not just the filtered ones, so a session keeps the same number under every
        // filter; e.g. the third-oldest session is #3.
        val sessionNumberMap = allSessions.mapIndexed { index, s -> s.id to index + 1 }.toMap()
        val sessionStartTimeMap = allSessions.associate { it.id to it.startTime }

        // Both formatters use the default locale and time zone; the header date and time both come
        // from the session start.
        val dayFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        // Reverse for newest-first display.
        val reversed = attempts.reversed()
        // distinct keeps first-appearance order, so the session holding the newest attempt comes
        // first. groupBy keeps each session's attempts in the reversed, newest-first order.
        val sessionIdsInOrder = reversed.map { it.sessionId }.distinct()
        val attemptsBySession = reversed.groupBy { it.sessionId }

        val items = mutableListOf<SessionStatisticItemState>()

        sessionIdsInOrder.forEach { sId ->
            val sessionAttempts = attemptsBySession[sId] ?: return@forEach
            // A session missing from the session table is shown as #0. Its start time falls back
            // to its oldest attempt's start, which is the last element of the newest-first group.
            val sessionNum = sessionNumberMap[sId] ?: 0
            val startTimeMs = sessionStartTimeMap[sId] ?: sessionAttempts.last().startTime
            val sessionMeta = allSessions.find { it.id == sId }

            // Attempts with a tolerance above the resolution floor; the widest one gives the SubQuest index.
            val winAttemptsForSessionHeader = sessionAttempts.filter { it.toleranceMs > resolutionFloorMs(it.accuracy) }
            val widestTolerance = winAttemptsForSessionHeader.maxByOrNull { it.toleranceMs }
            val isSessionSubQuest = widestTolerance != null
            // The widest tolerance is divided by the step size for its accuracy code and floored
            // at 1. For example, 300 ms at code 1 gives 300 / 100 = 3, and 50 ms at code 0 gives
            // 0, which is raised to 1.
            val subQuestIndex = if (widestTolerance != null) {
                val divisor = when (widestTolerance.accuracy) {
                    0 -> 1000
                    1 -> 100
                    2 -> 10
                    else -> 1
                }
                (widestTolerance.toleranceMs / divisor).coerceAtLeast(1)
            } else {
                0
            }

            // Quest header part, only for sessions with a quest level:
            //   "Level 1. SubQuest 1.1" or "Level 1. Quest 1 of 2"
            val sessionLevelId = sessionMeta?.questLevelId ?: 0
            val sessionTaskId = sessionMeta?.questTaskId ?: 0
            val levelTasksTotal = if (sessionLevelId > 0) getTasksCountForLevel(sessionLevelId) else 0
            // Example: level 2, task 3 with subquest index 3 reads "Level 2. SubQuest 3.3". With
            // no tolerance above the floor and 5 tasks in the level, it reads "Level 2. Quest 3 of
            // 5".
            val questLevelLabel = when {
                sessionLevelId <= 0 -> ""
                isSessionSubQuest ->
                    "Level $sessionLevelId. SubQuest $sessionTaskId.$subQuestIndex"
                else ->
                    "Level $sessionLevelId. Quest $sessionTaskId of $levelTasksTotal"
            }

            // Header: "Session #N  ·  <quest label>  ·  HH:mm", the quest label only when present.
            val questWinSuffix = if (questLevelLabel.isNotEmpty()) "  ·  $questLevelLabel" else ""
            val headerText = "Session #$sessionNum$questWinSuffix  ·  ${timeFormat.format(Date(startTimeMs))}"
            val headerDate = dayFormat.format(Date(startTimeMs))

            // Other sessions get their quest-complete flag, or false when the session row is
            // missing.
            val staircaseDone = if (sessionId != null && sId == sessionId) {
                null  // the current session gets no completion marker
            } else {
                sessionMeta?.isQuestComplete ?: false
            }
            // The header row reuses the attempt item type with zero and empty placeholders in the
            // positional fields; only the header fields carry meaning.
            items.add(SessionStatisticItemState(0L, "", 0.0, null, null, null, isSessionHeader = true, headerText = headerText, headerDate = headerDate, staircaseCompleted = staircaseDone))

            sessionAttempts.forEachIndexed { index, attempt ->
                val duration = attempt.endTime - attempt.startTime
                // The attempt's stored accuracy code indexes Accuracy; a code outside its range
                // falls back to the global setting.
                val displayAccuracy = Accuracy.values().getOrNull(attempt.accuracy) ?: globalAccuracy
                val timeStr = formatTime(duration, displayAccuracy)
                val aimStr = formatTime(aimTime, displayAccuracy)
                val rawError = timeStr.toDouble() - aimStr.toDouble()
                // Round half to even at the display precision.
                val error = when (displayAccuracy) {
                    ru.velterel.timemvp.core.utils.Accuracy.SECONDS -> kotlin.math.round(rawError)
                    ru.velterel.timemvp.core.utils.Accuracy.DECISECONDS -> kotlin.math.round(rawError * 10) / 10.0
                    ru.velterel.timemvp.core.utils.Accuracy.CENTISECONDS -> kotlin.math.round(rawError * 100) / 100.0
                    ru.velterel.timemvp.core.utils.Accuracy.MILLISECONDS -> kotlin.math.round(rawError * 1000) / 1000.0
                }
                val rawDeflection = attempt.deflection
                // Deflection is converted to whole display steps by integer division by the step's
                // millisecond size, which truncates toward zero: 1234 at DECISECONDS becomes 12,
                // and -1234 becomes -12.
                val deflection = rawDeflection?.let {
                    when (displayAccuracy) {
                        ru.velterel.timemvp.core.utils.Accuracy.SECONDS -> (it / 1000L).toInt()
                        ru.velterel.timemvp.core.utils.Accuracy.DECISECONDS -> (it / 100L).toInt()
                        ru.velterel.timemvp.core.utils.Accuracy.CENTISECONDS -> (it / 10L).toInt()
                        ru.velterel.timemvp.core.utils.Accuracy.MILLISECONDS -> it.toInt()
                    }
                }

                // A win when the total displayed error fits within the tolerance (at least the resolution floor).
                val deflectionStepSec = when (displayAccuracy) {
                    ru.velterel.timemvp.core.utils.Accuracy.SECONDS -> 1.0
                    ru.velterel.timemvp.core.utils.Accuracy.DECISECONDS -> 0.1
                    ru.velterel.timemvp.core.utils.Accuracy.CENTISECONDS -> 0.01
                    ru.velterel.timemvp.core.utils.Accuracy.MILLISECONDS -> 0.001
                }
                // Deflection steps are turned back into seconds and added to the error before the
                // magnitude is taken in milliseconds. For example, an error of 0.2 s with
                // deflection -1 at DECISECONDS gives |0.2 - 0.1| * 1000 = 100 ms.
                val winErrorMs = kotlin.math.abs(error + (deflection?.toDouble() ?: 0.0) * deflectionStepSec) * 1000.0
                val effectiveWinTol = maxOf(attempt.toleranceMs, resolutionFloorMs(attempt.accuracy))
                // The 0.0005 slack absorbs floating-point residue, so a computed 100.00000001 ms
                // still counts as a win against a 100 ms tolerance.
                val isWin = winErrorMs <= effectiveWinTol + 0.0005

                // Attempts are newest-first, so the number counts from the end of the list.
                val tryNumberDisplay = (sessionAttempts.size - index).toLong()

                items.add(
                    SessionStatisticItemState(
                        tryNumberDisplay,
                        timeStr,
                        error,
                        deflection,
                        null,
                        null,
                        hand = attempt.hand,
                        isWin = isWin,
                        startTime = attempt.startTime,
                        endTime = attempt.endTime,
                        scmComment = attempt.scm,
                        accuracy = displayAccuracy
                    )
                )
            }
        }

        // Second pass: flag consecutive not-win rows whose errors are equal (delta = 0)
        // or differ by exactly one display step.
        for (i in items.indices) {
            val cur = items[i]
            if (cur.isSessionHeader || cur.isWin) continue
            // Each row is compared with the row above it. Index 0 has no predecessor, and headers
            // break the chain, so rows from different sessions are never paired.
            val next = items.getOrNull(i - 1) ?: continue
            if (next.isSessionHeader || next.isWin) continue
            val curAcc = cur.accuracy ?: globalAccuracy
            // At SECONDS the step is Double.MAX_VALUE, so only equal errors can be flagged, never
            // a one-step gap. The step follows the current row's accuracy even if the row above
            // uses another one.
            val nextStep = when (curAcc) {
                ru.velterel.timemvp.core.utils.Accuracy.SECONDS -> Double.MAX_VALUE
                ru.velterel.timemvp.core.utils.Accuracy.DECISECONDS -> 0.1
                ru.velterel.timemvp.core.utils.Accuracy.CENTISECONDS -> 0.01
                ru.velterel.timemvp.core.utils.Accuracy.MILLISECONDS -> 0.001
            }
            // Absolute values are compared, so errors of +0.2 and -0.2 count as the same. A row
            // can be flagged by both of its neighbours, and copy keeps any flag set earlier.
            val diff = kotlin.math.abs(kotlin.math.abs(cur.error) - kotlin.math.abs(next.error))
            when {
                // Same absolute error.
                diff < 0.0005 -> {
                    items[i] = items[i].copy(isSameError = true)
                    items[i - 1] = items[i - 1].copy(isSameError = true)
                }
                // Absolute errors one display step apart.
                kotlin.math.abs(diff - nextStep) < 0.0005 -> {
                    items[i] = items[i].copy(isNearError = true)
                    items[i - 1] = items[i - 1].copy(isNearError = true)
                }
            }
        }

        return items
    }

    /**
     * Runs one attempts-since query and then one per-session query for every session id found, so
     * the cost grows with the number of sessions touched. The current session id is added even
     * when it has no attempt since fromTime.
     */
    private suspend fun attemptsForSessionsTouching(fromTime: Long, currentSessionId: Int? = null): List<TryDatabaseModel> {
        val inPeriod = db.tryDao().getAttemptsSince(fromTime)
        val sessionIdsInPeriod = (inPeriod.map { it.sessionId } + listOfNotNull(currentSessionId)).toSet()
        // This is empty only when the period holds no attempts and no current session was given.
        if (sessionIdsInPeriod.isEmpty()) return emptyList()

        val result = mutableListOf<TryDatabaseModel>()
        sessionIdsInPeriod.forEach { sId ->
            result.addAll(db.tryDao().getAttemptsBySessionId(sId))
        }
        // Sorting by start time returns the merged list oldest-first, which invoke reverses for
        // display.
        return result.sortedBy { it.startTime }
    }
}
