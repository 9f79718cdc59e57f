/*
 * Holds one player's leaderboard entry: progress position (levelId, taskId), totals, the hit rate
 * and combined score used as sort keys, and optional per-tier stats keyed by Int.
 */
package online.milalia.features.leaderboard.domain.entity

data class LeaderboardRow(
        val playerId: String,
        val displayName: String?,
        val levelId: Int,
        val taskId: Int,
        /** Total coins. */
        val scTotal: Double,
        val attemptsTotal: Int,
        val winsTotal: Int,
        val hitRatePct: Double,
        val combinedScore: Double,
        val luckyIndex: Double,
        val firstAttemptAt: String? = null,
        val tiers: Map<Int, TierStats> = emptyMap(),
)
