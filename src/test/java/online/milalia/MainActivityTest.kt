package online.milalia

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import online.milalia.core.data.LocalStorageService
import online.milalia.core.telemetry.CrashReporter
import online.milalia.core.update.UpdateApi
import online.milalia.database.TimeDatabase
import online.milalia.features.leaderboard.data.LeaderboardApi
import online.milalia.features.leaderboard.ui.LeaderboardViewModel
import online.milalia.features.main.ui.MainViewModel
import online.milalia.features.settings.ui.SettingsViewModel
import online.milalia.features.stats.ui.StatsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest : StopKoinAfterEachTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun noOutsideHosts() {
        // A closed local port: the checks at start fail quietly instead of leaving this machine.
        loadKoinModules(module {
            single { LeaderboardApi("http://127.0.0.1:9/") }
            single { UpdateApi("http://127.0.0.1:9/latest_apk.php") }
        })
    }

    @Test
    fun appFromManifestStartsKoinWithEveryPage() {
        assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
        val koin = GlobalContext.get()
        listOf(
            MainViewModel::class, LeaderboardViewModel::class, StatsViewModel::class, SettingsViewModel::class,
            LocalStorageService::class, TimeDatabase::class, CrashReporter::class,
        ).forEach { assertNotNull(it.simpleName, koin.getOrNull<Any>(it)) }
    }

    @Test
    fun eachTabSelectsItsPage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onAllNodesWithText("Start playing").onFirst().performClick()
            listOf(
                "Ranks" to "YOUR NAME", "Analytics" to "CHANCE OF WIN", "Settings" to "Playing hand",
                "About" to "Self-regulation, not reaction", "Play" to "Run",
            ).forEach { (tab, pageText) ->
                compose.onAllNodesWithText(tab).onFirst().performClick()
                compose.waitUntil(5_000) {
                    compose.onAllNodesWithText(pageText).fetchSemanticsNodes().isNotEmpty()
                }
            }
        }
    }

    @Test
    fun orientationBroadcastAppliesWhileResumed() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                activity.sendBroadcast(Intent("Orientaion Mode").putExtra("Orientaion Mode", "Landscape Mode"))
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
            }
        }
    }
}
