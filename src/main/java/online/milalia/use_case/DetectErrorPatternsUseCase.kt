/*
 * Classifies a history of signed timing errors, with optional pauses, into one ErrorPattern.
 * Negative errors count as early and positive as late. Checks run in a fixed order over the newest
 * entries, and the first match wins. NONE comes back for an empty list or when no rule matches.
 */
package online.milalia.use_case

import kotlin.math.abs
import online.milalia.core.utils.ErrorPattern

class DetectErrorPatternsUseCase {

    private val pauseThresholdMs = 300L
    private val pauseWindow = 3
    private val identicalTolerance = 0.0005

    operator fun invoke(
        errors: List<Double>,
        pausesMs: List<Long> = emptyList()
    ): ErrorPattern {

        if (errors.isEmpty()) return ErrorPattern.NONE

        // A zero error fails both sign tests, so nine values that include a 0 fall through to the
        // later rules.
        if (errors.size >= 9) {
            val last9 = errors.takeLast(9)

            if (last9.all { e -> e < 0 })
                return ErrorPattern.SYSTEMATIC_EARLY

            if (last9.all { e -> e > 0 })
                return ErrorPattern.SYSTEMATIC_LATE
        }

        // Only magnitudes matter here. For example, -1, 2, -3, 4, -5, 6 counts as drift.
        if (errors.size >= 6) {
            val last6 = errors.takeLast(6).map { abs(it) }

            if (last6.zipWithNext().all { (a, b) -> b > a }) {
                return ErrorPattern.INCREASING_DRIFT
            }
        }

        // Magnitudes must grow and all three signs must agree. Growing values with mixed signs
        // fall through to the later checks.
        if (errors.size >= 3) {
            val last3 = errors.takeLast(3)

            val growing = last3.zipWithNext().all { (a, b) -> abs(b) > abs(a) }

            if (growing) {
                if (last3.all { e -> e < 0 })
                    return ErrorPattern.RED_GROWING

                if (last3.all { e -> e > 0 })
                    return ErrorPattern.BLUE_GROWING
            }
        }

        // The oldest three of the last four must agree within identicalTolerance, and the newest
        // must differ from the third by at least that amount.
        if (errors.size >= 4) {
            val last4 = errors.takeLast(4)

            val (a, b, c, d) = last4

            val tripleMatch =
                abs(a - b) < identicalTolerance &&
                        abs(b - c) < identicalTolerance

            val fourthDiff = abs(c - d) >= identicalTolerance

            if (tripleMatch && fourthDiff)
                return ErrorPattern.TRIPLE_IDENTICAL
        }

        // Pairs the newest three errors with the newest two pauses. Any zero pause skips this
        // rule, and a pause of exactly 300 ms counts as neither short nor long.
        if (errors.size >= pauseWindow && pausesMs.size >= pauseWindow - 1) {

            val lastErrors = errors.takeLast(pauseWindow)
            val lastPauses = pausesMs.takeLast(pauseWindow - 1)
            if (lastPauses.all { p ->
                    p != 0L
                }) {
                val allShort = lastPauses.all { p -> p < pauseThresholdMs }
                val allLong = lastPauses.all { p -> p > pauseThresholdMs }
                val allRed = lastErrors.all { e -> e < 0 }
                val allBlue = lastErrors.all { e -> e > 0 }
                if (allShort && allRed) return ErrorPattern.PAUSE_SHORT
                if (allLong && allBlue) return ErrorPattern.PAUSE_LONG
            }
        }

        // Shrinking magnitudes, such as 5, -3, 1, are reached only when every earlier rule failed.
        if (errors.size >= 3) {

            val absLast3 = errors.takeLast(3).map { abs(it) }

            val decreasing = absLast3.zipWithNext().all { (a, b) -> b < a }

            if (decreasing)
                return ErrorPattern.JAGGED_RHYTHM
        }

        return ErrorPattern.NONE
    }
}
