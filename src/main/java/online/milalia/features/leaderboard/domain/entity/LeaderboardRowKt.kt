@file:JvmName("LeaderboardRowKt")

package online.milalia.features.leaderboard.domain.entity

/**
 * Best-first ordering for leaderboard rows.
 *
 * Primary key follows the current sort. Tie breakers are deterministic across sorts:
 * level -> task -> coins -> player id.
 */
internal fun List<LeaderboardRow>.sortedBestFirst(sort: LeaderboardSort): List<LeaderboardRow> {
    // Progress order puts the higher level first, then the higher task, then more coins.
    val byProgress =
            compareByDescending<LeaderboardRow> { it.levelId }
                    .thenByDescending { it.taskId }
                    .thenByDescending { it.scTotal }

    val primary =
            when (sort) {
                LeaderboardSort.LEVEL -> byProgress
                LeaderboardSort.SC ->
                        compareByDescending<LeaderboardRow> { it.scTotal }.then(byProgress)
                LeaderboardSort.HITRATE ->
                        compareByDescending<LeaderboardRow> { it.hitRatePct }.then(byProgress)
                LeaderboardSort.COMBINED ->
                        compareByDescending<LeaderboardRow> { it.combinedScore }.then(byProgress)
            }

    // Player id is the final key, so the order is total and rows with equal stats keep the same
    // order across refreshes. Unlike the other keys, it sorts ascending.
    return sortedWith(primary.thenBy { it.playerId })
}
