package online.milalia.features.leaderboard

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import online.milalia.core.data.LocalStorageService
import online.milalia.core.provideTimeDatabase
import online.milalia.database.SessionDatabaseModel
import online.milalia.database.TimeDatabase
import online.milalia.database.TryDatabaseModel
import online.milalia.features.leaderboard.data.LeaderboardApi
import online.milalia.features.leaderboard.domain.entity.LeaderboardSort
import online.milalia.features.leaderboard.domain.usecase.LeaderboardSyncManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.LocalStandInServer

/**
 * Attempts stored in Room reach the local stand-in of the leaderboard server through
 * LeaderboardSyncManager, and LeaderboardApi reads the standings back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LeaderboardSyncTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: LocalStandInServer
    private lateinit var api: LeaderboardApi
    private lateinit var db: TimeDatabase
    private lateinit var storage: LocalStorageService
    private lateinit var sync: LeaderboardSyncManager
    /**
     * The getter asks storage every time. The comparisons in the tests rely on it returning the
     * same id once that id exists.
     */
    private val me get() = storage.getOrCreatePlayerId()
    private val t0 = 1_700_000_000_000L

    @Before fun setUp() = runBlocking {
        server = LocalStandInServer(0, tmp.root).start()
        api = LeaderboardApi(baseUrl = server.baseUrl + "/")
        val context = ApplicationProvider.getApplicationContext<Application>()
        db = context.provideTimeDatabase()
        storage = LocalStorageService(context)
        sync = LeaderboardSyncManager(db, storage, api)
        // One finished level-3 session in ms accuracy, tolerance 20 ms: errors 0, 0, 10 win, 200 misses.
        db.sessionDao().insert(SessionDatabaseModel(1, t0, t0 + 60_000, questLevelId = 3, questTaskId = 2))
        // Attempts 1 to 4 start 10 s apart, and each lasts 3000 ms plus its error.
        listOf(0, 0, 10, 200).forEachIndexed { i, err -> addAttempt(i + 1, t0 + i * 10_000L, err) }
        // Two other players, as other devices send them.
        otherPlayer("b", level = 3, errors = listOf(50, 80), wins = 0, sc = 10.0)
        // Player c sends five attempts with three wins, a 60 % hit rate, and five coins at 1.0
        // each. Player b sends two attempts at 10.0 each, for 20 coins and no wins.
        otherPlayer("c", level = 2, errors = listOf(-300, 0, 0, 0, 300), wins = 3, sc = 1.0)
    }

    @After fun tearDown() { server.stop(); db.close() }

    /**
     * Every local attempt has an scm of 2.0 and a tolerance of 20 ms, so errors 0, 0 and 10 count
     * as wins and 200 does not.
     */
    private suspend fun addAttempt(id: Int, start: Long, errorMs: Int) =
        db.tryDao().insert(TryDatabaseModel(id, 1, start, start + 3000 + errorMs, null, 3, scm = 2.0, toleranceMs = 20))

    private suspend fun otherPlayer(id: String, level: Int, errors: List<Int>, wins: Int, sc: Double) {
        val attempts = errors.mapIndexed { i, e ->
            JSONObject(mapOf("localId" to i + 1, "levelId" to level, "errorMs" to e, "isWin" to if (i < wins) 1 else 0,
                "sc" to sc, "recordedAt" to t0 + i))
        }
        api.sync(JSONObject(mapOf("playerId" to id, "syncToken" to "t-$id", "levelId" to level, "taskId" to 1,
            "attempts" to JSONArray(attempts))))
    }

    private suspend fun board(sort: LeaderboardSort = LeaderboardSort.LEVEL): List<JSONObject> {
        // !! fails the test outright if the fetch returns null.
        val players = api.fetchLeaderboard(sort.apiValue)!!.getJSONArray("players")
        return (0 until players.length()).map { players.getJSONObject(it) }
    }

    /** Waits for the background sync to bring my row to [attempts] attempts. */
    private suspend fun awaitMyAttempts(attempts: Int): JSONObject {
        // Up to 100 polls 100 ms apart, about 10 s in total.
        repeat(100) {
            // Both the id and the count must match, because a row from an earlier, smaller sync
            // would have fewer attempts.
            board().firstOrNull { it.getString("playerId") == me && it.getInt("attemptsTotal") == attempts }?.let { return it }
            delay(100)
        }
        error("sync did not reach the server: ${board()}")
    }

    private fun auth() = JSONObject(mapOf("playerId" to me, "syncToken" to storage.getOrCreateSyncToken()))

    @Test fun `attempts reach the server after a debounced sync and again by the backfill at start`() = runBlocking {
        // Three notifications in quick succession; the server still ends up with the four
        // attempts, each counted once.
        repeat(3) { sync.notifyNewAttempt() }
        val row = awaitMyAttempts(4)
        assertEquals(3, row.getInt("winsTotal"))
        // 3 wins out of 4 attempts gives 75 %, and 4 × 2.0 coins gives 8.
        assertEquals(75.0, row.getDouble("hitRatePct"), 1e-9)
        assertEquals(8.0, row.getDouble("scTotal"), 1e-9)
        // The first attempt time is t0 in ISO form, the start of the earliest local attempt.
        assertEquals(Instant.ofEpochMilli(t0).toString(), row.getString("firstAttemptAt"))
        assertEquals(4, row.getJSONObject("tiers").getJSONObject("3").getInt("attempts"))
        // The server's auto-assigned name is stored locally, and the cursor stands on the last id sent.
        assertEquals(row.getString("displayName"), storage.getDisplayName())
        assertEquals(4, storage.getLastSyncedAttemptId())
        delay(200)

        // The fifth attempt has error 0, so it is a win and raises winsTotal to 4.
        addAttempt(5, t0 + 50_000, 0)
        sync.backfillAll()
        // The backfill resends everything once: attempts replace themselves by localId, so 5, not 9.
        assertEquals(4, awaitMyAttempts(5).getInt("winsTotal"))
    }

    @Test fun `leaderboard ranks the synced players for each sort`() = runBlocking {
        sync.backfillAll()
        awaitMyAttempts(4)
        val expected = mapOf(
            LeaderboardSort.LEVEL to listOf("b", "c", me),   // levels 3, 2, 1
            LeaderboardSort.SC to listOf("b", me, "c"),      // coins 20, 8, 5
            LeaderboardSort.HITRATE to listOf(me, "c", "b"), // 75 %, 60 %, 0 %
            LeaderboardSort.COMBINED to listOf("c", me, "b"), // lucky index 360.6, 100.5, 0
        )
        // The sort name is the assertion message, so a failure shows which sort broke.
        expected.forEach { (sort, ids) -> assertEquals(sort.name, ids, board(sort).map { it.getString("playerId") }) }
        assertEquals(100.5, board().first { it.getString("playerId") == me }.getDouble("luckyIndex"), 1e-9)
        // A sort value the server does not know yields null.
        assertNull(api.fetchLeaderboard("fastest"))
    }

    @Test fun `a name change shows on the board`() = runBlocking {
        sync.backfillAll()
        awaitMyAttempts(4)
        // The name is sent with spaces around it and comes back trimmed.
        val saved = api.setName(auth().put("name", "  Ann  "))!!
        assertEquals("Ann", saved.getString("displayName"))
        assertEquals("Ann", board().first { it.getString("playerId") == me }.getString("displayName"))
    }

    @Test fun `a reset clears the player's standing, and only with the player's token`() = runBlocking {
        sync.backfillAll()
        awaitMyAttempts(4)
        // A wrong token gets null back and all three players stay on the board.
        assertNull(api.resetEpoch(auth().put("syncToken", "not-mine")))
        assertEquals(3, board().size)

        api.resetEpoch(auth())
        // Only this player's row goes; b and c remain in level order.
        assertEquals(listOf("b", "c"), board().map { it.getString("playerId") })
    }
}
