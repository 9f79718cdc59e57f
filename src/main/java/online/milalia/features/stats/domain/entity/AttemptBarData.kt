/*
 * Holds one attempt's bar values; duration defaults to zero and accuracy to 2.
 */
package online.milalia.features.stats.domain.entity

data class AttemptBarData(
    val number: Int,
    val errorMs: Double,
    val isWin: Boolean,
    val durationMs: Long = 0,
    val accuracy: Int = 2
)
