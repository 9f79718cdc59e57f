package ru.velterel.timemvp.features.leaderboard.ui

import ru.velterel.timemvp.core.ViewEvent
import ru.velterel.timemvp.core.ViewSideEffect
import ru.velterel.timemvp.core.ViewState
import ru.velterel.timemvp.features.leaderboard.domain.entity.LeaderboardRow
import ru.velterel.timemvp.features.leaderboard.domain.entity.LeaderboardSort

/**
 * MVI contract for the global Leaderboard screen.
 */
class LeaderboardContract {

    /**
     * Starts in loading so the first frame shows a spinner before the first fetch completes.
     */
    data class State(
        val sort: LeaderboardSort = LeaderboardSort.LEVEL,
        val rows: List<LeaderboardRow> = emptyList(),
        val loading: Boolean = true,
        val error: Boolean = false,
        /** This device's player id. */
        val myPlayerId: String = "",
        /** The display-name input field (pre-filled from storage; "" if none). */
        val nameInput: String = "",
        /** Inline feedback for the name field (e.g. "Saving…", "Saved.", error). */
        val nameStatus: String = ""
    ) : ViewState

    /**
     * Name edits stay local until SaveName; only Refresh and a new sort fetch the list.
     */
    sealed class Event : ViewEvent {
        data class SelectSort(val sort: LeaderboardSort) : Event()
        data object Refresh : Event()
        /** The user typed in the name field. */
        data class NameInputChanged(val value: String) : Event()
        /** Save the typed name to the server. */
        data object SaveName : Event()
    }

    /**
     * No one-off effects are emitted yet.
     */
    sealed class Effect : ViewSideEffect
}
