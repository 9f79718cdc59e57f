// Local stand-in for the leaderboard server (not part of the app): keeps players and their synced
// attempts in memory and computes the standings that LeaderboardApi's callers read.
package stubs.server

import java.time.Instant
import java.util.TreeMap
import kotlin.math.abs

/** An answer other than 2xx; the app treats any of them as a failed call. */
internal class HttpError(val status: Int, message: String) : Exception(message)

internal class LeaderboardStore(private val clock: () -> Long = System::currentTimeMillis) {

    private class Attempt(
        val localId: Int, val sessionId: Int, val levelId: Int, val taskId: Int, val accuracy: Int,
        val durationMs: Int, val errorMs: Int, val isWin: Boolean, val toleranceMs: Int,
        val sc: Double, val recordedAt: Long,
    )

    private class Player(val playerId: String, val syncToken: String, val createdAt: Long) {
        val autoName = "Player " + playerId.filter { it.isLetterOrDigit() }.take(6).uppercase()
        var chosenName: String? = null
        var epoch = 0
        var levelId = 1
        var taskId = 1
        var appVersion: String? = null
        /** epoch -> (localId -> attempt): a resent attempt replaces the stored one. */
        val attempts = HashMap<Int, TreeMap<Int, Attempt>>()
        val displayName get() = chosenName ?: autoName
        fun current() = attempts[epoch]?.values?.toList().orEmpty()
    }

    private val players = LinkedHashMap<String, Player>()

    /** The first call with an unknown playerId registers it with its token; later calls must match it. */
    private fun authorize(body: Map<String, Any?>): Player {
        val playerId = (body["playerId"] as? String)?.takeIf { it.isNotBlank() }
            ?: throw HttpError(400, "playerId missing")
        val token = (body["syncToken"] as? String)?.takeIf { it.isNotBlank() }
            ?: throw HttpError(400, "syncToken missing")
        val player = players.getOrPut(playerId) { Player(playerId, token, clock()) }
        if (player.syncToken != token) throw HttpError(403, "wrong syncToken")
        return player
    }

    @Synchronized
    fun sync(body: Map<String, Any?>): Map<String, Any?> {
        val player = authorize(body)
        val list = body["attempts"] as? List<*> ?: throw HttpError(400, "attempts missing")
        // Everything is read before anything is stored, so a bad entry changes nothing.
        val parsed = list.map { item ->
            val a = item as? Map<*, *> ?: throw HttpError(400, "attempt is not an object")
            fun int(key: String) = (a[key] as? Number)?.toInt() ?: 0
            val localId = (a["localId"] as? Number)?.toInt() ?: throw HttpError(400, "localId missing")
            Attempt(
                localId, int("sessionId"), int("levelId"), int("taskId"), int("accuracy"),
                int("durationMs"), int("errorMs"), int("isWin") != 0, int("toleranceMs"),
                (a["sc"] as? Number)?.toDouble() ?: 0.0, (a["recordedAt"] as? Number)?.toLong() ?: 0L,
            )
        }
        val stored = player.attempts.getOrPut(player.epoch) { TreeMap() }
        parsed.forEach { stored[it.localId] = it }
        (body["levelId"] as? Number)?.let { player.levelId = it.toInt() }
        (body["taskId"] as? Number)?.let { player.taskId = it.toInt() }
        (body["appVersion"] as? String)?.let { player.appVersion = it }
        // 13.57 sends its name with each sync: it counts only while the player has chosen none.
        (body["name"] as? String)?.trim()?.take(24)?.takeIf { it.isNotEmpty() && player.chosenName == null }
            ?.let { player.chosenName = it }
        return mapOf("ok" to true, "displayName" to player.displayName)
    }

    @Synchronized
    fun setName(body: Map<String, Any?>): Map<String, Any?> {
        val player = authorize(body)
        val name = (body["name"] as? String ?: throw HttpError(400, "name missing")).trim().take(24)
        // A blank name gives the auto-assigned name back.
        player.chosenName = name.ifEmpty { null }
        return mapOf("ok" to true, "displayName" to player.displayName)
    }

    /** A new epoch: the attempts synced so far stop counting; identity and name stay. */
    @Synchronized
    fun resetEpoch(body: Map<String, Any?>): Map<String, Any?> {
        val player = authorize(body)
        player.epoch++
        player.levelId = 1
        player.taskId = 1
        return mapOf("ok" to true, "epoch" to player.epoch)
    }

    @Synchronized
    fun leaderboard(sort: String?): Map<String, Any?> {
        val rows = players.values.filter { it.current().isNotEmpty() }.map { p ->
            val all = p.current()
            val total = aggregate(all)
            // Tiers: the attempts grouped by the quest level they were made in (0 = outside a quest: no tier).
            val tiers = all.filter { it.levelId > 0 }.groupBy { it.levelId }.toSortedMap()
                .mapKeys { it.key.toString() }.mapValues { aggregate(it.value) }
            mapOf(
                "playerId" to p.playerId,
                "displayName" to p.displayName,
                "levelId" to p.levelId,
                "taskId" to p.taskId,
                "scTotal" to total["scTotal"],
                "attemptsTotal" to total["attempts"],
                "winsTotal" to total["wins"],
                "hitRatePct" to total["hitRatePct"],
                // The client names no formula: here it is the lucky index ×100, so the Combined
                // column (shown as a whole number) and the Combined order agree.
                "combinedScore" to (total["luckyIndex"] as Double) * 100.0,
                "luckyIndex" to total["luckyIndex"],
                "firstAttemptAt" to total["firstAttemptAt"],
                "tiers" to tiers,
            )
        }
        return mapOf("sort" to sort, "players" to rows.sortedWith(order(sort)))
    }

    private fun aggregate(attempts: List<Attempt>): Map<String, Any?> {
        val wins = attempts.count { it.isWin }
        return mapOf(
            "attempts" to attempts.size,
            "wins" to wins,
            "scTotal" to attempts.sumOf { it.sc },
            "hitRatePct" to if (attempts.isEmpty()) 0.0 else 100.0 * wins / attempts.size,
            "luckyIndex" to luckyIndex(attempts.map { it.errorMs }),
            "firstAttemptAt" to attempts.minOfOrNull { it.recordedAt }?.let { Instant.ofEpochMilli(it).toString() },
        )
    }

    /**
     * The app's lucky index (GetQuestSummaryUseCase.luckyIndex): the share of exact hits (|error| < 0.5 ms)
     * over the share expected when every millisecond of the 3rd–97th percentile spread is equally likely.
     */
    private fun luckyIndex(errorsMs: List<Int>): Double {
        if (errorsMs.isEmpty()) return 0.0
        val e = errorsMs.sorted()
        val p03 = e[(e.size * 0.03).toInt().coerceIn(0, e.size - 1)]
        val p97 = e[(e.size * 0.97).toInt().coerceIn(0, e.size - 1)]
        val expected = 1.0 / (1.0 + (abs(p03) + abs(p97)).toLong().coerceAtLeast(1L))
        return (e.count { abs(it) < 0.5 }.toDouble() / e.size) / expected
    }

    /** Best first, as the app's sortedBestFirst orders rows; unknown sort values are refused. */
    private fun order(sort: String?): Comparator<Map<String, Any?>> {
        fun num(key: String) = { r: Map<String, Any?> -> (r[key] as Number).toDouble() }
        val byProgress = compareByDescending(num("levelId")).thenByDescending(num("taskId"))
            .thenByDescending(num("scTotal"))
        val primary = when (sort ?: "level") {
            "level" -> byProgress
            "sc" -> compareByDescending(num("scTotal")).then(byProgress)
            "hitrate" -> compareByDescending(num("hitRatePct")).then(byProgress)
            "combined" -> compareByDescending(num("combinedScore")).then(byProgress)
            else -> throw HttpError(400, "unknown sort '$sort'")
        }
        return primary.thenBy { it["playerId"] as String }
    }
}
