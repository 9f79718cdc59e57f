/*
 * Flat record for one attempt: numeric session, attempt, result and error-time fields, with the
 * other fields as preformatted text.
 */
package online.milalia.features.stats.ui

data class ExcelStatisticState(
    val date: String,
    val time: String,
    val sessionNumber: Long,
    val attemptNumber: Long,
    val attemptResult: Long,
    val errorTime: Long,
    val accuracy: String,
    val hand: String,
)
