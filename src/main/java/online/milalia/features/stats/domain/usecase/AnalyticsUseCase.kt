package online.milalia.features.stats.domain.usecase

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt
import online.milalia.core.data.LocalStorageService
import online.milalia.core.utils.PeriodFilter
import online.milalia.core.utils.perDaySessionNumbers
import online.milalia.core.utils.resolutionFloorMs
import online.milalia.database.SessionDatabaseModel
import online.milalia.database.TimeDatabase
import online.milalia.database.TryDatabaseModel
import online.milalia.features.stats.domain.entity.AnalyticsData
import online.milalia.features.stats.domain.entity.AttemptBarData
import online.milalia.features.stats.domain.entity.DeviationProfile
import online.milalia.features.stats.domain.entity.SessionTreeData
import online.milalia.features.stats.domain.entity.TopDeviation
import online.milalia.features.stats.ui.luckyIndexOf

/**
 * Builds the stats page's [AnalyticsData] from the stored attempts and sessions of one period.
 *
 * [PeriodFilter.SESSION] covers one session: offset 0 is the current (newest) session, 1 the one
 * before it, and so on. TODAY, WEEK and MONTH cover [PeriodFilter.rangeMsForOffset] (start
 * inclusive, end exclusive) by attempt start time; ALL_TIME covers every attempt.
 *
 * Error of an attempt = its duration minus the aim time (negative = early, positive = late).
 * Win = the error, with duration and aim rounded to the attempt's accuracy, within the attempt's
 * tolerance (never below the resolution floor); precise = that rounded error is exactly 0 (a
 * clean three).
 */
class AnalyticsUseCase(
    private val database: TimeDatabase,
    private val localStorage: LocalStorageService
) {
    suspend operator fun invoke(period: PeriodFilter, periodOffset: Int = 0): AnalyticsData {
        val aimTime = localStorage.getAimTime()
        val now = System.currentTimeMillis()
        val allSessions = database.sessionDao().getAllSessions()
            .sortedWith(SessionDatabaseStartTimeComparator<Unit>())
        val allAttempts = database.tryDao().getAllAttempts()
            .sortedWith(TryDatabaseStartTimeComparator<Unit>())
        val sessionById = allSessions.associateBy { it.id }
        val sessionNumbers = perDaySessionNumbers(allSessions)

        // The attempts of the period, its range and whether an older period holds data
        val selectedSession: SessionDatabaseModel?
        val periodAttempts: List<TryDatabaseModel>
        val fromMs: Long
        val toMs: Long
        val hasOlder: Boolean
        if (period == PeriodFilter.SESSION) {
            selectedSession = allSessions.getOrNull(allSessions.size - 1 - periodOffset)
            periodAttempts = allAttempts.filter { it.sessionId == selectedSession?.id }
            fromMs = selectedSession?.startTime ?: 0L
            // End exclusive: one past the later of the session's end and its last attempt's end.
            toMs = maxOf(selectedSession?.endTime ?: 0L, periodAttempts.maxOfOrNull { it.endTime } ?: 0L) + 1
            hasOlder = allSessions.size - 1 - periodOffset > 0
        } else {
            val range = period.rangeMsForOffset(periodOffset)
            selectedSession = null
            fromMs = range.first
            toMs = range.second
            periodAttempts = allAttempts.filter { it.startTime >= fromMs && it.startTime < toMs }
            hasOlder = allAttempts.any { it.startTime < fromMs }
        }

        val periodBars = periodAttempts.map { it.toBar(aimTime, 0) }
        val periodWins = periodBars.count { it.isWin }
        val periodPrecise = periodAttempts.count { roundedErrorMs(it, aimTime) == 0L }

        // Sessions of the period with their attempts as bars, numbered 1.. within the session
        val attemptsBySession = periodAttempts.groupBy { it.sessionId }.toMutableMap()
        if (selectedSession != null) attemptsBySession.putIfAbsent(selectedSession.id, emptyList())
        val currentSessionId = allSessions.lastOrNull()?.id
        val sessions = attemptsBySession.map { (sessionId, attempts) ->
            val session = sessionById[sessionId]
            val bars = attempts.sortedWith(TryDatabaseStartTimeLambdaComparator<Unit>())
                .mapIndexed { index, attempt -> attempt.toBar(aimTime, index + 1) }
            SessionTreeData(
                sessionId = sessionId,
                sessionNumber = sessionNumbers[sessionId] ?: 0,
                startTime = session?.startTime ?: attempts.first().startTime,
                endTime = session?.endTime ?: attempts.last().endTime,
                activeTimeMs = session?.activeTimeMs ?: 0L,
                attempts = bars.size,
                wins = bars.count { it.isWin },
                isQuestComplete = session?.isQuestComplete ?: false,
                questLevelId = session?.questLevelId ?: 0,
                questTaskId = session?.questTaskId ?: 0,
                attemptBars = bars,
                // The running session is not judged yet.
                thumbUp = if (sessionId == currentSessionId) null else (session?.isQuestComplete ?: false)
            )
        }.sortedWith(SessionTreeDataStartTimeDescComparator<Unit>())
        val sessionsOldestFirst = sessions.sortedWith(SessionTreeDataStartTimeComparator<Unit>())

        val playTimeMs = sessions.sumOf { it.activeTimeMs }
        val playMinutes = playTimeMs / 60_000.0
        // Calendar days the period has run so far; ALL_TIME runs from the first attempt.
        val spanStart = if (period == PeriodFilter.ALL_TIME) allAttempts.firstOrNull()?.startTime ?: now else fromMs
        val days = ceil((minOf(toMs, maxOf(now, spanStart)) - spanStart) / DAY_MS.toDouble()).coerceAtLeast(1.0)

        // Signed errors, sorted, with the extreme share trimmed on each side
        val errors = periodBars.map { it.errorMs }.sorted()
        val cut = (errors.size * TRIM_SHARE).toInt()
        val trimmed = errors.subList(cut, errors.size - cut)

        // Early / on-time / late split and the most repeated miss on each side
        val misses = periodAttempts.filterIndexed { i, _ -> !periodBars[i].isWin }
            .map { roundedErrorMs(it, aimTime).toDouble() }
        val firstAttempt = allAttempts.firstOrNull()

        return AnalyticsData(
            period = period,
            periodAttempts = periodAttempts.size.toLong(),
            periodScm = periodAttempts.sumOf { it.scm ?: 0.0 },
            periodOffset = periodOffset,
            hasOlderPeriod = hasOlder,
            hasNewerPeriod = periodOffset > 0,
            selectedSessionNumber = selectedSession?.let { sessionNumbers[it.id] },
            totalScm = allAttempts.sumOf { it.scm ?: 0.0 },
            sessionsCount = allSessions.size.toLong(),
            totalPlayTimeMs = allSessions.sumOf { it.activeTimeMs },
            totalAttempts = allAttempts.size.toLong(),
            totalWins = allAttempts.count { it.toBar(aimTime, 0).isWin }.toLong(),
            daysSinceStart = firstAttempt?.let { (now - it.startTime) / DAY_MS } ?: 0L,
            startDateStr = firstAttempt?.let { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(it.startTime)) } ?: "",
            // Absolute: the geometric mean of the durations minus the aim, a signed bias.
            deviationAll = geometricProfile(
                trimmed.map { it + aimTime }
            ).let { it.copy(medianMs = if (it.medianMs > 0.0) it.medianMs - aimTime else 0.0) },
            deviationEarly = geometricProfile(trimmed.filter { it < 0 }.map { -it }),
            deviationLate = geometricProfile(trimmed.filter { it > 0 }),
            // The 3rd and 97th percentile errors bound the strip of the range card.
            rangeEarlyMs = percentileBounds(errors)?.let { errors[it.first] } ?: 0.0,
            rangeLateMs = percentileBounds(errors)?.let { errors[it.second] } ?: 0.0,
            trueThreeHitRatePct = if (periodAttempts.isNotEmpty()) periodPrecise * 100.0 / periodAttempts.size else 0.0,
            attemptsPerWin = if (periodPrecise > 0) periodAttempts.size.toDouble() / periodPrecise else 0.0,
            luckyIndex = luckyIndexOf(periodBars),
            topEarly = topDeviations(misses.filter { it < 0 }),
            topLate = topDeviations(misses.filter { it > 0 }),
            paceOfPlayPerMin = if (playMinutes > 0) periodAttempts.size / playMinutes else 0.0,
            paceOfLearning = slopePerAttempt(periodAttempts.mapNotNull { it.scm }),
            practiceDensityMinPerDay = playMinutes / days,
            periodPlayTimeMs = playTimeMs,
            periodWins = periodWins.toLong(),
            periodPrecise = periodPrecise.toLong(),
            periodFromMs = fromMs,
            periodToMs = toMs,
            periodSessionsCount = sessions.size.toLong(),
            earlyCount = misses.count { it < 0 }.toLong(),
            lateCount = misses.count { it > 0 }.toLong(),
            sparklinePaceOfLearning = sessionsOldestFirst.map { s ->
                if (s.attempts > 0) (attemptsBySession[s.sessionId].orEmpty().sumOf { it.scm ?: 0.0 } / s.attempts).toFloat() else 0f
            },
            sparklineChanceOfWin = sessionsOldestFirst.map { s -> s.winShare() },
            sparklineSessionDates = sessionsOldestFirst.map { it.startTime },
            paceChartValues = sessionsOldestFirst.map { s -> s.winShare() },
            paceChartLabels = sessionsOldestFirst.map { SimpleDateFormat("dd/MM", Locale.getDefault()).format(Date(it.startTime)) },
            toleranceMs = periodAttempts.maxOfOrNull { maxOf(it.toleranceMs, resolutionFloorMs(it.accuracy)) }?.toDouble() ?: 0.0,
            sessions = sessions
        )
    }

    private fun TryDatabaseModel.toBar(aimTime: Int, number: Int): AttemptBarData {
        val tolerance = maxOf(toleranceMs, resolutionFloorMs(accuracy))
        return AttemptBarData(
            number = number,
            errorMs = (endTime - startTime - aimTime).toDouble(),
            isWin = abs(roundedErrorMs(this, aimTime)) <= tolerance,
            durationMs = endTime - startTime,
            accuracy = accuracy
        )
    }

    // Error in ms with the duration and the aim both rounded to the attempt's accuracy
    // (its ordinal is the number of decimal places in seconds).
    private fun roundedErrorMs(attempt: TryDatabaseModel, aimTime: Int): Long {
        val factor = when (attempt.accuracy) { 0 -> 1.0; 1 -> 10.0; 2 -> 100.0; else -> 1000.0 }
        val duration = Math.rint((attempt.endTime - attempt.startTime) / 1000.0 * factor) / factor
        val aim = Math.rint(aimTime / 1000.0 * factor) / factor
        return Math.round((duration - aim) * 1000.0)
    }

    private fun SessionTreeData.winShare(): Float =
        if (attempts > 0) wins.toFloat() / attempts else 0f

    // Geometric mean of the positive values and its spread: a typical value lies between
    // mean ÷ (1 + stdPct/100) and mean × (1 + stdPct/100). Zero values are left out (ln 0 = -∞).
    private fun geometricProfile(values: List<Double>): DeviationProfile {
        val logs = values.filter { it > 0.0 }.map { ln(it) }
        if (logs.isEmpty()) return DeviationProfile(0.0, 0.0)
        val mean = logs.average()
        val sd = sqrt(logs.sumOf { (it - mean) * (it - mean) } / logs.size)
        return DeviationProfile(exp(mean), (exp(sd) - 1.0) * 100.0)
    }

    // The most repeated error values, most frequent first.
    private fun topDeviations(errors: List<Double>): List<TopDeviation> =
        TopDeviationsGrouping(errors).eachCount().entries
            .sortedWith(TopDeviationCountDescComparator<Map.Entry<Double, Int>>())
            .take(TOP_DEVIATIONS)
            .map { TopDeviation(errorMs = it.key, count = it.value) }

    // Least-squares slope of the SCM series against the attempt index: SCM growth per attempt.
    private fun slopePerAttempt(scm: List<Double>): Double {
        if (scm.size < 2) return 0.0
        val meanX = (scm.size - 1) / 2.0
        val meanY = scm.average()
        var num = 0.0
        var den = 0.0
        scm.forEachIndexed { x, y ->
            num += (x - meanX) * (y - meanY)
            den += (x - meanX) * (x - meanX)
        }
        return num / den
    }

    // Indexes of the 3rd and 97th percentile in a sorted list; null when it is empty.
    private fun percentileBounds(sorted: List<Double>): Pair<Int, Int>? =
        if (sorted.isEmpty()) null
        else (sorted.size * 0.03).toInt().coerceIn(0, sorted.size - 1) to
            (sorted.size * 0.97).toInt().coerceIn(0, sorted.size - 1)

    private companion object {
        const val DAY_MS = 86_400_000L
        /** Share of the extreme errors left out on each side. */
        const val TRIM_SHARE = 0.03
        const val TOP_DEVIATIONS = 3
    }
}
