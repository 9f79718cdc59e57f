/*
 * Holds one daily statistics row, with every value already formatted as text.
 */
package online.milalia.features.stats.ui

data class DailyStatisticItemState(
    val number: String,
    val date: String,
    val attempts: String,
    val wins: String,
)
