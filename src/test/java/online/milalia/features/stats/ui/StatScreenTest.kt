package online.milalia.features.stats.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import online.milalia.MainActivity
import online.milalia.StopKoinAfterEachTest
import online.milalia.core.utils.PeriodFilter
import online.milalia.database.SessionDatabaseModel
import online.milalia.database.TimeDatabase
import online.milalia.database.TryDatabaseModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The stats page (pager page 2) of MainActivity over attempts stored in Room. Native graphics measure
 * text as a device does: the legacy mode's tall text lines make the summary card fill the default
 * screen, and the lazy list then composes no card below it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StatScreenTest : StopKoinAfterEachTest() {

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var activity: MainActivity

    /** Session 1 two days ago (3 attempts), session 2 ten minutes ago ([attempts] attempts). */
    private fun seed(attempts: Int) = runBlocking {
        val db = GlobalContext.get().get<TimeDatabase>()
        val now = System.currentTimeMillis()
        val old = now - 2 * 86_400_000L
        val recent = now - 10 * 60_000L
        db.sessionDao().insert(SessionDatabaseModel(id = 1, startTime = old, endTime = old + 60_000L))
        db.sessionDao().insert(SessionDatabaseModel(id = 2, startTime = recent, endTime = now))
        repeat(3) { i -> db.tryDao().insert(TryDatabaseModel(0, 1, old + i * 5_000L, old + i * 5_000L + 3_040L, 40L, 2)) }
        repeat(attempts) { i ->
            val err = listOf(-40L, 0L, 25L, -7L, 60L)[i % 5]
            val s = recent + i * 10_000L
            db.tryDao().insert(TryDatabaseModel(0, 2, s, s + 3_000L + err, err, 2))
        }
    }

    private fun openStats(attempts: Int = 30) {
        seed(attempts)
        launchStats()
    }

    private fun launchStats() {
        keepServersLocal()
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.onAllNodesWithText("Analytics").onFirst().performClick()
        waitShown("CHANCE OF WIN")
        select(PeriodFilter.ALL_TIME)
    }

    /** The view model that StatScreen got from Koin (koinViewModel() in the activity's store). */
    private fun vm(): StatsViewModel =
        activity.viewModelStore.let { store -> store.keys().mapNotNull { store[it] } }
            .filterIsInstance<StatsViewModel>().single()
    private fun state() = vm().viewState.value

    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [condition], running the main looper meanwhile: a load resumes there from Room's threads. */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun waitShown(text: String, substring: Boolean = false) = waitFor { shown(text, substring) }

    private fun select(period: PeriodFilter) {
        compose.onAllNodesWithText(period.label).onFirst().performClick()
        waitFor { state().selectedPeriod == period && !state().analyticsLoading }
        compose.waitForIdle()
    }

    private fun scrollTo(text: String) {
        val verticalList = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
        compose.onAllNodes(verticalList).onFirst().performScrollToNode(hasText(text, substring = true))
    }

    private fun webViewsIn(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViewsIn(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun statsPageShowsTheCardsWithTheNumbersOfAnalyticsDataAndEarnMoreGoesToThePlayPage() {
        openStats()
        val a = state().analytics!!
        listOf("PLAY TIME", "SESSIONS", "ATTEMPTS", "WINS/PRECISE", "SERENITY COINS").forEach { assertTrue(it, shown(it)) }
        assertTrue(shown(a.periodAttempts.toString()))
        assertTrue(shown("${a.periodWins}/${a.periodPrecise}"))
        assertTrue(shown("%.1f%%".format(a.trueThreeHitRatePct)))
        listOf("GEOMETRIC MEAN ÷ SPREAD", "RANGE OF DEVIATIONS", "PACE OF LEARNING").forEach {
            scrollTo(it); assertTrue(it, shown(it))
        }
        assertTrue(shown("%+.1f".format(a.paceOfLearning)))

        // "Earn more" at the end of the list: the pager animates to page 0 and drops the stats page.
        scrollTo("EARN MORE SERENITY")
        compose.onAllNodesWithText("EARN MORE SERENITY").onFirst().performClick()
        waitFor { !shown("EARN MORE SERENITY") }
        assertTrue(!shown("CHANCE OF WIN"))
    }

    @Test
    fun periodPillsSwitchAndChevronsShiftThePeriod() {
        openStats()
        select(PeriodFilter.TODAY)
        val fmt = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val today = fmt.format(Date(PeriodFilter.TODAY.rangeMsForOffset(0).first))
        assertTrue(shown(today))
        assertTrue(state().analytics!!.hasOlderPeriod)

        compose.onAllNodesWithText("‹").onFirst().performClick()
        waitFor { state().analytics?.periodOffset == 1 }
        compose.waitForIdle()
        assertTrue(shown(fmt.format(Date(PeriodFilter.TODAY.rangeMsForOffset(1).first))))

        compose.onAllNodesWithText("›").onFirst().performClick()
        waitFor { state().analytics?.periodOffset == 0 }
        compose.waitForIdle()
        assertTrue(shown(today))

        select(PeriodFilter.MONTH)
        assertTrue(shown(SimpleDateFormat("LLLL yyyy", Locale.ENGLISH).format(Date())))
    }

    @Test
    fun treeUnfoldsDownToTheAttemptsOfASession() {
        openStats()
        val newest = state().analytics!!.sessions.maxBy { it.startTime }
        val sessionRow = "Session #${newest.sessionNumber} "
        // After a load the branch of the newest session is open, down to its attempt bars.
        scrollTo(sessionRow)
        assertTrue(shown(sessionRow, substring = true))
        assertTrue(shown("distribution"))

        compose.onAllNodesWithText(sessionRow, substring = true).onFirst().performClick()
        compose.waitForIdle()
        assertTrue(newest.sessionId !in state().expandedSessions)
        assertTrue(!shown("distribution"))

        val year = SimpleDateFormat("yyyy", Locale.getDefault()).format(Date(newest.startTime))
        scrollTo(year)
        compose.onAllNodesWithText(year).onFirst().performClick()
        compose.waitForIdle()
        assertTrue(!shown(sessionRow, substring = true))
        compose.onAllNodesWithText(year).onFirst().performClick()
        compose.waitForIdle()

        scrollTo(sessionRow)
        compose.onAllNodesWithText(sessionRow, substring = true).onFirst().performClick()
        compose.waitForIdle()
        scrollTo("distribution")
        assertTrue(shown("distribution"))
        assertTrue(newest.sessionId in state().expandedSessions)
    }

    @Test
    fun helpModeTapsShowTipsWithoutWorkingTheControlsBeneath() {
        openStats()
        val list = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onFirst()
        fun scrolled() = list.fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].value()
        compose.onAllNodesWithText("?").onFirst().performClick()
        waitShown("Tap any element", substring = true)
        // A tap on a period pill shows its tip and leaves the period as it was.
        compose.onAllNodesWithText("Week").onFirst().performClick()
        waitShown("Period. Sets what", substring = true)
        assertEquals(PeriodFilter.ALL_TIME, state().selectedPeriod)
        // A drag in help mode still scrolls the page.
        list.performTouchInput { swipeUp() }
        compose.waitForIdle()
        assertTrue(scrolled() > 0f)
        // The tip's own "×" closes the tip; the pill's "×" then leaves help mode.
        compose.onAllNodesWithText("×")[1].performClick()
        waitShown("Tap any element", substring = true)
        compose.onAllNodesWithText("×").onFirst().performClick()
        waitShown("?")
        assertTrue(!shown("Tap any element", substring = true))
        // Out of help mode the pill switches the period.
        select(PeriodFilter.WEEK)
    }

    @Test
    fun fromThirtyAttemptsTheReportButtonOpensTheReportDialog() {
        openStats(attempts = 30)
        val dialogBefore = ShadowDialog.getLatestDialog()
        val face = webViewsIn(activity.window.decorView).single()
        val faceUrl = shadowOf(face).lastLoadedUrl
        val a = state().analytics!!
        assertTrue(faceUrl, faceUrl.startsWith("https://stats-report.example/report.html?playerId="))
        assertTrue(faceUrl, faceUrl.endsWith("&mode=face&fromMs=${a.periodFromMs}&toMs=${a.periodToMs}&min=30"))

        // Robolectric runs no page script: the page's PotFace.ready(count) is called directly.
        val bridge = shadowOf(face).getJavascriptInterface("PotFace")
        bridge.javaClass.getMethod("ready", Int::class.javaPrimitiveType).invoke(bridge, 12)
        shadowOf(Looper.getMainLooper()).idle()
        waitShown("Please make 18 more attempts to see the report")
        compose.onAllNodesWithText("Please make 18 more attempts", substring = true).onFirst().performClick()
        compose.waitForIdle()
        assertTrue(ShadowDialog.getLatestDialog() === dialogBefore)

        bridge.javaClass.getMethod("ready", Int::class.javaPrimitiveType).invoke(bridge, 30)
        shadowOf(Looper.getMainLooper()).idle()
        waitShown("VIEW MY PROGRESS REPORT")
        compose.onAllNodesWithText("VIEW MY PROGRESS REPORT").onFirst().performClick()
        compose.waitForIdle()

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog !== dialogBefore && dialog.isShowing)
        val report = webViewsIn(dialog.window!!.decorView).single()
        assertEquals(faceUrl.substringBefore("&mode=face"), shadowOf(report).lastLoadedUrl)
    }

    @Test
    fun afterAPeriodChangeTheEarlierFacePageNoLongerReachesTheCard() {
        openStats(attempts = 30)
        val face = webViewsIn(activity.window.decorView).single()
        val earlier = shadowOf(face).getJavascriptInterface("PotFace")
        select(PeriodFilter.WEEK)
        earlier.javaClass.getMethod("ready", Int::class.javaPrimitiveType).invoke(earlier, 12)
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
        assertTrue(shown("VIEW MY PROGRESS REPORT"))
        assertTrue(!shown("Please make 18 more attempts", substring = true))
    }

    @Test
    fun theNewestDecemberWeekComesFirstAlsoWhenItIsWeekOneOfTheNextYear() {
        runBlocking {
            val db = GlobalContext.get().get<TimeDatabase>()
            // 29 and 30 December 2025 lie in week 1 of 2026, 16 and 17 December in week 51.
            listOf(16, 17, 29, 30).forEachIndexed { i, day ->
                val start = Calendar.getInstance().apply { set(2025, Calendar.DECEMBER, day, 12, 0, 0) }.timeInMillis
                db.sessionDao().insert(SessionDatabaseModel(id = i + 1, startTime = start, endTime = start + 60_000L))
                db.tryDao().insert(TryDatabaseModel(0, i + 1, start, start + 3_000L, 0L, 2))
            }
        }
        launchStats()
        scrollTo("16–17")
        fun top(label: String) = compose.onAllNodesWithText(label).onFirst().fetchSemanticsNode().boundsInRoot.top
        assertTrue(top("29–30") < top("16–17"))
    }
}
