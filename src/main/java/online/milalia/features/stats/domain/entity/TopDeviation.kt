/*
 * Pairs an error value in milliseconds with an integer count.
 */
package online.milalia.features.stats.domain.entity

data class TopDeviation(
    val errorMs: Double,
    val count: Int
)
