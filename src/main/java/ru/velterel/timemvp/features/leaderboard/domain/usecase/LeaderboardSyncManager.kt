package ru.velterel.timemvp.features.leaderboard.domain.usecase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.velterel.timemvp.core.data.LocalStorageService
import ru.velterel.timemvp.core.utils.resolutionFloorMs
import ru.velterel.timemvp.database.SyncAttemptRow
import ru.velterel.timemvp.database.TimeDatabase
import ru.velterel.timemvp.features.leaderboard.data.LeaderboardApi
import kotlin.math.abs
import kotlin.math.max

/**
 * Mirrors stored attempts to the shared leaderboard service.
 *
 * Uses a watermark: everything with id > lastSyncedAttemptId is sent, and a failed or
 * offline push just leaves the watermark behind so the next trigger re-sends it.
 * Records are pushed one per attempt, never aggregated.
 */
class LeaderboardSyncManager(
    private val timeDatabase: TimeDatabase,
    private val localStorage: LocalStorageService,
    private val api: LeaderboardApi
) {

    /**
     * SupervisorJob keeps one failed sync from cancelling the scope and later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var debounceJob: Job? = null

    @Volatile
    private var inFlight = false

    /**
     * Call after an attempt is persisted. Debounced so a burst of attempts produces one sync.
     */
    fun notifyNewAttempt() {
        // Each call restarts the timer, so a steady stream of attempts keeps pushing the sync back
        // until a 1200 ms gap.
        debounceJob?.cancel()
        debounceJob = scope.launch {
            delay(DEBOUNCE_MS)
            syncPending(drainAll = false)
        }
    }

    /**
     * Push every not-yet-synced attempt, looping over batches until caught up.
     */
    fun backfillAll() {
        scope.launch { syncPending(drainAll = true) }
    }

    private suspend fun syncPending(drainAll: Boolean) {
        // Don't overlap a debounced sync with a backfill — just let the active one finish. The
        // flag is checked and set together.
        synchronized(this) {
            if (inFlight) return
            inFlight = true
        }
        try {
            while (true) {
                val afterId = localStorage.getLastSyncedAttemptId()
                val batch = timeDatabase.tryDao().getAttemptsForSync(afterId, BATCH_SIZE)
                if (batch.isEmpty()) break

                val body = JSONObject().apply {
                    put("playerId", localStorage.getOrCreatePlayerId())
                    put("syncToken", localStorage.getOrCreateSyncToken())
                    localStorage.getDisplayName()?.let { put("name", it) }
                    put("levelId", localStorage.getCurrentLevelId())
                    put("taskId", localStorage.getCurrentTaskId())
                    put("attempts", JSONArray(batch.map { it.toSyncJson() }))
                }

                val resp = api.sync(body)
                // A null or failed response stops here and keeps the watermark, so the next
                // trigger re-sends from here.
                if (resp == null || !resp.optBoolean("ok", false)) break

                // If this player has no name yet, persist the one the server assigned.
                if (localStorage.getDisplayName() == null) {
                    // An absent or blank name from the server is ignored, leaving the local name
                    // null for the next response to fill.
                    resp.optString("displayName", "").takeIf { it.isNotBlank() }
                        ?.let { localStorage.putDisplayName(it) }
                }

                // Checked against the watermark read before the push, since the watermark is moved
                // on just below.
                val hasNewBeyondBoundary = batch.any { it.id > afterId }

                // Advance the watermark to the last id we just pushed.
                localStorage.putLastSyncedAttemptId(batch.last().id)

                // Keep going only when draining (backfill) and the batch moved past the old watermark.
                if (!hasNewBeyondBoundary || !drainAll) break
            }
        } finally {
            // Cleared in finally so a thrown network or database error cannot leave every later
            // sync skipped.
            inFlight = false
        }
    }

    /**
     * Builds the flat per-attempt fields sent to the server.
     */
    private fun SyncAttemptRow.toSyncJson(): JSONObject {
        // Example: startTime 1000, endTime 4200 gives durationMs 3200 and errorMs 200 against the
        // fixed 3000 ms target.
        val durationMs = (endTime - startTime).toInt()
        val errorMs = durationMs - 3000
        // The win window is the larger of the stored tolerance and the floor for this accuracy, so
        // a tight tolerance never drops below that floor.
        val isWin = abs(errorMs) <= max(toleranceMs, resolutionFloorMs(accuracy))

        return JSONObject().apply {
            put("localId", id)
            put("sessionId", sessionId)
            put("levelId", questLevelId ?: 0)
            put("taskId", questTaskId ?: 0)
            put("accuracy", accuracy)
            put("durationMs", durationMs)
            put("errorMs", errorMs)
            put("isWin", if (isWin) 1 else 0)
            put("toleranceMs", toleranceMs)
            put("sc", scm ?: 0.0)
            put("recordedAt", startTime)
        }
    }

    companion object {
        private const val BATCH_SIZE = 500
        private const val DEBOUNCE_MS = 1200L
    }
}
