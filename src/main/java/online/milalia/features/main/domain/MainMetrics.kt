/*
 * Holds aggregate attempt counts, geometric-mean offsets and offset buckets, deriving a hit rate
 * and a leading side from the counts.
 */
package online.milalia.features.main.domain

data class MainMetrics(
    val redCount: Int                  = 0,
    val blueCount: Int                 = 0,
    val trueThreeCount: Int            = 0,
    val totalAttempts: Int             = 0,
    val geomMeanEarlyMs: Double        = 0.0,
    val geomMeanLateMs: Double         = 0.0,
    val geomMeanAbsoluteOffsetMs: Double = 0.0,
    val scaleMaxMs: Double             = 200.0,
    val distribBuckets: List<DistribBucket> = emptyList(),
) {
    /**
     * Zero attempts yields 0.0 rather than NaN; 3 of 12 gives 0.25.
     */
    val trueThreeHitRate: Double
        get() = if (totalAttempts > 0) trueThreeCount.toDouble() / totalAttempts else 0.0

    val balanceSide: BalanceSide
        get() = when {
            // Equal counts, including both zero, fall through to NEUTRAL.
            redCount > blueCount -> BalanceSide.RED
            blueCount > redCount -> BalanceSide.BLUE
            else                 -> BalanceSide.NEUTRAL
        }
}
