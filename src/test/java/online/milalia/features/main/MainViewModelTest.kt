/*
 * Drives MainViewModel through its stopwatch presses and events, with the real use cases over the
 * app's database and a LocalStorageService built on the same application. start() must run before
 * any other helper, since it sets the quest in storage and then builds the database handle and the
 * view model. attempt() chains the presses: start, wait for the session, advance the uptime clock,
 * stop, wait for the logged attempt, and optionally reset. Storage outlives a second start() call,
 * so a later view model reads the quest, window and attempts the earlier one left behind.
 */
package online.milalia.features.main

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import online.milalia.StopKoinAfterEachTest
import online.milalia.core.data.LocalStorageService
import online.milalia.core.provideTimeDatabase
import online.milalia.core.services.VibrationService
import online.milalia.core.telemetry.NoOpAnalyticsReporter
import online.milalia.core.update.UpdateApi
import online.milalia.core.utils.ButtonResultType
import online.milalia.core.utils.CheerUpTrigger
import online.milalia.core.utils.StopWatchCycle
import online.milalia.database.TimeDatabase
import online.milalia.features.leaderboard.data.LeaderboardApi
import online.milalia.features.leaderboard.domain.usecase.LeaderboardSyncManager
import online.milalia.features.main.domain.usecase.GetLogAttemptsUseCase
import online.milalia.features.main.domain.usecase.MainMetricsUseCase
import online.milalia.features.main.domain.usecase.SerenityBalanceUseCase
import online.milalia.features.main.ui.MainContract
import online.milalia.features.main.ui.MainViewModel
import online.milalia.features.stats.domain.usecase.YourAnrUseCase
import online.milalia.use_case.AddAttemptUseCase
import online.milalia.use_case.AddSessionUseCase
import online.milalia.use_case.CalculateScmUseCase
import online.milalia.use_case.ContextUseCase
import online.milalia.use_case.DetectErrorPatternsUseCase
import online.milalia.use_case.GetCurrentSessionIdUseCase
import online.milalia.use_case.GetQuestSummaryUseCase
import online.milalia.use_case.GetSessionComparisonUseCase
import online.milalia.use_case.MarkSessionQuestCompleteUseCase
import online.milalia.use_case.SaveScmAfterAttemptUseCase
import online.milalia.use_case.UpdateSessionUseCase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The stopwatch cycle driven through MainViewModel's events, with the real use cases on the app's
 * Room database. Time: the stopwatch and the press measure on SystemClock.uptimeMillis, which
 * Robolectric's paused main looper advances (idleFor). Leaderboard and update hosts point at a
 * closed local port, so their calls fail fast and change nothing.
 */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest : StopKoinAfterEachTest() {

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The same instance is written by the tests and handed to the view model and its use cases, so
     * a value put here before start() is what they read.
     */
    private val storage = LocalStorageService(app)
    /**
     * Set only by start(); touching db or vm before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var db: TimeDatabase
    private lateinit var vm: MainViewModel
    /**
     * A getter, so every read sees the latest state rather than a snapshot taken at construction.
     */
    private val state get() = vm.viewState.value

    /**
     * Level and task are stored first because the new view model loads its quest from storage as
     * it is built.
     */
    private fun start(level: Int, task: Int) {
        storage.putCurrentLevelId(level)
        storage.putCurrentTaskId(task)
        db = app.provideTimeDatabase()
        vm = MainViewModel(
            ContextUseCase(app), storage, AddAttemptUseCase(db, storage), AddSessionUseCase(db),
            GetCurrentSessionIdUseCase(db), UpdateSessionUseCase(db), VibrationService(app),
            YourAnrUseCase(db, storage), SaveScmAfterAttemptUseCase(db, storage, CalculateScmUseCase()),
            MainMetricsUseCase(db, storage), SerenityBalanceUseCase(db), GetLogAttemptsUseCase(db, storage),
            MarkSessionQuestCompleteUseCase(db), DetectErrorPatternsUseCase(), GetQuestSummaryUseCase(db),
            GetSessionComparisonUseCase(db), db,
            LeaderboardSyncManager(db, storage, LeaderboardApi("http://127.0.0.1:9/")),
            NoOpAnalyticsReporter(), UpdateApi("http://127.0.0.1:9/x"),
        )
        // A non-empty task title is the sign that the asynchronous quest load has reached the
        // state.
        waitUntil { state.taskTitle.isNotEmpty() }
        // The title can arrive before the rest of the initial loading finishes, so the looper runs
        // a while longer.
        settle()
    }

    /** Runs the main looper (without moving the clock) until [cond] holds; Room answers off it. */
    private fun waitUntil(cond: () -> Boolean) {
        // The deadline is on the wall clock, and the loop sleeps between passes, so background
        // database threads get real time to answer; after 10 s the check fails with the state in
        // its message.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out; state: $state" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
    }

    /**
     * Used where no state change can be waited on: 25 rounds of idling plus a 2 ms sleep give
     * chained work, such as a database write followed by a main-thread post, time to land.
     */
    private fun settle() = repeat(25) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(2)
    }

    /**
     * Both clocks are sampled at the call; because idleFor moves uptime by an exact amount, the
     * measured duration is the value passed to attempt().
     */
    private fun press() = vm.onStopwatchPress(System.currentTimeMillis(), SystemClock.uptimeMillis())

    /** Start, hold [ms] on the uptime clock, stop: one attempt, then back to the start. */
    private fun attempt(ms: Long, reset: Boolean = true) {
        // The log size before the run lets the wait below detect exactly one new entry.
        val before = state.attempts.size
        press()
        // A press from ON_START must start the run; any other state here means a previous cycle
        // was not reset.
        assertEquals(StopWatchCycle.IS_RUNNING, state.stopWatchState)
        // The session is created off the main thread; advancing time before it exists would run
        // the clock for an attempt with no session.
        waitUntil { state.currentSession != null }
        // Moves uptime forward by ms and runs whatever becomes due, so the stop press sees exactly
        // ms elapsed: 2_500 here is stored as endTime − startTime = 2500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        press()
        // A press too short to count never adds an entry, so a duration like the 1.5 s of the
        // second test would make this wait time out.
        waitUntil { state.attempts.size == before + 1 }
        settle()
        // With reset = false the cycle stays in ON_STOP, so the caller can inspect the result
        // state before the next press.
        if (reset) {
            press()
            assertEquals(StopWatchCycle.ON_START, state.stopWatchState)
        }
    }

    /**
     * Each stored attempt becomes its duration, endTime − startTime, in the order the DAO returns
     * them.
     */
    private fun storedDurations() = runBlocking { db.tryDao().getAllAttempts() }.map { it.endTime - it.startTime }

    @Test
    fun countedAttemptIsStoredAndShownWithItsResult() {
        start(1, 1)
        attempt(2_500, reset = false)

        // Exactly 2500 because the stop press read uptime after idleFor moved it by 2_500.
        assertEquals(listOf(2_500L), storedDurations())
        assertEquals(StopWatchCycle.ON_STOP, state.stopWatchState)
        assertEquals(ButtonResultType.EARLY, state.buttonResultType)
        // The button's digits come from the separate stopwatchTime flow, and they match the logged
        // time.
        assertEquals("2.5", vm.stopwatchTime.value)
        assertEquals("2.5", state.attempts.single().time)
        assertEquals(-0.5, state.attempts.single().error, 1e-9)
        // The next press resets instead of starting a new run.
        press()
        assertEquals(StopWatchCycle.ON_START, state.stopWatchState)
    }

    @Test
    fun tooShortPressStoresNothingAndTheRunGoesOn() {
        start(1, 1)
        press()
        waitUntil { state.currentSession != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        press()
        // No state change is expected, so settle() stands in for a condition wait.
        settle()

        assertEquals(StopWatchCycle.IS_RUNNING, state.stopWatchState)
        assertTrue(state.attempts.isEmpty())
        assertTrue(storedDurations().isEmpty())
    }

    @Test
    fun wonWindowReachesTheGreetingAndMovesToTheNextQuest() {
        start(1, 1)
        attempt(3_000, reset = false)

        assertEquals(ButtonResultType.TRUE_THREE, state.buttonResultType)
        assertTrue(state.displayGreetingView)
        val stats = state.questCompletionStats!!
        assertEquals(1 to 2, stats.arrivalLevelId to stats.arrivalTaskId)

        // Closing the greeting is what moves storage and the current quest on to 1.2 and raises
        // the AFTER_QUEST cheer-up.
        vm.setEvent(MainContract.Event.GreetingView.Close)
        assertFalse(state.displayGreetingView)
        assertEquals(CheerUpTrigger.AFTER_QUEST, state.cheerUpTrigger)
        assertEquals(1 to 2, storage.getCurrentLevelId() to storage.getCurrentTaskId())
        assertEquals(2, state.currentQuest.taskId)
    }

    @Test
    fun cheerUpsTurnedOffInSettingsShowNone() {
        // Written before start() so the view model reads the setting when it is built.
        storage.putCheerUpsEnabled(false)
        start(1, 1)
        attempt(3_000, reset = false)
        vm.setEvent(MainContract.Event.GreetingView.Close)
        assertEquals(CheerUpTrigger.NONE, state.cheerUpTrigger)
    }

    @Test
    fun failedWindowReachesTheFailCard() {
        // 32 reset attempts plus one kept make 33 attempts of 2500 ms, all misses, so the window
        // fails; storage then holds N = 66, twice the 33.
        start(1, 2) // two hits in N = 33, N adapts
        repeat(32) { attempt(2_500) }
        attempt(2_500, reset = false)
        assertTrue(state.awaitingFailResult)
        assertNotNull(state.failCardData)
        assertEquals(66, storage.getQuestCurrentN())

        // From a failed window the next press opens the fail card instead of resetting.
        press()
        assertTrue(state.displayFailCard)
        vm.setEvent(MainContract.Event.FailCard.Close)
        assertFalse(state.displayFailCard)
        // Closing the fail card raises the cheer-up for entering the subquest.
        assertEquals(CheerUpTrigger.AFTER_SUBQUEST_ENTER, state.cheerUpTrigger)
    }

    @Test
    fun coldStartRestoresTheWindowsWinPositionsInAttemptOrder() {
        start(1, 2)
        // After 2500, 3000 and 2900 ms the stored first and last win indices are both 2.
        attempt(2_500); attempt(3_000); attempt(2_900)
        assertEquals(2 to 2, storage.getQuestWindowFirstWinIndex() to storage.getQuestWindowLastWinIndex())

        // The second view model shares storage and the stored attempts; it must rebuild the same
        // index pair from the three attempts in order.
        start(1, 2) // a new view model restores the unfinished window from the stored attempts
        waitUntil { state.attempts.size == 3 }
        settle()
        assertEquals(2 to 2, storage.getQuestWindowFirstWinIndex() to storage.getQuestWindowLastWinIndex())
    }

    @Test
    fun sessionLimitReachesTheSummary() {
        start(1, 2)
        attempt(3_000)
        repeat(31) { attempt(2_500) }
        attempt(3_000, reset = false) // 33rd: second hit and the session limit

        assertTrue(state.awaitingSessionResult)
        // The comparison stats are filled in asynchronously; the test waits for them before
        // pressing.
        waitUntil { state.sessionComparisonStats != null }
        // With the session result pending, this press ends the session: the stopwatch goes back to
        // ON_START and currentSession is cleared.
        press()
        assertEquals(StopWatchCycle.ON_START, state.stopWatchState)
        assertNull(state.currentSession)
        vm.setEvent(MainContract.Event.DismissSessionSummary)
        assertNull(state.sessionComparisonStats)
    }
}
