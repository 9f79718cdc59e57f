/*
 * Compares one session with the session that started just before it, using sessions, attempts and
 * best-accuracy statistics from the database. Each attempt's error is its duration minus the 3000
 * ms aim. The private extensions reduce a list of attempts to an average scm, early and late
 * median errors and a hit rate. invoke computes these for both sessions and counts the
 * improvements.
 */
package online.milalia.use_case

import kotlin.math.abs
import kotlin.math.pow
import java.lang.Math.rint
import kotlin.math.roundToLong

import online.milalia.database.TimeDatabase
import online.milalia.database.TryDatabaseModel
import online.milalia.features.main.domain.SessionComparisonStats

class GetSessionComparisonUseCase(private val database: TimeDatabase) {

    suspend operator fun invoke(currentSessionId: Int): SessionComparisonStats {
        val sessions = database.sessionDao().getAllSessions().sortedBy { it.startTime }
        // If the id is absent, the index is -1, so no previous session is loaded.
        val currentIdx = sessions.indexOfFirst { it.id == currentSessionId }

        val currentAttempts = database.tryDao().getAttemptsBySessionId(currentSessionId)
        val prevAttempts = if (currentIdx > 0) {
            database.tryDao().getAttemptsBySessionId(sessions[currentIdx - 1].id)
        } else {
            emptyList()
        }

        // A previous session with no attempts is treated the same as having no previous session.
        val hasPrev = prevAttempts.isNotEmpty()

        val scmCurrent = currentAttempts.avgScm()
        val scmPrev = prevAttempts.avgScm()

        val earlyCurrent = currentAttempts.earlyMedianMs()
        val earlyPrev = prevAttempts.earlyMedianMs()

        val lateCurrent = currentAttempts.lateMedianMs()
        val latePrev = prevAttempts.lateMedianMs()

        val hitCurrent = currentAttempts.hitRatePct()
        val hitPrev = prevAttempts.hitRatePct()

        // Errors improve by falling, while pace and hit rate improve by rising. A previous error
        // or pace of 0.0 stands for no data, so it is never counted as beaten.
        val improvedCount = if (!hasPrev) 0 else listOf(
            scmCurrent > scmPrev && scmPrev > 0.0,
            earlyCurrent < earlyPrev && earlyPrev > 0.0,
            lateCurrent < latePrev && latePrev > 0.0,
            hitCurrent > hitPrev,
        ).count { it }

        // Keeps up to three attempts closest to the aim, whether early or late; ties keep database
        // order.
        val bestTrio = currentAttempts
            .sortedBy { abs(it.endTime - it.startTime - AIM_MS) }
            .take(3)
            .map { it.formatDuration() }

        val bestMs = database.statisticDao().getBestAccuracyMsBySession(currentSessionId)
        val prevBestMs = database.statisticDao().getBestAccuracyMsExcluding(currentSessionId)
        // With no best elsewhere, any best in this session is a record, but equalling the earlier
        // best is not.
        val isRecord = bestMs != null && (prevBestMs == null || bestMs < prevBestMs)

        return SessionComparisonStats(
            hasPrevious = hasPrev,
            improvedCount = improvedCount,
            scmPaceCurrent = scmCurrent,
            scmPacePrevious = scmPrev,
            earlyErrCurrentMs = earlyCurrent,
            earlyErrPreviousMs = earlyPrev,
            lateErrCurrentMs = lateCurrent,
            lateErrPreviousMs = latePrev,
            hitRateCurrent = hitCurrent,
            hitRatePrevious = hitPrev,
            bestTrio = bestTrio,
            isPersonalRecord = isRecord,
            personalRecordMs = bestMs ?: 0L,
        )
    }

    /**
     * Attempts with a null scm add 0.0 but still count in the divisor.
     */
    private fun List<TryDatabaseModel>.avgScm() =
        if (isEmpty()) 0.0 else sumOf { it.scm ?: 0.0 } / size

    private fun List<TryDatabaseModel>.earlyMedianMs(): Double {
        // Durations of 2900 and 2950 ms give early errors of 100 and 50, which sort to [50, 100].
        val errors = map { it.endTime - it.startTime - AIM_MS }
            .filter { it < 0 }
            .map { (-it).toDouble() }
            .sorted()
        return errors.medianOrZero()
    }

    private fun List<TryDatabaseModel>.lateMedianMs(): Double {
        val errors = map { it.endTime - it.startTime - AIM_MS }
            .filter { it > 0 }
            .map { it.toDouble() }
            .sorted()
        return errors.medianOrZero()
    }

    /**
     * For even sizes this takes the upper middle, so [50, 100] gives 100, not 75.
     */
    private fun List<Double>.medianOrZero(): Double =
        if (isEmpty()) 0.0 else this[size / 2]

    /**
     * Integer division truncates, so 2 hits out of 3 gives 66.
     */
    private fun List<TryDatabaseModel>.hitRatePct(): Int =
        if (isEmpty()) 0 else (count { it.isWin() } * 100 / size)

    // A try is a hit when its duration, rounded to the try's decimal accuracy, equals the 3 s aim.
    private fun TryDatabaseModel.isWin(): Boolean {
        val factor = 10.0.pow(accuracy)
        // At accuracy 1, 3040 ms becomes 30.4 and rounds to 30, which matches the aim's 30.
        val durationCs = ((endTime - startTime) / 1000.0 * factor).roundToLong()
        val aimCs = (3.0 * factor).roundToLong()
        return durationCs == aimCs
    }

    // Seconds, rounded and printed with as many decimals as the try's accuracy (at most 3).
    private fun TryDatabaseModel.formatDuration(): String {
        val factor = 10.0.pow(accuracy)
        // rint rounds halves to even, unlike roundToLong. At accuracy 2, 3047 ms gives 304.7, then
        // 305, then 3.05.
        val rounded = rint((endTime - startTime) / 1000.0 * factor) / factor
        return when (accuracy) {
            0 -> "%.0f".format(rounded)
            1 -> "%.1f".format(rounded)
            2 -> "%.2f".format(rounded)
            else -> "%.3f".format(rounded)
        }
    }

    companion object {
        private const val AIM_MS = 3000L
    }
}
