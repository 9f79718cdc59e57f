/*
 * Robolectric tests of the running app on a fixed 411×891 dp screen. They check that the
 * application from the manifest starts Koin and that every registered definition resolves, and
 * that the crash handler set in onCreate forwards to the handler set before it. They also check
 * that each tab shows its page and that the orientation broadcast changes the requested
 * orientation.
 */
package online.milalia

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import online.milalia.features.main.ui.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest : StopKoinAfterEachTest() {
    /**
     * The empty rule starts no activity of its own; it drives the activities that ActivityScenario
     * launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun noOutsideServers() = keepServersLocal()

    @OptIn(KoinInternalApi::class)
    @Test
    fun appFromManifestStartsKoinAndEveryDefinitionResolves() {
        assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
        val koin = GlobalContext.get()
        // One definition can sit under several instance keys, so distinct keeps each one to a
        // single lookup.
        val definitions = koin.instanceRegistry.instances.values.map { it.beanDefinition }.distinct()
        assertTrue(definitions.any { it.primaryType == MainViewModel::class })
        // The simple type name is the assertion message, so a failing lookup names its type.
        definitions.forEach { assertNotNull(it.primaryType.simpleName, koin.getOrNull<Any>(it.primaryType, it.qualifier)) }
    }

    @Test
    fun crashHandlerHandsOnToThePreviousOne() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val seen = mutableListOf<Throwable>()
        val original = Thread.getDefaultUncaughtExceptionHandler()
        // onCreate starts Koin again, and starting Koin while it is already running throws.
        stopKoin()
        // The recording handler is set first, so onCreate sees it as the previous handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen += e }
        try {
            app.onCreate()
            val crash = IllegalStateException("crash")
            // The handler is called directly, so the test thread does not die; the recorded list
            // must then hold exactly this crash once.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertEquals(listOf(crash), seen)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun eachTabSelectsItsPage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // onFirst picks a single node when a text appears more than once on screen.
            compose.onAllNodesWithText("Start playing").onFirst().performClick()
            listOf(
                "Ranks" to "YOUR NAME", "Analytics" to "CHANCE OF WIN", "Settings" to "Playing hand",
                "About" to "Self-regulation, not reaction", "Play" to "Run",
            ).forEach { (tab, pageText) ->
                compose.onAllNodesWithText(tab).onFirst().performClick()
                // A page can be composed after the tab click, so the test polls for up to five
                // seconds.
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
                // Broadcasts are delivered through the main looper, which is run until idle before
                // the orientation is read.
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
            }
        }
    }
}
