/*
 * Holds one day's SessionTreeData entries alongside stored totals and timing metrics;
 * SessionMonthNode carries the same aggregate fields but nests weeks instead of sessions.
 */
package online.milalia.features.stats.ui

import online.milalia.features.stats.domain.entity.SessionTreeData

internal data class SessionDayNode(
    val day: Int,
    val label: String,
    val sessions: List<SessionTreeData>,
    val totalAttempts: Int,
    val totalWins: Int,
    val geomEarlyMs: Double,
    val geomLateMs: Double,
    val trueThreeWins: Int,
    val luckyIndex: Double,
)
