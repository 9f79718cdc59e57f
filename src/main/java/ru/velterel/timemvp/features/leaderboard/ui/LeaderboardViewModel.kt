/*
 * Loads the leaderboard into screen state and lets the player save a display name. Construction
 * seeds the state with the stored player id and name, then starts a fetch. Sort changes, refresh
 * events and successful name saves all trigger another fetch through the same coroutine path. Each
 * fetch reads the current sort from state and parses the "players" array into rows, or sets the
 * error flag. A name save sends the player id, sync token and name to the API, then writes the
 * server's returned name back to storage and to the input field.
 */
package ru.velterel.timemvp.features.leaderboard.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.velterel.timemvp.core.BaseViewModel
import ru.velterel.timemvp.core.data.LocalStorageService
import ru.velterel.timemvp.features.leaderboard.data.LeaderboardApi
import ru.velterel.timemvp.features.leaderboard.domain.entity.LeaderboardRow

/**
 * Leaderboard screen ViewModel — fetches the leaderboard on start, refresh and
 * sort change, with an optional display name (stored locally + set on the server).
 *
 * @param localStorage Provider of this device's playerId and display name.
 * @param api The backend calls (leaderboard fetch + setName).
 */
class LeaderboardViewModel(
    private val localStorage: LocalStorageService,
    private val api: LeaderboardApi
) : BaseViewModel<LeaderboardContract.Event, LeaderboardContract.State, LeaderboardContract.Effect>() {

    /**
     * Runs at construction, so the first fetch starts before any event arrives; the player id and
     * stored name are read only here.
     */
    init {
        setState {
            it.copy(
                myPlayerId = localStorage.getOrCreatePlayerId(),
                nameInput = localStorage.getDisplayName().orEmpty()
            )
        }
        fetchLeaderboard()
    }

    override fun setInitialState() = LeaderboardContract.State()

    override fun handleEvents(event: LeaderboardContract.Event) {
        when (event) {
            is LeaderboardContract.Event.SelectSort -> {
                // Re-selecting the current sort does nothing. Otherwise rows are cleared so that
                // the following fetch shows the loading flag, which is set only when rows are
                // empty.
                if (event.sort == viewState.value.sort) return
                setState { it.copy(sort = event.sort, rows = emptyList()) }
                fetchLeaderboard()
            }

            is LeaderboardContract.Event.Refresh -> fetchLeaderboard()

            is LeaderboardContract.Event.NameInputChanged ->
                setState { it.copy(nameInput = event.value) }

            is LeaderboardContract.Event.SaveName -> saveName()
        }
    }

    private fun saveName() {
        // Trims the input and caps it at 24 characters before sending. For example, "  Alice  "
        // becomes "Alice", and blank input is sent as "".
        val name = viewState.value.nameInput.trim().take(24)
        setState { it.copy(nameStatus = "Saving…") }
        viewModelScope.launch {
            val payload = JSONObject().apply {
                put("playerId", localStorage.getOrCreatePlayerId())
                put("syncToken", localStorage.getOrCreateSyncToken())
                put("name", name)
            }
            val result = api.setName(payload)
            if (result != null) {
                // The name returned by the server, not the typed one, becomes both the input value
                // and the stored value; a blank result is stored as null.
                val stored = result.optString("displayName", "")
                localStorage.putDisplayName(stored.ifBlank { null })
                setState { it.copy(nameInput = stored, nameStatus = "Saved.") }
                fetchLeaderboard() // reflect the saved name in the list
            } else {
                setState { it.copy(nameStatus = "Could not save — check your connection and try again.") }
            }
        }
    }

    private fun fetchLeaderboard() {
        viewModelScope.launch {
            // Loading is shown only when no rows exist yet, so a refresh keeps the old list
            // visible while it runs; the error flag is cleared either way.
            setState { it.copy(loading = it.rows.isEmpty(), error = false) }
            val json = api.fetchLeaderboard(viewState.value.sort.apiValue)
            if (json == null) {
                setState { it.copy(loading = false, error = true) }
                return@launch
            }
            // A missing "players" array yields an empty list rather than an error. Entries that
            // are not objects are skipped, and missing numeric fields default to zero.
            val arr = json.optJSONArray("players") ?: JSONArray()
            val rows = buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    add(
                        LeaderboardRow(
                            playerId = o.optString("playerId"),
                            displayName = o.optString("displayName", "").ifBlank { null },
                            levelId = o.optInt("levelId"),
                            taskId = o.optInt("taskId"),
                            scTotal = o.optDouble("scTotal", 0.0),
                            attemptsTotal = o.optInt("attemptsTotal"),
                            winsTotal = o.optInt("winsTotal"),
                            hitRatePct = o.optDouble("hitRatePct", 0.0),
                            combinedScore = o.optDouble("combinedScore", 0.0)
                        )
                    )
                }
            }
            setState { it.copy(rows = rows, loading = false, error = false) }
        }
    }
}
