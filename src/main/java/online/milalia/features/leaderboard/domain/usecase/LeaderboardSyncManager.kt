/*
 * Uploads locally recorded attempts to the leaderboard server in batches, using the last synced
 * attempt id in local storage as a cursor. notifyNewAttempt collapses bursts of calls into one
 * sync that sends at most one batch. backfillAll resets the cursor once and then drains the whole
 * backlog. Both paths go through syncPending, whose inFlight flag allows only one sync at a time.
 */
package online.milalia.features.leaderboard.domain.usecase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.milalia.core.data.LocalStorageService
import online.milalia.core.utils.resolutionFloorMs
import online.milalia.database.SyncAttemptRow
import online.milalia.database.TimeDatabase
import online.milalia.features.leaderboard.data.LeaderboardApi
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max

class LeaderboardSyncManager(
    private val timeDatabase: TimeDatabase,
    private val localStorage: LocalStorageService,
    private val api: LeaderboardApi
) {

    companion object {
        private const val BATCH_SIZE = 500
        private const val DEBOUNCE_MS = 1_200L
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var inFlight = false
    private var debounceJob: Job? = null

    // Дебаунсит: несколько подряд идущих вызовов = одна синхронизация.
    fun notifyNewAttempt() {
        // Cancelling the pending job restarts the 1200 ms window, so calls at 0 ms and 800 ms
        // produce a single sync at about 2000 ms.
        debounceJob?.cancel()
        debounceJob = scope.launch {
            delay(DEBOUNCE_MS)
            syncPending(drainAll = false)
        }
    }

    // syncPending(drainAll = true) сам донабирает весь бэклог пачками.
    fun backfillAll() {
        scope.launch {
            // Однократная повторная отправка всех попыток с самого начала.
            if (!localStorage.isRecordedMsResendStarted()) {
                // A cursor of 0 makes every stored attempt eligible again; the stored marker keeps
                // this reset from repeating on later calls.
                localStorage.putLastSyncedAttemptId(0)
                localStorage.markRecordedMsResendStarted()
            }
            syncPending(drainAll = true)
        }
    }

    private suspend fun syncPending(drainAll: Boolean) {
        // inFlight is a flag checked and set together, not a queueing lock. A call that arrives
        // while a sync is running returns at once and does not queue.
        synchronized(this) {
            if (inFlight) return
            inFlight = true
        }
        try {
            while (true) {
                val afterId = localStorage.getLastSyncedAttemptId()
                val batch = timeDatabase.tryDao().getAttemptsForSync(afterId, BATCH_SIZE)
                if (batch.isEmpty()) break

                val payload = JSONObject().apply {
                    put("playerId", localStorage.getOrCreatePlayerId())
                    put("syncToken", localStorage.getOrCreateSyncToken())
                    put("levelId", localStorage.getCurrentLevelId())
                    put("taskId", localStorage.getCurrentTaskId())
                    put("appVersion", "14.93")
                    put("attempts", JSONArray(batch.map { it.toSyncJson() }))
                }
                // A null response or ok=false stops the loop before the cursor moves, so the same
                // batch is sent again on the next sync.
                val result = api.sync(payload) ?: break
                if (!result.optBoolean("ok", false)) break

                result.optString("displayName", "")
                    .takeIf { it.isNotBlank() }
                    ?.let { localStorage.putDisplayName(it) }

                // The loop continues only when drainAll is set and the batch holds a row past the
                // old cursor, so a batch that cannot advance the cursor does not loop forever.
                val hasNewBeyondBoundary = batch.any { it.id > afterId }
                localStorage.putLastSyncedAttemptId(batch.last().id)
                if (!hasNewBeyondBoundary || !drainAll) break
            }
        } finally {
            // Cleared in finally, so an exception from the database or API does not block every
            // later sync.
            inFlight = false
        }
    }

    private fun SyncAttemptRow.toSyncJson(): JSONObject {
        // For example, start 1000 and end 4200 give durationMs 3200 and errorMs 200, which is a
        // win only if the larger of toleranceMs and the accuracy floor is at least 200.
        val durationMs = (endTime - startTime).toInt()
        val aimMs = 3000  // целевая длительность попытки
        val errorMs = durationMs - aimMs
        val effectiveToleranceMs = max(toleranceMs, resolutionFloorMs(accuracy))
        val isWin = abs(errorMs) <= effectiveToleranceMs
        return JSONObject().apply {
            put("localId", id)
            put("sessionId", sessionId)
            // Missing quest ids and scm are sent as zero.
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
}
