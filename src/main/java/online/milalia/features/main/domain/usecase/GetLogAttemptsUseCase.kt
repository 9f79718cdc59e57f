/*
 * Builds the flat statistics list for the attempts screen: session header rows, each followed by
 * that session's attempt rows, newest session and newest attempt first. The period filter picks
 * which attempts are loaded from the database, and all sessions are read to supply per-day
 * numbers, start times and quest data for the headers. Each attempt row gets an error rounded to
 * its accuracy, a deflection in ticks and a win flag. A second pass over the finished list then
 * flags adjacent non-winning rows as twin or neighbour shots.
 */
package online.milalia.features.main.domain.usecase

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import online.milalia.core.data.LocalStorageService
import online.milalia.core.data.accuracy
import online.milalia.core.data.aimTime
import online.milalia.core.utils.Accuracy
import online.milalia.core.utils.PeriodFilter
import online.milalia.core.utils.formatTime
import online.milalia.core.utils.getTasksCountForLevel
import online.milalia.core.utils.perDaySessionNumbers
import online.milalia.core.utils.resolutionFloorMs
import online.milalia.database.TimeDatabase
import online.milalia.database.TryDatabaseModel
import online.milalia.features.main.ui.SessionStatisticItemState

/**
 * Reads attempts and sessions through the database DAOs and the target time and fallback accuracy
 * from local storage; holds no state between calls.
 */
class GetLogAttemptsUseCase(
    private val db: TimeDatabase,
    private val localStorage: LocalStorageService
) {
    /**
     * Rows within a session keep newest-first order, and sessions follow the order in which their
     * newest attempt appears. Returns an empty list when the filter yields no attempts, including
     * SESSION with a null currentSessionId.
     */
    suspend operator fun invoke(filter: PeriodFilter, currentSessionId: Int?): List<SessionStatisticItemState> {
        val aimTime = localStorage.aimTime
        val activeGuessAccuracy = localStorage.accuracy

        val rawAttempts = when (filter) {
            PeriodFilter.SESSION -> if (currentSessionId != null) {
                db.tryDao().getAttemptsBySessionId(currentSessionId)
            } else {
                emptyList()
            }
            // Day, week and month filters take whole sessions, so a session that began before the
            // period start still shows all of its attempts.
            PeriodFilter.TODAY -> attemptsForSessionsTouching(PeriodFilter.TODAY.startTimeMs(), currentSessionId)
            PeriodFilter.WEEK  -> attemptsForSessionsTouching(PeriodFilter.WEEK.startTimeMs(), currentSessionId)
            PeriodFilter.MONTH -> attemptsForSessionsTouching(PeriodFilter.MONTH.startTimeMs(), currentSessionId)
            PeriodFilter.ALL_TIME -> db.tryDao().getAttemptsSince(0L)
        }
        if (rawAttempts.isEmpty()) return emptyList()

        val allSessions = db.sessionDao().getAllSessions().sortedBy { it.startTime }
        // A session missing from this map is labelled "Session #0".
        val sessionNumberMap = perDaySessionNumbers(allSessions)
        val sessionStartTimeMap = allSessions.associate { it.id to it.startTime }
        val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        // Newest first
        val attemptsNewestFirst = rawAttempts.reversed()

        // Create flat list: Header → newest attempt → oldest → Header → ...
        val items = mutableListOf<SessionStatisticItemState>()
        // distinct keeps first-seen order, so the session with the most recent attempt gets the
        // first header.
        val seenSessions = attemptsNewestFirst.map { it.sessionId }.distinct()
        val attemptsBySession = attemptsNewestFirst.groupBy { it.sessionId }

        for (sessionId in seenSessions) {
            val sessionAttempts = attemptsBySession[sessionId] ?: continue
            val n = sessionNumberMap[sessionId] ?: 0
            // Falls back to the last attempt in the newest-first list, which is the session's
            // oldest one.
            val startTime = sessionStartTimeMap[sessionId] ?: sessionAttempts.last().startTime
            val timeLabel = timeFormat.format(Date(startTime))
            val sessionModel = allSessions.firstOrNull { it.id == sessionId }
            // Only attempts whose tolerance is above the resolution floor count as a subquest, and
            // the widest tolerance wins.
            val subquestAttempt = sessionAttempts.filter { it.toleranceMs > resolutionFloorMs(it.accuracy) }.maxByOrNull { it.toleranceMs }
            val hasSubquest = subquestAttempt != null

            // Calculate item number (1-based)
            val itemNumber = subquestAttempt?.let {
                // Stored accuracy index 0 divides by 1000, 1 by 100, 2 by 10, and any other index
                // by 1. For example, index 1 with a 250 ms tolerance gives item 2, and a 50 ms
                // tolerance is raised to 1.
                val base = when (it.accuracy) { 0 -> 1000; 1 -> 100; 2 -> 10; else -> 1 }
                (it.toleranceMs / base).coerceAtLeast(1)
            } ?: 0

            // A quest label appears only for sessions with a positive level id; otherwise it stays
            // empty and is dropped below.
            val qInfoHeader = if (sessionModel != null && sessionModel.questLevelId > 0) {
                val totalTasks = getTasksCountForLevel(sessionModel.questLevelId)
                if (hasSubquest) "Level ${sessionModel.questLevelId}. SubQuest ${sessionModel.questTaskId}.$itemNumber"
                else "Level ${sessionModel.questLevelId}. Quest ${sessionModel.questTaskId} of $totalTasks"
            } else ""

            // This gives, for example, "Session #3  ·  Level 2. Quest 4 of 10  ·  14:05", or just
            // "Session #3  ·  14:05" when there is no quest.
            val headerText = listOfNotNull(
                "Session #$n",
                qInfoHeader.takeIf { it.isNotEmpty() },
                timeLabel
            ).joinToString("  ·  ")

            val shortDate = dateFormat.format(Date(startTime))
            // The header row leaves the attempt fields empty. sessionThumbUp stays null for the
            // running session (no thumb), because its outcome is not final yet.
            items.add(SessionStatisticItemState(
                0L, "", 0.0, null, null, null,
                sessionLabel = headerText,
                sessionDateLabel = shortDate,
                sessionThumbUp = if (currentSessionId == null || sessionId != currentSessionId)
                    (sessionModel?.isQuestComplete ?: false) else null,
                isSessionHeader = true
            ))

            sessionAttempts.forEachIndexed { idxInSession, attempt ->
                val duration = attempt.endTime - attempt.startTime
                // An accuracy index outside Accuracy.entries falls back to the accuracy from local
                // storage, here and in the next two lines.
                val timeStr = formatTime(duration, Accuracy.entries.getOrElse(attempt.accuracy) { activeGuessAccuracy })
                val aimStr = formatTime(aimTime.toLong(), Accuracy.entries.getOrElse(attempt.accuracy) { activeGuessAccuracy })
                val useAccuracy = Accuracy.entries.getOrElse(attempt.accuracy) { activeGuessAccuracy }
                val unroundedError = timeStr.toDouble() - aimStr.toDouble()
                val roundedError = when (useAccuracy) {
                    Accuracy.SECONDS -> Math.rint(unroundedError)
                    Accuracy.DECISECONDS -> Math.rint(unroundedError * 10.0) / 10.0
                    Accuracy.CENTISECONDS -> Math.rint(unroundedError * 100.0) / 100.0
                    Accuracy.MILLISECONDS -> Math.rint(unroundedError * 1000.0) / 1000.0
                }
                // Converts the deflection from milliseconds into whole ticks of the accuracy,
                // truncating toward zero; for example, 1250 ms at deciseconds gives 12.
                val deflVal = attempt.deflection?.let { d ->
                    when (useAccuracy) {
                        Accuracy.SECONDS -> (d / 1000).toInt()
                        Accuracy.DECISECONDS -> (d / 100).toInt()
                        Accuracy.CENTISECONDS -> (d / 10).toInt()
                        Accuracy.MILLISECONDS -> d.toInt()
                    }
                }
                // ATTEMPT N within session: oldest = 1, newest = count
                // sessionAttempts is newest first, so last in list = oldest
                val attemptNum = sessionAttempts.size - 1 - idxInSession + 1

                // isWin: total error (including deflection) is within tolerance
                val totalError = roundedError + (deflVal?.let { it * when (useAccuracy) { Accuracy.SECONDS -> 1.0; Accuracy.DECISECONDS -> 0.1; Accuracy.CENTISECONDS -> 0.01; Accuracy.MILLISECONDS -> 0.001 } } ?: 0.0)
                // The tolerance is never allowed below resolutionFloorMs for the attempt's
                // accuracy.
                val effectiveTolMs = maxOf(attempt.toleranceMs, resolutionFloorMs(attempt.accuracy))
                // Compares in milliseconds with 0.0005 of slack for float error. For example, a
                // total error of 0.05 s against a 50 ms tolerance counts as a win.
                val matchesTolerance = kotlin.math.abs(totalError * 1000.0) <= effectiveTolMs + 0.0005

                items.add(SessionStatisticItemState(
                    attemptNum.toLong(),
                    timeStr,
                    roundedError,
                    deflVal,
                    null,
                    null,
                    hand = attempt.hand,
                    isWin = matchesTolerance,
                    startTimestamp = attempt.startTime,
                    endTimestamp = attempt.endTime,
                    scm = attempt.scm,
                    accuracy = useAccuracy
                ))
            }
        }

        // Second pass: mark neighbouring non-winning attempts as pushback (equal absolute error)
        // or slow tick (absolute errors differ by exactly one tick of the accuracy)
        for (i in items.indices) {
            val item = items[i]
            // Only adjacent rows of the same session can pair, because a header row ends the
            // chain. A row can be flagged by both of its neighbours.
            if (item.isSessionHeader || item.isWin) continue
            val pred = items.getOrNull(i - 1)
            if (pred == null || pred.isSessionHeader || pred.isWin) continue
            val acc = item.accuracy ?: activeGuessAccuracy
            // At seconds accuracy the tick is Double.MAX_VALUE, so only equal-error twin shots can
            // match.
            val tickSec = when (acc) { Accuracy.SECONDS -> Double.MAX_VALUE; Accuracy.DECISECONDS -> 0.1; Accuracy.CENTISECONDS -> 0.01; Accuracy.MILLISECONDS -> 0.001 }
            val absDiff = Math.abs(kotlin.math.abs(item.error) - kotlin.math.abs(pred.error))
            when {
                // Errors of −0.3 and 0.3 give a difference of 0 and form a twin pair. Errors of
                // 0.3 and 0.4 at deciseconds differ by one 0.1 tick and become neighbour shots.
                absDiff < 0.0005 -> {
                    items[i] = item.copy(twinShot = true)
                    items[i - 1] = items[i - 1].copy(twinShot = true)
                }
                kotlin.math.abs(absDiff - tickSec) < 0.0005 -> {
                    items[i] = item.copy(neighborShot = true)
                    items[i - 1] = items[i - 1].copy(neighborShot = true)
                }
            }
        }

        return items
    }

    /**
     * Collects the sessions with any attempt since fromTime, plus the current session even if it
     * has none in the period. Returns every attempt of those sessions, including ones before
     * fromTime, sorted oldest first.
     */
    private suspend fun attemptsForSessionsTouching(fromTime: Long, currentSessionId: Int? = null): List<TryDatabaseModel> {
        val periodAttempts = db.tryDao().getAttemptsSince(fromTime)
        // toSet ensures that each session's attempts are fetched only once.
        val touchedSessionIds = (periodAttempts.map { it.sessionId } + listOfNotNull(currentSessionId)).toSet()
        return touchedSessionIds.flatMap { db.tryDao().getAttemptsBySessionId(it) }.sortedBy { it.startTime }
    }
}
