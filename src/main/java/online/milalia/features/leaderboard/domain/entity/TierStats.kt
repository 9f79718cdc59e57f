package online.milalia.features.leaderboard.domain.entity

// Статистика игрока в рамках tier-а.
data class TierStats(
    val attempts: Int,
    val wins: Int,
    val scTotal: Double,
    val hitRatePct: Double,
    val luckyIndex: Double,
    val firstAttemptAt: String?
)
