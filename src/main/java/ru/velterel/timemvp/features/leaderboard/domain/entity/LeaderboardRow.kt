package ru.velterel.timemvp.features.leaderboard.domain.entity

/**
 * One row from the leaderboard response.
 */
data class LeaderboardRow(
    val playerId: String,
    val displayName: String?,
    val levelId: Int,
    val taskId: Int,
    val scTotal: Double,
    val attemptsTotal: Int,
    val winsTotal: Int,
    val hitRatePct: Double,
    val combinedScore: Double
)
