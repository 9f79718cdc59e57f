package online.milalia.features.leaderboard.ui

/** One row of the side-by-side comparison. */
private data class CompareMetric(
    val label: String,
    val mineDisplay: String,
    val otherDisplay: String,
    val mineBetter: Boolean?,
    val note: String? = null
)
