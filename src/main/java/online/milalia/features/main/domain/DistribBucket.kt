package online.milalia.features.main.domain

/**
 * One bucket of the offset distribution.
 *
 * [centerMs] is the bucket's center.
 * [startMs]/[endMs] are the bucket's range; both default to [centerMs].
 * [count] is the total number of attempts that landed in the bucket.
 * [winsCount] is how many of them were wins.
 */
data class DistribBucket(
    val centerMs: Double,
    val count: Int,
    val winsCount: Int = 0,
    val startMs: Double = centerMs,
    val endMs: Double = centerMs,
)
