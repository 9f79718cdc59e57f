/*
 * Month level of the tree: holds SessionWeekNode children plus the same aggregate fields as
 * SessionDayNode.
 */
package online.milalia.features.stats.ui

internal data class SessionMonthNode(
    val month: Int,
    val label: String,
    val weeks: List<SessionWeekNode>,
    val totalAttempts: Int,
    val totalWins: Int,
    val geomEarlyMs: Double,
    val geomLateMs: Double,
    val trueThreeWins: Int,
    val luckyIndex: Double,
)
