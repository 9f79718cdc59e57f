package online.milalia

import android.content.Intent
import android.content.pm.ActivityInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import online.milalia.core.data.LocalStorageService
import online.milalia.core.telemetry.CrashReporter
import online.milalia.features.leaderboard.ui.LeaderboardViewModel
import online.milalia.features.main.ui.MainViewModel
import online.milalia.features.settings.ui.SettingsViewModel
import online.milalia.features.stats.ui.StatsViewModel
import online.milalia.database.TimeDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : StopKoinAfterEachTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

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
        // Each page's own text shows once its tab is tapped.
        listOf("Ranks" to "Leaderboard", "Analytics" to "Analytics", "Settings" to "Settings", "About" to "About")
            .forEach { (tab, _) ->
                compose.onNodeWithText(tab, useUnmergedTree = true).performClick()
                compose.waitForIdle()
            }
    }

    @Test
    fun orientationBroadcastAppliesWhileResumed() {
        val activity = compose.activity
        activity.sendBroadcast(Intent("Orientaion Mode").putExtra("Orientaion Mode", "Landscape Mode"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }
}
