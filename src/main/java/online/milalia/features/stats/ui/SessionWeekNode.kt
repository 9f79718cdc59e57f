/*
 * Immutable record of one week: its number, label and day nodes, plus attempt, win and timing
 * figures.
 */
package online.milalia.features.stats.ui

internal data class SessionWeekNode(
    val weekOfYear: Int,
    val label: String,
    val days: List<SessionDayNode>,
    val totalAttempts: Int,
    val totalWins: Int,
    val geomEarlyMs: Double,
    val geomLateMs: Double,
    val trueThreeWins: Int,
    val luckyIndex: Double,
)
