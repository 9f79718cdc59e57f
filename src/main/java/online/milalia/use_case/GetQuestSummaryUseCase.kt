/*
 * Builds a summary of one quest by reading its sessions and attempts from TimeDatabase, along with
 * every stored attempt and session, and scores each attempt against a fixed 3000 ms target. Each
 * attempt's signed error is its duration minus the target. Small helpers turn lists of errors into
 * geometric means, percentages over consecutive pairs and hit rates. invoke applies them at three
 * scopes: the quest, one optional final session, and the whole history. Indices with too little
 * data come back as -1.
 */
package online.milalia.use_case

import java.util.Calendar
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToLong
import online.milalia.database.TimeDatabase
import online.milalia.database.TryDatabaseModel

class GetQuestSummaryUseCase(private val database: TimeDatabase) {

    companion object {
        /**
         * Fixed target duration. Every error is measured from it, and isWin rounds it at each
         * attempt's accuracy.
         */
        private const val AIM_MS = 3000L
    }

    data class Result(
        val questDays:         Int,
        val pureTimeMinutes:   Int,
        val scmEarned:         Double,
        val questEarlyMs:      Double,   // geom mean early error
        val overallEarlyMs:    Double,
        val questLateMs:       Double,   // geom mean late error
        val overallLateMs:     Double,
        val hitRateQuestPct:   Int,
        val hitRateOverallPct: Int,
        // indices (-1 = insufficient data)
        val sessPrecisionMs:   Double = -1.0,
        val histPrecisionMs:   Double = -1.0,
        val sessLucky:         Double = -1.0,
        val histLucky:         Double = -1.0,
        val sessFocusPct:      Int    = -1,
        val histFocusPct:      Int    = -1,
        val sessConsistPct:    Int    = -1,
        val histConsistPct:    Int    = -1,
        val sessPauseMin:      Int    = -1,
        val histPauseMin:      Int    = -1,
        val sessExcitationMs:  Double = -1.0,
        val histExcitationMs:  Double = -1.0,
        val sessInhibitionMs:  Double = -1.0,
        val histInhibitionMs:  Double = -1.0,
    )

    /**
     * A negative result means the attempt ended early and a positive one means late. For example,
     * a 2980 ms attempt gives -20.
     */
    private fun errMs(a: TryDatabaseModel): Double =
        (a.endTime - a.startTime - AIM_MS).toDouble()

    private fun absErrMs(a: TryDatabaseModel): Double = abs(errMs(a))

    /**
     * Focus = % of consecutive attempt pairs where error sign alternates (+ ↔ −).
     * Pairs with an exact zero error are skipped.
     */
    private fun focusPct(sessionGroups: List<List<TryDatabaseModel>>): Int {
        var alternations = 0; var total = 0
        for (group in sessionGroups) {
            // Sorting inside each group keeps pairs consecutive in time, and because pairing stays
            // within a group, no pair crosses two groups.
            val sorted = group.sortedBy { it.startTime }
            for (i in 1 until sorted.size) {
                val e0 = errMs(sorted[i - 1])
                val e1 = errMs(sorted[i])
                // A zero error has no sign, so the pair is left out of the total instead of
                // counting as a non-alternation.
                if (e0 == 0.0 || e1 == 0.0) continue
                total++
                if (e0 < 0 != e1 < 0) alternations++
            }
        }
        /**
         * Integer division truncates, so 2 alternations in 3 pairs gives 66. The result is -1 when
         * no pair was counted, for example when every group has at most one attempt.
         */
        return if (total == 0) -1 else (alternations * 100) / total
    }

    /**
     * Consistency = % of consecutive pairs where the next |error| is smaller (improvement).
     */
    private fun consistencyPct(sessionGroups: List<List<TryDatabaseModel>>): Int {
        var improvements = 0; var total = 0
        for (group in sessionGroups) {
            val sorted = group.sortedBy { it.startTime }
            for (i in 1 until sorted.size) {
                // Unlike focusPct, pairs with equal or zero errors still count toward the total
                // but never as improvements.
                total++
                if (absErrMs(sorted[i]) < absErrMs(sorted[i - 1])) improvements++
            }
        }
        return if (total == 0) -1 else (improvements * 100) / total
    }

    /**
     * Lucky index = (fraction of darts within ±0.5ms) / (expected fraction over the 3rd–97th percentile error range).
     */
    private fun luckyIndex(attempts: List<TryDatabaseModel>): Double {
        // Empty input returns 0 rather than -1, although invoke only calls this with non-empty
        // lists.
        if (attempts.isEmpty()) return 0.0
        val errs = attempts.map { errMs(it) }.sorted()
        // Percentile indices truncate and are clamped, so with 10 errors p03 is element 0 and p97
        // is element 9.
        val p03  = errs[(errs.size * 0.03).toInt().coerceIn(0, errs.size - 1)]
        val p97  = errs[(errs.size * 0.97).toInt().coerceIn(0, errs.size - 1)]
        val rangeMs = abs(p03) + abs(p97)
        // The range is truncated to whole milliseconds and floored at 1. For example, a range of
        // 39.6 becomes 39, giving an expected fraction of 1/40.
        val expectedFraction = 1.0 / (1.0 + (rangeMs / 1.0).toLong().coerceAtLeast(1L))
        val luckyCount = attempts.count { absErrMs(it) < 0.5 }
        // For example, 2 attempts within 0.5 ms out of 40, with an expected fraction of 1/40,
        // gives 0.05 / 0.025 = 2.0.
        return (luckyCount.toDouble() / attempts.size) / expectedFraction
    }

    /** Geometric mean of the positive values in a list; 0 if there are none. */
    private fun geomMean(values: List<Double>): Double {
        // Only positive values are kept because ln is undefined for zero and negatives, so
        // exact-zero errors drop out of any mean built here.
        val pos = values.filter { it > 0 }
        if (pos.isEmpty()) return 0.0
        // Averaging the logs avoids forming a large product. For example, 4 and 16 give exp((ln 4
        // + ln 16) / 2) = 8.
        val sumLog = pos.fold(0.0) { acc, v -> acc + ln(v) }
        return exp(sumLog / pos.size)
    }

    /** Geometric mean of early error magnitudes in a set of attempts. */
    private fun earlyGeomMs(attempts: List<TryDatabaseModel>): Double =
        geomMean(attempts.map { errMs(it) }.filter { it < 0 }.map { -it })

    /** Geometric mean of positive (late) errors in a set of attempts. */
    private fun lateGeomMs(attempts: List<TryDatabaseModel>): Double =
        geomMean(attempts.map { errMs(it) }.filter { it > 0 })

    /**
     * Ceil milliseconds to whole minutes.
     */
    private fun ceilMinutes(ms: Double): Int = ((ms.toLong() + 59_999L) / 60_000L).toInt()

    /** Hit-rate by rounding duration and aim to the attempt's accuracy. */
    private fun hitRatePct(attempts: List<TryDatabaseModel>): Int {
        // No attempts gives 0 here, not the -1 used by the indices.
        if (attempts.isEmpty()) return 0
        return attempts.count { isWin(it) } * 100 / attempts.size
    }

    private fun isWin(attempt: TryDatabaseModel): Boolean {
        // With accuracy 2 the factor is 100, so a 3004 ms attempt becomes round(300.4) = 300,
        // which matches the aim's 300 and wins. With accuracy 3 it becomes 3004 against 3000 and
        // loses.
        val factor    = 10.0.pow(attempt.accuracy.toDouble())
        val durWhole  = ((attempt.endTime - attempt.startTime) / 1000.0 * factor).roundToLong()
        val aimWhole  = ((AIM_MS / 1000.0) * factor).roundToLong()
        return durWhole == aimWhole
    }

    /**
     * Only the nine base fields are zeroed; every index keeps its -1 default.
     */
    private fun empty() = Result(0, 0, 0.0, 0.0, 0.0, 0.0, 0.0, 0, 0)

    suspend operator fun invoke(
        levelId:        Int,
        taskId:         Int,
        finalSessionId: Int? = null,
    ): Result {
        // ── Scope sessions ────────────────────────────────────────────────────
        val questSessions = database.sessionDao().getSessionsByQuest(levelId, taskId)
        // Returning here skips all other queries, so history indices stay -1 even when other
        // quests have data.
        if (questSessions.isEmpty()) return empty()

        // ── Quest days ────────────────────────────────────────────────────────
        val cal = Calendar.getInstance()
        // A single Calendar in the default time zone is reset for each session. Each start is
        // reduced to year * 1000 + day of year, so sessions on the same calendar day count once.
        val questDays = questSessions
            .map { s -> cal.also { it.timeInMillis = s.startTime }
                .let { it.get(Calendar.YEAR) * 1000 + it.get(Calendar.DAY_OF_YEAR) } }
            .distinct().size

        // ── Pure play time (all active time in the quest, not just final session) ─
        val pureTimeMinutes = (questSessions.sumOf { it.activeTimeMs } / 60_000L).toInt()

        // ── Quest attempts (all sessions, for SCM and quest stats) ───────────
        val questAttempts = questSessions
            .flatMap { s -> database.tryDao().getAttemptsBySessionId(s.id) }
            .sortedBy { it.startTime }

        // Attempts with a null scm add nothing.
        val scmEarned = questAttempts.sumOf { ((it.scm ?: 0.0)) }

        // ── All historical attempts ───────────────────────────────────────────
        val allAttempts = database.tryDao().getAllAttempts().sortedBy { it.startTime }

        // ── Final-session attempts only ───────────────────────────────────────
        val sessAttempts = if (finalSessionId == null) emptyList()
        else database.tryDao().getAttemptsBySessionId(finalSessionId).sortedBy { it.startTime }

        // ── Grouped by session ────────────────────────────────────────────────
        val sessGroups     = listOf(sessAttempts)
        // Grouping by sessionId keeps focus and consistency pairs inside one session each.
        val allSessGroups  = allAttempts.groupBy { it.sessionId }.values.toList()

        // ── Biometric patterns ────────────────────────────────────────────────
        val sessFocus    = focusPct(sessGroups)
        // When finalSessionId is null, the single group is empty, so both session indices come out
        // -1.
        val histFocus    = focusPct(allSessGroups)
        val sessConsist  = consistencyPct(sessGroups)
        val histConsist  = consistencyPct(allSessGroups)

        // ── Pause since previous session — ceil to whole minutes ──────────────
        // Geometric mean of all positive pauses between consecutive sessions.
        val allSessions = database.sessionDao().getAllSessions().sortedBy { it.startTime }
        // Each gap runs from one session's end to the next session's start, in start order.
        // Overlapping or touching sessions give non-positive gaps and are dropped before the
        // geometric mean is rounded up. For example, a mean of 90,000 ms becomes 2 minutes.
        val histPauseMin = allSessions
            .zipWithNext { prev, next -> (next.startTime - prev.endTime).toDouble() }
            .filter { it > 0 }
            .let { intervals ->
                if (intervals.isEmpty()) -1
                else ceilMinutes(geomMean(intervals))
            }
        // Pause that ended when this session started (-1 if no predecessor or no session)
        val sessPauseMin = if (finalSessionId == null) -1 else {
            // An id that is not found gives -1, and index 0 means no earlier session; both fall
            // through to -1.
            val currentIdx = allSessions.indexOfFirst { it.id == finalSessionId }
            if (currentIdx > 0) {
                val pauseMs = (allSessions[currentIdx].startTime - allSessions[currentIdx - 1].endTime).toDouble()
                if (pauseMs > 0) ceilMinutes(pauseMs) else -1
            } else -1
        }

        // ── Context indices ───────────────────────────────────────────────────
        val sessPrecisionMs = if (sessAttempts.isEmpty()) -1.0 else geomMean(sessAttempts.map { absErrMs(it) })
        // If every error is exactly zero, geomMean returns 0, so precision can be 0 rather than
        // -1.
        val histPrecisionMs = if (allAttempts.isEmpty())  -1.0 else geomMean(allAttempts.map { absErrMs(it) })
        val sessLucky       = if (sessAttempts.isEmpty()) -1.0 else luckyIndex(sessAttempts)
        val histLucky       = if (allAttempts.isEmpty())  -1.0 else luckyIndex(allAttempts)

        // ── State indices ─────────────────────────────────────────────────────
        val sessExcitationMs  = earlyGeomMs(sessAttempts).takeIf { it > 0 } ?: -1.0
        // In all four lines, takeIf turns the 0 that geomMean returns when no early or late
        // attempt exists into -1.
        val histExcitationMs  = earlyGeomMs(allAttempts).takeIf  { it > 0 } ?: -1.0
        val sessInhibitionMs  = lateGeomMs(sessAttempts).takeIf  { it > 0 } ?: -1.0
        val histInhibitionMs  = lateGeomMs(allAttempts).takeIf   { it > 0 } ?: -1.0

        // The quest and overall early and late fields take geomMean's 0 directly, so missing data
        // shows as 0 here, not -1.
        return Result(
            questDays         = questDays,
            pureTimeMinutes   = pureTimeMinutes,
            scmEarned         = scmEarned,
            questEarlyMs      = earlyGeomMs(questAttempts),
            overallEarlyMs    = earlyGeomMs(allAttempts),
            questLateMs       = lateGeomMs(questAttempts),
            overallLateMs     = lateGeomMs(allAttempts),
            hitRateQuestPct   = hitRatePct(questAttempts),
            hitRateOverallPct = hitRatePct(allAttempts),
            sessPrecisionMs   = sessPrecisionMs,
            histPrecisionMs   = histPrecisionMs,
            sessLucky         = sessLucky,
            histLucky         = histLucky,
            sessFocusPct      = sessFocus,
            histFocusPct      = histFocus,
            sessConsistPct    = sessConsist,
            histConsistPct    = histConsist,
            sessPauseMin      = sessPauseMin,
            histPauseMin      = histPauseMin,
            sessExcitationMs  = sessExcitationMs,
            histExcitationMs  = histExcitationMs,
            sessInhibitionMs  = sessInhibitionMs,
            histInhibitionMs  = histInhibitionMs,
        )
    }
}
