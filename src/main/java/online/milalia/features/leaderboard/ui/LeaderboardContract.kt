/*
 * Describes the leaderboard screen's contract: a State holding the sort choice and direction, the
 * loaded rows, loading and error flags, the player id and the name-edit fields, plus the Events
 * that request sorting, name editing, saving and reloading.
 */
package online.milalia.features.leaderboard.ui

import online.milalia.core.ViewEvent
import online.milalia.core.ViewSideEffect
import online.milalia.core.ViewState
import online.milalia.features.leaderboard.domain.entity.LeaderboardRow
import online.milalia.features.leaderboard.domain.entity.LeaderboardSort

class LeaderboardContract {
    /**
     * Defaults describe the first frame: loading is true with no rows yet, sorted by level in
     * descending order.
     */
    data class State(
        val sort: LeaderboardSort = LeaderboardSort.LEVEL,
        val descending: Boolean = true,
        val rows: List<LeaderboardRow> = emptyList(),
        val loading: Boolean = true,
        val error: Boolean = false,
        val myPlayerId: String = "",
        val nameInput: String = "",
        val nameStatus: String = "",
    ) : ViewState

    sealed class Event : ViewEvent {
        data class SelectSort(val sort: LeaderboardSort) : Event()
        data class NameInputChanged(val value: String) : Event()
        data object SaveName : Event()
        data object Refresh : Event()
    }

    sealed class Effect : ViewSideEffect
}
