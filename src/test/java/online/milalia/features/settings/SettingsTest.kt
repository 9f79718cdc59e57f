package online.milalia.features.settings

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import online.milalia.StopKoinAfterEachTest
import online.milalia.core.data.LocalStorageService
import online.milalia.database.TimeDatabase
import online.milalia.features.leaderboard.data.LeaderboardApi
import online.milalia.features.settings.ui.SettingScreen
import online.milalia.features.settings.ui.SettingsContract.Event
import online.milalia.features.settings.ui.SettingsViewModel
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import stubs.server.LocalStandInServer

@RunWith(RobolectricTestRunner::class)
class SettingsTest : StopKoinAfterEachTest() {

    @get:Rule val compose = createComposeRule()

    /**
     * These are getters, so each access resolves again from the Koin context that is current at
     * that moment.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val koin get() = GlobalContext.get()
    private val storage get() = koin.get<LocalStorageService>()
    private val db get() = koin.get<TimeDatabase>()
    private var server: LocalStandInServer? = null

    @After fun stopServer() { server?.stop() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The table name is put straight into the SQL; it is only called with the two fixed table
     * names.
     */
    private fun count(table: String): Int =
        db.openHelper.readableDatabase.query("SELECT COUNT(*) FROM $table").use { it.moveToFirst(); it.getInt(0) }

    /** One session with three attempts of 2900, 3000 and 3150 ms. */
    private fun storeAttempts() {
        // Written with raw SQL, not through the DAOs. Every attempt names sessionId 1, the id the
        // single session row is expected to get.
        val w = db.openHelper.writableDatabase
        w.execSQL("INSERT INTO SessionDatabaseModel (startTime, endTime, isQuestComplete, questLevelId, questTaskId, activeTimeMs) VALUES (?, ?, 0, 1, 1, 0)", arrayOf(1_700_000_000_000L, 1_700_000_100_000L))
        // Attempt i starts 10 s after the previous one and ends ms later: starts at +0, +10 000
        // and +20 000, with durations 2900, 3000 and 3150.
        listOf(2900L, 3000L, 3150L).forEachIndexed { i, ms ->
            val start = 1_700_000_000_000L + i * 10_000
            w.execSQL("INSERT INTO TryDatabaseModel (sessionId, startTime, endTime, deflection, accuracy, hand, scm, toleranceMs) VALUES (1, ?, ?, NULL, 1, 'RIGHT', NULL, 100)", arrayOf(start, start + ms))
        }
    }

    /**
     * Skips the header row and reads column index 4 of every remaining row as a whole number of
     * milliseconds.
     */
    private fun resultColumn(wb: XSSFWorkbook) =
        wb.getSheetAt(0).drop(1).map { it.getCell(4).numericCellValue.toLong() }

    @Test
    fun eachToggleChangesWhatStorageReturns() {
        // The view model loads its state asynchronously; idling first keeps the reads below from
        // racing that load.
        val vm = koin.get<SettingsViewModel>()
        idle()
        listOf(
            Event.ToggleCheerUps to storage::getCheerUpsEnabled,
            Event.ToggleCelebrationSounds to storage::getCelebrationSoundsEnabled,
            Event.ToggleTwinOutline to storage::getTwinOutlineEnabled,
            Event.SwitchSoundMode to storage::getSoundOn,
            Event.SwitchVibrationMode to storage::getVibrationOn,
            Event.ToggleNumericRun to storage::getShowNumericRun,
            Event.ToggleProgressBar to storage::getShowProgressBar,
        ).forEach { (event, read) ->
            val before = read()
            vm.setEvent(event)
            idle()
            // Each event must flip its stored boolean; the event's name is the failure message, so
            // a wrong toggle is easy to spot.
            assertEquals(event.toString(), !before, read())
        }
        vm.setEvent(Event.SetBeatsPerSecond(7))
        idle()
        assertEquals(7, storage.getBeatsPerSecond())
    }

    @Test
    fun beatsFieldIsLockedWhileSoundAndVibrationAreOff() {
        storage.putSoundOn(false)
        storage.putVibrationOn(false)
        storage.putBeatsPerSecond(5)
        compose.setContent { SettingScreen(currentPage = 3, onSelectPage = {}) }
        compose.onNodeWithText("5").assertIsNotEnabled()
    }

    @Test
    fun aTypedBeatRateIsStoredAndZeroNeverIs() {
        storage.putSoundOn(true)
        var pageShown by mutableStateOf(true)
        // The mutable flag lets the test remove and re-add the screen without a new setContent.
        compose.setContent { if (pageShown) SettingScreen(currentPage = 3, onSelectPage = {}) }
        // onNode requires exactly one editable node on the page, so the test fails if a second
        // text field appears.
        val field = compose.onNode(hasSetTextAction())
        field.performClick()
        field.performTextReplacement("5")
        idle()
        assertEquals(5, storage.getBeatsPerSecond())
        // 0 stays a draft; when the page comes back, the field's unfocused state falls back to 2.
        field.performTextReplacement("0")
        idle()
        // After "0" is typed the stored rate is still the earlier 5.
        assertEquals(5, storage.getBeatsPerSecond())
        // Hiding and then showing the page rebuilds the field; per the comment above, its
        // unfocused state then falls back to 2, and that value is stored.
        pageShown = false
        compose.waitForIdle()
        pageShown = true
        compose.waitForIdle()
        idle()
        assertEquals(2, storage.getBeatsPerSecond())
    }

    @Test
    fun exportWritesTheStoredAttemptsAndSharesTheirContentUri() {
        storeAttempts()
        compose.setContent { SettingScreen(currentPage = 3, onSelectPage = {}) }
        // The button may sit below the visible area, so the test scrolls to it before clicking.
        compose.onNodeWithText("Export attempt history").performScrollTo().performClick()
        // The export runs asynchronously; the wait ends as soon as Robolectric records a started
        // activity, for up to 10 s.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared stream is a FileProvider URI under the app's own authority, not a raw file
        // path.
        assertEquals("${app.packageName}.fileprovider", uri.authority)
        // The provider names the cached workbook behind the URI (reading through a file
        // descriptor needs --add-opens under Robolectric, so the file is read directly).
        val name = app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
        val wb = XSSFWorkbook(File(app.cacheDir, "excel/$name"))
        // The workbook holds the three seeded durations, in the seeded order.
        assertEquals(listOf(2900L, 3000L, 3150L), resultColumn(wb))
    }

    @Test
    fun eraseSavesABackupResetsTheEpochAndEmptiesTheDatabase() = runBlocking {
        val stand = LocalStandInServer(apkDir = app.cacheDir).start().also { server = it }
        loadKoinModules(module { single { LeaderboardApi(stand.baseUrl + "/") } })
        val api = koin.get<LeaderboardApi>()
        val me = storage.getOrCreatePlayerId()
        // The player has a standing on the server before the erase.
        api.sync(JSONObject().put("playerId", me).put("syncToken", storage.getOrCreateSyncToken())
            .put("attempts", JSONArray().put(JSONObject().put("localId", 1).put("durationMs", 3000))))
        // The fetched leaderboard mentions the player's id before the erase.
        assertTrue(api.fetchLeaderboard("level").toString().contains(me))

        storeAttempts()
        storage.putCurrentLevelId(2)
        val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val backup = ByteArrayOutputStream()
        // Robolectric hands the given stream to any write to this URI, so the backup written to
        // Downloads item 1 lands in memory.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("$downloads/1"), backup)

        val vm = koin.get<SettingsViewModel>()
        vm.setEvent(Event.RequestReset)
        assertTrue(vm.viewState.value.confirmReset)
        vm.setEvent(Event.ConfirmReset)
        // Polls at most 200 times with a 25 ms sleep, stopping as soon as the process is recorded
        // as killed.
        repeat(200) { if (!ShadowProcess.wasKilled(Process.myPid())) { idle(); Thread.sleep(25) } }

        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        // Exactly one insert into the content resolver is expected: the backup file in Downloads.
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals("1day_times_tap.xlsx", insert.contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals(listOf(2900L, 3000L, 3150L), resultColumn(XSSFWorkbook(backup.toByteArray().inputStream())))
        assertFalse(api.fetchLeaderboard("level").toString().contains(me))
        assertEquals(0, count("TryDatabaseModel"))
        assertEquals(0, count("SessionDatabaseModel"))
        // The current level, set to 2 before the erase, is back to 1 afterwards.
        assertEquals(1, storage.getCurrentLevelId())
    }
}
