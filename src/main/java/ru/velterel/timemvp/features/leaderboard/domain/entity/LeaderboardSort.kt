package ru.velterel.timemvp.features.leaderboard.domain.entity

/** Column to rank by. [apiValue] is the value sent to the server, [label] is shown to the user. */
enum class LeaderboardSort(val apiValue: String, val label: String) {
    /**
     * Listed in this order; the apiValue strings are what the server receives, so renaming a label
     * is harmless but changing apiValue is not.
     */
    LEVEL("level", "Progress"),
    SC("sc", "Coins"),
    HITRATE("hitrate", "Accuracy"),
    COMBINED("combined", "Combined")
}
