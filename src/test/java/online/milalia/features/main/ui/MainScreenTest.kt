package online.milalia.features.main.ui

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.nio.file.Files
import java.time.Duration
import online.milalia.MainActivity
import online.milalia.StopKoinAfterEachTest
import online.milalia.core.data.LocalStorageService
import online.milalia.core.update.UpdateApi
import online.milalia.core.utils.ButtonResultType
import online.milalia.core.utils.CheerUpTrigger
import online.milalia.core.utils.StopWatchCycle
import online.milalia.features.leaderboard.data.LeaderboardApi
import org.junit.After
import stubs.server.LocalStandInServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Page 0 of MainActivity: the stopwatch button, the attempt log and chart, and the overlays the
 * state raises. The press and the StopWatch measure on the uptime clock, which the paused main
 * looper advances (idleFor); Room answers off the main thread, so waits run the looper.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class MainScreenTest : StopKoinAfterEachTest() {

    /**
     * An empty rule, since the activity is launched by ActivityScenario rather than by the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var activity: MainActivity
    private var server: LocalStandInServer? = null

    /**
     * The elvis gives the function a Unit result when no server was started.
     */
    @After
    fun stopServer() = server?.stop() ?: Unit

    /** Starts the app on quest [level].[task], its hosts on 127.0.0.1; the update check finds [apkName]. */
    private fun launch(level: Int = 1, task: Int = 1, welcomeShown: Boolean = true, apkName: String? = null) {
        // The storage the app itself resolves from Koin, written before the activity launches so
        // it starts on the chosen quest.
        val storage = GlobalContext.get().get<LocalStorageService>()
        storage.putCurrentLevelId(level)
        storage.putCurrentTaskId(task)
        // Left unmarked, the welcome overlay appears, and the first test dismisses it through
        // "Start playing".
        if (welcomeShown) storage.markWelcomeShown()
        val updateUrl = if (apkName == null) "http://127.0.0.1:9/x" else {
            val apks = Files.createTempDirectory("apks").toFile().apply { File(this, apkName).writeText("apk") }
            LocalStandInServer(apkDir = apks).start().also { server = it }.updateCheckUrl
        }
        // Loaded before the launch, so the activity's first lookups of these APIs can find the
        // replaced singles.
        loadKoinModules(module {
            single { UpdateApi(updateUrl) }
            single { LeaderboardApi("http://127.0.0.1:9/") }
        })
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // The salute on the greeting animates without end: frames are advanced by hand.
        compose.mainClock.autoAdvance = false
        // The title only fills in after the quest loads asynchronously, so launch() returns only
        // once the screen has its data.
        waitFor { vm().viewState.value.taskTitle.isNotEmpty() }
    }

    /**
     * Finds the one MainViewModel among the activity's view models; single() throws if there is
     * none or more than one.
     */
    private fun vm(): MainViewModel =
        activity.viewModelStore.let { store -> store.keys().mapNotNull { store[it] } }
            .filterIsInstance<MainViewModel>().single()
    private val state get() = vm().viewState.value

    /** Runs the main looper until [cond] holds; [frames] also draws (not while the stopwatch runs:
     *  a frame moves the uptime clock on). */
    private fun waitFor(frames: Boolean = true, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out; state: $state" }
            shadowOf(Looper.getMainLooper()).idle()
            if (frames) compose.mainClock.advanceTimeByFrame()
            Thread.sleep(3)
        }
    }

    /**
     * Returns a boolean instead of asserting, so waitShown and waitGone can poll it.
     */
    private fun shown(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitShown(text: String) = waitFor { shown(text) }
    private fun waitGone(text: String) = waitFor { !shown(text) }
    /**
     * Clicks the first match; unlike shown(), it matches whole texts unless substring is set.
     */
    private fun click(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).onFirst().performClick()

    private fun press() = vm().onStopwatchPress(System.currentTimeMillis(), SystemClock.uptimeMillis())

    /** One attempt through the view model: start, [ms] on the uptime clock, stop (and reset). */
    private fun attempt(ms: Long, reset: Boolean = true) {
        val before = state.attempts.size
        press()
        // Frames stay off while the stopwatch runs, so the measured duration is only the ms passed
        // to idleFor.
        waitFor(frames = false) { state.currentSession != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        press()
        // After the stop press, frames are allowed again while waiting for the new log row.
        waitFor { state.attempts.size == before + 1 }
        if (reset) press()
    }

    @Test
    fun tappingTheButtonStartsAndStopsAnAttemptAndItsResultShows() {
        launch(welcomeShown = false)
        waitShown("Start playing")
        click("Start playing")
        waitGone("Start playing")

        click("Run")
        waitFor(frames = false) { state.currentSession != null }
        assertEquals(StopWatchCycle.IS_RUNNING, state.stopWatchState)
        // A tap's time is the test clock's; it moves 2.5 s on while the stopwatch runs.
        compose.mainClock.advanceTimeBy(2_500)
        click("Stop")

        waitShown("Reset")
        // Waits until the log has an attempt row, not just a session header, and the chart has
        // buckets, before checking the texts.
        waitFor { state.displayedAttempts.any { !it.isSessionHeader } && state.distribBuckets.isNotEmpty() }
        assertEquals(ButtonResultType.EARLY, state.buttonResultType)
        assertEquals("2.5", vm().stopwatchTime.value)  // the button's digits
        waitShown("2.5")                               // the log row
        waitShown("Total tries")                       // the chart's totals
        click("Reset")
        waitShown("Run")
    }

    @Test
    fun wonQuestShowsTheGreetingThenTheCheerUp() {
        launch()
        attempt(3_000, reset = false)
        waitShown("TAKE NEXT QUEST")
        click("TAKE NEXT QUEST")
        waitGone("TAKE NEXT QUEST")

        waitFor { state.cheerUpTrigger != CheerUpTrigger.NONE }
        // Only the first 15 characters of the cheer-up text are matched, as a substring.
        val cheer = state.cheerUpSpecificText.take(15)
        waitShown(cheer)
        compose.onNodeWithText("×").performClick()
        waitGone(cheer)
        assertEquals(CheerUpTrigger.NONE, state.cheerUpTrigger)
    }

    @Test
    fun failedWindowShowsTheFailCard() {
        // 33 misses of 2500 ms fail the window of quest 1.2; the press after the kept attempt
        // opens the fail card.
        launch(1, 2)
        repeat(32) { attempt(2_500) }
        attempt(2_500, reset = false)
        press()
        waitShown("GOT IT")
        click("GOT IT")
        waitGone("GOT IT")
    }

    @Test
    fun sessionLimitShowsTheSummary() {
        // A hit, 31 misses and a second hit fill the session to its limit.
        launch(1, 2)
        attempt(3_000)
        repeat(31) { attempt(2_500) }
        attempt(3_000, reset = false)
        waitFor { state.sessionComparisonStats != null }
        press()
        // The greeting may come first, in which case it is closed before the summary is looked
        // for.
        if (state.displayGreetingView) click("TAKE NEXT QUEST")
        waitShown("Session complete!")
        click("Session complete!", substring = true)
        waitGone("Session complete!")
    }

    @Test
    fun updateNoticeOpensItsLinkAndCloses() {
        launch(apkName = "play-of-time-v99.0.apk")
        val notice = "Tap here"
        waitShown(notice)
        click(notice, substring = true)
        // Robolectric records the activity the click started; it must be a VIEW intent whose data
        // is the APK URL held in the state.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(state.updateApkUrl, opened.dataString)
        compose.onNodeWithText("×").performClick()
        waitGone(notice)
    }
}
