/*
 * Holds one day's attempt and win counts alongside a number and date string.
 */
package online.milalia.features.stats.domain.entity

data class DailyStatisticsEntity(
    val number:Int,
    val date: String,
    val attempts: Long,
    val wins: Long
)
