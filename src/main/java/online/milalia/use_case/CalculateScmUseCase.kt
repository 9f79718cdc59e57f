/*
 * Scores the middle of three consecutive attempts against a target duration in milliseconds. Each
 * duration is endTime minus startTime. The score drops as the middle attempt misses the aim and as
 * the three durations differ from one another, then it is scaled by the middle attempt's accuracy
 * level.
 */
package online.milalia.use_case

import kotlin.math.abs
import kotlin.math.pow
import online.milalia.database.TryDatabaseModel

class CalculateScmUseCase {

    operator fun invoke(
        prev: TryDatabaseModel,
        curr: TryDatabaseModel,
        next: TryDatabaseModel,
        aimTimeMs: Int,
    ): Double {

        val tAimMs = aimTimeMs.toDouble()

        val tAbsPrev = (prev.endTime - prev.startTime).toDouble()
        val tAbsCurr = (curr.endTime - curr.startTime).toDouble()
        val tAbsNext = (next.endTime - next.startTime).toDouble()

        val tPrev = abs(tAbsPrev - tAimMs)
        val tCurr = abs(tAbsCurr - tAimMs)
        val tNext = abs(tAbsNext - tAimMs)

        // The middle miss is weighted three times. Because |curr-next| + |curr-prev| is never less
        // than |next-prev|, subtracting a third of it keeps the sum non-negative, and the +1.0
        // keeps the denominator at 1.0 or more. With all three durations exactly on aim, the
        // denominator is 1.0 and the base score is 99.
        val denominator =
            tCurr * 3 +
                    tPrev +
                    tNext +
                    abs(tAbsCurr - tAbsNext) +
                    abs(tAbsCurr - tAbsPrev) -
                    abs(tAbsNext - tAbsPrev) / 3 +
                    1.0

        // Accuracy 3 gives a factor of 1. Each step up multiplies the score by 10 and each step
        // down divides it by 10, so accuracy 4 turns a base of 99 into 990.
        val levelFactor = 10.0.pow(curr.accuracy - 3)

        return (99.0 / denominator) * levelFactor
    }
}
