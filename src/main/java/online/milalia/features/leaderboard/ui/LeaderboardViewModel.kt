/*
 * Drives the leaderboard screen: it keeps the local player's id and an editable display name in
 * state, loads ranking rows from the API and lets the player pick a sort column and save a new
 * name. Sort and text events only rewrite state. Refresh and a successful save both go through
 * fetchLeaderboard, which parses the JSON response field by field into rows. Missing numbers
 * become zero, missing text becomes null, and all rows are replaced in one state update.
 */
package online.milalia.features.leaderboard.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import online.milalia.core.BaseViewModel
import online.milalia.core.data.LocalStorageService
import online.milalia.features.leaderboard.data.LeaderboardApi
import online.milalia.features.leaderboard.domain.entity.LeaderboardRow
import online.milalia.features.leaderboard.domain.entity.LeaderboardSort
import online.milalia.features.leaderboard.domain.entity.TierStats
import org.json.JSONArray
import org.json.JSONObject

/**
 * Depends on LocalStorageService for identity and saved name and on LeaderboardApi for network
 * calls, both supplied by the caller.
 */
class LeaderboardViewModel(
    private val localStorage: LocalStorageService,
    private val api: LeaderboardApi,
) : BaseViewModel<LeaderboardContract.Event, LeaderboardContract.State, LeaderboardContract.Effect>() {

    init {
        // Restore the local player id and the stored display name into the name field.
        setState { copy(myPlayerId = localStorage.getOrCreatePlayerId(), nameInput = localStorage.getDisplayName() ?: "") }
        fetchLeaderboard()
    }

    override fun setInitialState() = LeaderboardContract.State()

    override fun handleEvents(event: LeaderboardContract.Event) {
        when (event) {
            is LeaderboardContract.Event.SelectSort -> setState {
                // Picking the current column flips the direction, and picking a new column starts
                // descending; e.g. LEVEL descending, then LEVEL again gives ascending.
                if (event.sort == sort) copy(descending = !descending) else copy(sort = event.sort, descending = true)
            }
            is LeaderboardContract.Event.Refresh -> fetchLeaderboard()
            is LeaderboardContract.Event.NameInputChanged -> setState { copy(nameInput = event.value) }
            is LeaderboardContract.Event.SaveName -> {
                // The name is trimmed and then cut to 24 characters, so "  Ann  " is sent as
                // "Ann".
                val name = viewState.value.nameInput.trim().take(24)
                setState { copy(nameStatus = "Saving…") }
                // Send the name with the player's sync token; the server answers with the resolved display name.
                viewModelScope.launch {
                    val body = JSONObject().apply {
                        put("playerId", localStorage.getOrCreatePlayerId())
                        put("syncToken", localStorage.getOrCreateSyncToken())
                        put("name", name)
                    }
                    // A null result is treated as failure, and the typed name stays in the field.
                    val saved = api.setName(body)
                    if (saved != null) {
                        val resolved = saved.optString("displayName", "")
                        // A blank server name is stored as null, but the field still shows the
                        // blank value.
                        localStorage.putDisplayName(resolved.ifBlank { null })
                        setState { copy(nameInput = resolved, nameStatus = "Saved.") }
                        // The list is reloaded so rows show the newly saved name.
                        fetchLeaderboard()
                    } else {
                        setState { copy(nameStatus = "Could not save — check your connection and try again.") }
                    }
                }
            }
        }
    }

    private fun fetchLeaderboard() {
        viewModelScope.launch {
            // The loading flag is set only when no rows exist yet, so a refresh keeps showing the
            // old rows.
            setState { copy(loading = rows.isEmpty(), error = false) }
            // The request always uses LEVEL's api value; the selected sort and direction in state
            // are never sent.
            val body = api.fetchLeaderboard(LeaderboardSort.LEVEL.apiValue)
            if (body == null) {
                // Existing rows are kept on failure; only the flags change.
                setState { copy(loading = false, error = true) }
                return@launch
            }
            // A missing "players" array yields an empty list, which clears the shown rows.
            val players = body.optJSONArray("players") ?: JSONArray()
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            val parsed = (0 until players.length()).mapNotNull { i ->
                val o = players.optJSONObject(i) ?: return@mapNotNull null
                LeaderboardRow(
                    playerId = o.optString("playerId"),
                    displayName = o.optString("displayName", "").ifBlank { null },
                    levelId = o.optInt("levelId"),
                    taskId = o.optInt("taskId"),
                    scTotal = o.optDouble("scTotal", 0.0),
                    attemptsTotal = o.optInt("attemptsTotal"),
                    winsTotal = o.optInt("winsTotal"),
                    hitRatePct = o.optDouble("hitRatePct", 0.0),
                    combinedScore = o.optDouble("combinedScore", 0.0),
                    luckyIndex = o.optDouble("luckyIndex", 0.0),
                    firstAttemptAt = o.optString("firstAttemptAt", "").ifBlank { null }.takeIf { it != "null" },
                    tiers = run {
                        val tiers = mutableMapOf<Int, TierStats>()
                        val tiersObj = o.optJSONObject("tiers")
                        if (tiersObj != null) {
                            val keys = tiersObj.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                val t = tiersObj.optJSONObject(key) ?: continue
                                // Tier keys must parse as integers: "3" becomes 3, while "x" and
                                // non-object values are skipped.
                                tiers[key.toIntOrNull() ?: continue] = TierStats(
                                    attempts = t.optInt("attempts"),
                                    wins = t.optInt("wins"),
                                    scTotal = t.optDouble("scTotal", 0.0),
                                    hitRatePct = t.optDouble("hitRatePct", 0.0),
                                    luckyIndex = t.optDouble("luckyIndex", 0.0),
                                    firstAttemptAt = t.optString("firstAttemptAt", "").ifBlank { null }.takeIf { it != "null" },
                                )
                            }
                        }
                        tiers
                    },
                )
            }
            // Clears any earlier error together with storing the new rows.
            setState { copy(loading = false, error = false, rows = parsed) }
        }
    }
}
