package online.milalia.features.leaderboard.ui

/** Values for one side of a comparison. */
private data class CompareSide(
    val progress: String?,
    val progressScore: Double?,
    val attempts: Int,
    val wins: Int,
    val sc: Double,
    val hit: Double,
    val lucky: Double,
    val startedIso: String?
)
