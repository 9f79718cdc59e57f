/*
 * Each sort option pairs the value sent as the leaderboard.php sort query with a display label.
 */
package online.milalia.features.leaderboard.domain.entity

enum class LeaderboardSort(val apiValue: String, val label: String) {
    LEVEL("level", "Progress"),
    SC("sc", "Coins"),
    HITRATE("hitrate", "Accuracy"),
    COMBINED("combined", "Combined"),
}
