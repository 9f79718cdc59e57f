/*
 * Immutable record of one year: its month nodes plus year-level attempt, win and timing figures.
 */
package online.milalia.features.stats.ui

internal data class SessionYearNode(
    val year: Int,
    val months: List<SessionMonthNode>,
    val totalAttempts: Int,
    val totalWins: Int,
    val geomEarlyMs: Double,
    val geomLateMs: Double,
    val trueThreeWins: Int,
    val luckyIndex: Double,
)
