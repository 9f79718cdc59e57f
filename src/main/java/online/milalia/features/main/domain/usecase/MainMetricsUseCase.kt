package online.milalia.features.main.domain.usecase

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

import online.milalia.core.data.LocalStorageService
import online.milalia.core.utils.Accuracy
import online.milalia.core.utils.PeriodFilter
import online.milalia.core.utils.resolutionFloorMs
import online.milalia.database.TimeDatabase
import online.milalia.database.TryDatabaseModel
import online.milalia.features.main.domain.DistribBucket
import online.milalia.features.main.domain.MainMetrics

class MainMetricsUseCase(
    private val database: TimeDatabase,
    private val localStorage: LocalStorageService,
) {
    suspend operator fun invoke(filter: PeriodFilter, currentSessionId: Int?): MainMetrics {
        val aimTime = localStorage.getAimTime()
        val attempts = when (filter) {
            PeriodFilter.SESSION -> {
                if (currentSessionId == null) emptyList()
                else database.tryDao().getAttemptsBySessionId(currentSessionId)
            }
            PeriodFilter.TODAY -> attemptsForSessionsTouching(filter.startTimeMs(), currentSessionId)
            PeriodFilter.WEEK -> attemptsForSessionsTouching(filter.startTimeMs(), currentSessionId)
            PeriodFilter.MONTH -> attemptsForSessionsTouching(filter.startTimeMs(), currentSessionId)
            PeriodFilter.ALL_TIME -> database.tryDao().getAllAttempts()
        }

        // Stopping here keeps the max and index logic below from running on no data.
        if (attempts.isEmpty()) return MainMetrics()

        // Negative means early and positive means late. Raw errors without rounding feed the
        // red/blue counts and the geometric averages.
        val errors = attempts.map { it.endTime - it.startTime - aimTime }

        val redCount = errors.count { it < 0 }
        val blueCount = errors.count { it > 0 }

        // Error in ms after rounding both the duration and the aim to each attempt's display accuracy.
        val roundedErrors = attempts.map { a ->
            val acc = a.accuracy
            // Both the duration and the aim are rounded at the attempt's own accuracy before
            // subtracting. With accuracy 1, a duration of 2.04 s and an aim of 2.00 s give 2.0 -
            // 2.0, so the error is 0 ms.
            roundToAccuracy((a.endTime - a.startTime) / 1000.0, acc) * 1000.0 -
                roundToAccuracy(aimTime / 1000.0, acc) * 1000.0
        }.map { it.toLong() }

        // One Success = |rounded error| within the per-attempt tolerance (clamped to display resolution).
        val trueSuccessCount = attempts.indices.count { i ->
            val tol = maxOf(attempts[i].toleranceMs, resolutionFloorMs(attempts[i].accuracy))
            abs(roundedErrors[i]) <= tol
        }
        val totalAttempts = attempts.size

        val earlyErrorsRaw = errors.filter { it < 0 }.map { abs(it).toDouble() }
        val lateErrorsRaw  = errors.filter { it > 0 }.map { it.toDouble() }
        // Geometric avg of |each error| (ms). Zero-offset hits (err=0) are
        // excluded inside geometricMean() because ln(0) = -∞.
        val earlyGeomAvg = geometricMean(earlyErrorsRaw)
        val lateGeomAvg  = geometricMean(lateErrorsRaw)
        // Geometric avg of actual time values (endTime - startTime), minus aim
        // (signed, so early solves go negative).
        val aimMsForAvg = aimTime.toDouble()
        // This branch is never taken, because the list was already checked for empty. The result
        // is the geometric mean of the durations minus the aim, so for durations of 1000 and 4000
        // ms with an aim of 2000 it gives 0.
        val avgTimeGeomAvgMs = if (attempts.isEmpty()) 0.0
            else geometricMean(attempts.map { (it.endTime - it.startTime).toDouble() }) - aimMsForAvg

        // Adaptive histogram scaling: scaleMax is driven by the worst |rounded error|,
        // with at least 10 accuracy units on each side of aim.
        val tickMs = when (localStorage.getAccuracy()) {
            Accuracy.SECONDS -> 1000.0; Accuracy.DECISECONDS -> 100.0
            Accuracy.CENTISECONDS -> 10.0; Accuracy.MILLISECONDS -> 1.0
        }
        val absoluteErrors = roundedErrors.map { abs(it).toDouble() }
        val worstAbsMsForScale = absoluteErrors.maxOrNull() ?: 0.0
        // Each side of aim shows at least 10 ticks. A worst error of 2350 ms at a 100 ms tick
        // gives 24 half-buckets.
        val maxHalfBucketsForScale = maxOf(10, ceil(worstAbsMsForScale / tickMs).toInt())
        // Cap at last bar's right boundary so the cap line lands exactly on the bar edge.
        val scaleMax = maxHalfBucketsForScale * tickMs + tickMs / 2.0

        val errorsWithWin = attempts.indices.map { i ->
            val tol = maxOf(attempts[i].toleranceMs, resolutionFloorMs(attempts[i].accuracy))
            roundedErrors[i].toDouble() to (abs(roundedErrors[i]) <= tol)
        }

        val buckets = buildDistrib(errorsWithWin, scaleMax, tickMs)

        return MainMetrics(
            redCount,
            blueCount,
            trueSuccessCount,
            totalAttempts,
            earlyGeomAvg,
            lateGeomAvg,
            avgTimeGeomAvgMs,
            scaleMax,
            buckets,
        )
    }

    // Sessions whose attempts fall inside [fromTime, …] + the current session (so it always shows),
    // union their FULL logs (no trimming), sorted by start time.
    private suspend fun attemptsForSessionsTouching(fromTime: Long, currentSessionId: Int? = null): List<TryDatabaseModel> {
        val periodAttempts = database.tryDao().getAttemptsSince(fromTime)
        // The current session is included even when none of its attempts fall in the period. The
        // set removes duplicate ids, so no session is loaded twice.
        val touchingSessionIds = (periodAttempts.map { it.sessionId } + listOfNotNull(currentSessionId)).toSet()
        if (touchingSessionIds.isEmpty()) return emptyList()
        // Whole sessions are loaded, so attempts started before fromTime are included when their
        // session touches the period.
        return touchingSessionIds.flatMap { id -> database.tryDao().getAttemptsBySessionId(id) }
            .sortedBy { it.startTime }
    }

    // Geometric mean: exp(Σln(x) / n) — non-positive values (zero offsets) are
    // excluded because ln(0) = -∞.
    private fun geometricMean(values: List<Double>): Double {
        if (values.isEmpty()) return 0.0
        // Zero entries are dropped rather than collapsing the whole mean to 0. An all-zero list
        // returns 0.
        val valid = values.filter { it > 0.0 }
        if (valid.isEmpty()) return 0.0
        return Math.exp(valid.sumOf { Math.log(it) } / valid.size)
    }

    // Rounds [value] (seconds) to [accuracyOrdinal] decimal places.
    private fun roundToAccuracy(value: Double, accuracyOrdinal: Int): Double {
        // The accuracy ordinal is read as the number of decimal places. Any value of 3 or more
        // falls back to milliseconds.
        val factor = when (accuracyOrdinal) { 0 -> 1.0; 1 -> 10.0; 2 -> 100.0; else -> 1000.0 }
        // rint rounds halves to even, so 0.25 s at one decimal place becomes 0.2, not 0.3.
        return Math.rint(value * factor) / factor
    }

    // Symmetric ± buckets for distribution charts. Each pair is (roundedMsError, isWin), so
    // bucket contents and win colours come from the same values.
    private fun buildDistrib(
        errorsWithWin: List<Pair<Double, Boolean>>,
        scaleMax: Double,
        tickMs: Double,
    ): List<DistribBucket> {
        if (errorsWithWin.isEmpty() || tickMs <= 0.0) return emptyList()
        // Scale the half-bucket count to the worst single error (at least 10 per side)
        // so every error lands in a valid bucket.
        val worstAbsMs = errorsWithWin.maxOf { abs(it.first) }
        val maxHalf = maxOf(10, ceil(worstAbsMs / tickMs).toInt())
        val n = maxHalf * 2 + 1
        // This gives the same value as scaleMax in invoke when the same tick is used, so the chart
        // cap and the outer bucket edges coincide.
        val adjScaleMax = maxHalf * tickMs + tickMs / 2.0
        val buckets = MutableList(n) { i ->
            val centerMs = (i - maxHalf) * tickMs
            DistribBucket(centerMs, 0, 0, centerMs - tickMs / 2.0, centerMs + tickMs / 2.0)
        }
        for ((errMs, isWin) in errorsWithWin) {
            // The upper edge is exclusive, matching the floor-based index below. Since maxHalf
            // covers the worst error, nothing shown here is skipped in practice.
            if (errMs < -adjScaleMax || errMs >= adjScaleMax) continue
            // Shifting by half a tick maps [center - tick/2, center + tick/2) to one index. With
            // tick 10, an error of -5 gives relIdx 0 and an error of 5 gives relIdx 1.
            val relIdx = floor((tickMs / 2.0 + errMs) / tickMs).toInt()
            val idx = (maxHalf + relIdx).coerceIn(0, n - 1)
            buckets[idx] = buckets[idx].copy(
                count = buckets[idx].count + 1,
                winsCount = buckets[idx].winsCount + if (isWin) 1 else 0,
            )
        }
        return buckets
    }
}
