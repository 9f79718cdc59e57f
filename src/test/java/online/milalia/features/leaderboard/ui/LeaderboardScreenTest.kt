package online.milalia.features.leaderboard.ui

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import online.milalia.StopKoinAfterEachTest
import online.milalia.core.data.LocalStorageService
import online.milalia.features.leaderboard.data.LeaderboardApi
import online.milalia.features.leaderboard.domain.entity.LeaderboardRow
import online.milalia.features.leaderboard.domain.entity.LeaderboardSort
import online.milalia.features.leaderboard.domain.entity.sortedBestFirst
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.LocalStandInServer

@RunWith(RobolectricTestRunner::class)
class LeaderboardScreenTest : StopKoinAfterEachTest() {

    @get:Rule val compose = createComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Takes storage from Koin, so the test sees the same store the view model uses.
     */
    private val storage get() = GlobalContext.get().get<LocalStorageService>()
    private var server: LocalStandInServer? = null

    @After fun stopServer() { server?.stop() }

    /** Points the app's LeaderboardApi at the local stand-in and returns that client. */
    private fun standIn(): LeaderboardApi {
        // The server is stored in a field so stopServer shuts it after the test.
        val stand = LocalStandInServer(apkDir = app.cacheDir).start().also { server = it }
        loadKoinModules(module { single { LeaderboardApi(stand.baseUrl + "/") } })
        // Returns the client from Koin, the same one the screen's view model receives.
        return GlobalContext.get().get()
    }

    /** Syncs one attempt for a named player at the given progress with the given coins. */
    private fun LeaderboardApi.player(id: String, name: String, level: Int, sc: Double, token: String = "t-$id") = runBlocking {
        // The body is copied through toString before levelId and the rest are added. put changes
        // the object in place, and who is reused afterwards for setName.
        val who = JSONObject().put("playerId", id).put("syncToken", token)
        sync(JSONObject(who.toString()).put("levelId", level).put("taskId", 1).put("attempts",
            JSONArray().put(JSONObject().put("localId", 1).put("levelId", level).put("durationMs", 3000).put("sc", sc))))
        // An empty name skips setName and leaves whatever name the server assigned.
        if (name.isNotEmpty()) setName(who.put("name", name))
    }

    private fun until(done: () -> Boolean) {
        // Up to 400 rounds of looper idle plus 25 ms, about 10 s in total. The final assert fails
        // the test if the condition never held.
        repeat(400) { if (!done()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
        assertTrue(done())
    }

    private fun showScreen() {
        compose.setContent { LeaderboardScreen(currentPage = 1, onSelectPage = {}) }
    }

    private fun namesTopDown(vararg names: String): List<String> =
        names.sortedBy { compose.onNodeWithText(it).getUnclippedBoundsInRoot().top.value }

    @Test
    fun listsThePlayersInThePickedSortBestFirst() {
        standIn().apply {
            // Levels 3, 1 and 2 against coins 1, 50 and 10, so the two sorts give opposite orders.
            player("a", "Ann", level = 3, sc = 1.0)
            player("b", "Bob", level = 1, sc = 50.0)
            player("c", "Cat", level = 2, sc = 10.0)
        }
        showScreen()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Bob").fetchSemanticsNodes().isNotEmpty() }
        // The default sort is by level: Ann 3, Cat 2, Bob 1.
        assertEquals(listOf("Ann", "Cat", "Bob"), namesTopDown("Ann", "Bob", "Cat"))
        compose.onNodeWithText("Coins").performClick()
        // By coins: Bob 50, Cat 10, Ann 1.
        assertEquals(listOf("Bob", "Cat", "Ann"), namesTopDown("Ann", "Bob", "Cat"))
        // The same sort again turns the order round.
        compose.onNodeWithText("Coins").performClick()
        assertEquals(listOf("Ann", "Cat", "Bob"), namesTopDown("Ann", "Bob", "Cat"))
    }

    @Test
    fun theCombinedSortRanksByTheCombinedScore() {
        // Only the combined score and the lucky index differ between the rows.
        fun row(id: String, combined: Double, lucky: Double) =
            LeaderboardRow(id, id, 1, 1, 0.0, 1, 1, 100.0, combinedScore = combined, luckyIndex = lucky)
        val rows = listOf(row("a", combined = 10.0, lucky = 2.0), row("b", combined = 50.0, lucky = 1.0))
        // a has the higher lucky index and b the higher combined score, so b first shows that
        // COMBINED ranks by combined score.
        assertEquals(listOf("b", "a"), rows.sortedBestFirst(LeaderboardSort.COMBINED).map { it.playerId })
    }

    @Test
    fun aSavedNameShowsInTheStatusTheStoreAndTheRow() {
        val me = storage.getOrCreatePlayerId()
        // The player syncs with the real token and no name, so the row starts with the server's
        // name.
        standIn().player(me, "", level = 1, sc = 0.0, token = storage.getOrCreateSyncToken())
        val vm = GlobalContext.get().get<LeaderboardViewModel>()
        // The view model loads the rows on its own; nothing in the test triggers it.
        until { vm.viewState.value.rows.isNotEmpty() }
        assertEquals(me, vm.viewState.value.myPlayerId)

        // The input carries spaces, and the status, input, store and row all end up with the
        // trimmed name.
        vm.setEvent(LeaderboardContract.Event.NameInputChanged("  Zed the Precise  "))
        vm.setEvent(LeaderboardContract.Event.SaveName)
        until { vm.viewState.value.rows.single().displayName == "Zed the Precise" }
        assertEquals("Saved.", vm.viewState.value.nameStatus)
        assertEquals("Zed the Precise", vm.viewState.value.nameInput)
        assertEquals("Zed the Precise", storage.getDisplayName())
    }

    @Test
    fun aFailedSaveSaysSo() {
        loadKoinModules(module { single { LeaderboardApi("http://127.0.0.1:9/") } })
        val vm = GlobalContext.get().get<LeaderboardViewModel>()
        vm.setEvent(LeaderboardContract.Event.NameInputChanged("Zed"))
        vm.setEvent(LeaderboardContract.Event.SaveName)
        // Waits until the status leaves "Saving…", then checks the failure text.
        until { vm.viewState.value.nameStatus != "Saving…" }
        assertEquals("Could not save — check your connection and try again.", vm.viewState.value.nameStatus)
    }

    @Test
    fun showsTheErrorThenAfterARetryTheEmptyBoard() {
        val port = ServerSocket(0).use { it.localPort }
        loadKoinModules(module { single { LeaderboardApi("http://127.0.0.1:$port/") } })
        showScreen()
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Could not reach the leaderboard right now.").fetchSemanticsNodes().isNotEmpty()
        }
        // No players have synced, so the retry reaches the server and shows the empty board.
        server = LocalStandInServer(port, apkDir = app.cacheDir).start()
        compose.onNodeWithText("Try again").performClick()
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("No players yet — be the first!").fetchSemanticsNodes().isNotEmpty()
        }
    }
}
