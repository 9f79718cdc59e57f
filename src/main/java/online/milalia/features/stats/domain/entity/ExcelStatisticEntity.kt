/*
 * Holds one attempt as an export row: date, time and hand as strings, counts and results as Long.
 */
package online.milalia.features.stats.domain.entity

data class ExcelStatisticEntity(
    val date: String,
    val time: String,
    val sessionNumber: Long,
    val attemptNumber: Long,
    val attemptResult: Long,
    val errorTime: Long,
    val accuracy: Int,
    val hand: String
)
