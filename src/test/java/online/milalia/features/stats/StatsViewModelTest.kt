/*
 * Tests StatsViewModel under Robolectric against a real Room database and LocalStorageService of
 * the test application. statsViewModel stores the PLAY fixture and then builds the view model,
 * which loads analytics without being sent an event. Events go in through setEvent, and awaitState
 * polls the published state until a predicate holds. The first test steps through periods and
 * checks the tree branches that open. The second test checks the Excel export to Downloads.
 */
package online.milalia.features.stats

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import online.milalia.StopKoinAfterEachTest
import online.milalia.core.data.LocalStorageService
import online.milalia.core.provideTimeDatabase
import online.milalia.core.utils.PeriodFilter
import online.milalia.features.stats.domain.usecase.AnalyticsUseCase
import online.milalia.features.stats.domain.usecase.ExportToExcelUseCase
import online.milalia.features.stats.domain.usecase.StatUseCases
import online.milalia.features.stats.domain.usecase.TotalDaysCount
import online.milalia.features.stats.ui.StatsContract
import online.milalia.features.stats.ui.StatsContract.Event
import online.milalia.features.stats.ui.StatsViewModel
import online.milalia.use_case.CalculateScmUseCase
import online.milalia.use_case.ContextUseCase
import online.milalia.use_case.RecalculateScmUseCase
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * JUnit builds a new instance per test, so each test gets its own database from the Application
 * Robolectric creates for it.
 */
@RunWith(RobolectricTestRunner::class)
class StatsViewModelTest : StopKoinAfterEachTest() {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val db = app.provideTimeDatabase()
    private val localStorage = LocalStorageService(app)

    private fun statsViewModel(): StatsViewModel {
        // The play is stored before construction because the view model loads analytics as soon as
        // it is built.
        runBlocking { db.storePlay() }
        return StatsViewModel(
            ContextUseCase(app),
            StatUseCases(ExportToExcelUseCase(db, localStorage), TotalDaysCount(db), AnalyticsUseCase(db, localStorage)),
            RecalculateScmUseCase(db, localStorage, CalculateScmUseCase()),
            localStorage,
        )
    }

    /** Runs the main looper until the state passes [check]. */
    private fun StatsViewModel.awaitState(check: (StatsContract.State) -> Boolean): StatsContract.State {
        // Ten seconds of wall time before the loop gives up.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // idle runs only the tasks posted to the main looper, so work still running elsewhere
            // needs further passes, hence the sleep and loop.
            shadowOf(Looper.getMainLooper()).idle()
            viewState.value.takeIf(check)?.let { return it }
            // check throws IllegalStateException carrying the last state once the deadline passes.
            check(System.currentTimeMillis() < deadline) { "state not reached: ${viewState.value}" }
            Thread.sleep(5)
        }
    }

    @Test
    fun opensOnThePersistedPeriodAndStepsThroughOlderPeriods() {
        // Persisted before construction, so the view model opens on TODAY.
        localStorage.putPeriodFilter(PeriodFilter.TODAY)
        val vm = statsViewModel()
        var state = vm.awaitState { !it.analyticsLoading }
        assertEquals(PeriodFilter.TODAY, state.selectedPeriod)
        assertEquals(5L, state.analytics!!.periodAttempts)
        // The branch of the newest session is open, keyed with the 0-based month.
        val today = Calendar.getInstance().apply { timeInMillis = PLAY.last().startTime }
        // Calendar.MONTH is 0-based, so the keys use the same numbering.
        val (y, m) = today[Calendar.YEAR] to today[Calendar.MONTH]
        assertEquals(setOf(y), state.expandedYears)
        assertEquals(setOf("$y-$m"), state.expandedMonths)
        assertEquals(setOf("$y-$m-${today[Calendar.WEEK_OF_YEAR]}"), state.expandedWeeks)
        assertEquals(setOf("$y-$m-${today[Calendar.DAY_OF_MONTH]}"), state.expandedDays)
        assertEquals(setOf(4), state.expandedSessions)

        // A step of 1 moves one period older; for TODAY this is the day before, with 4 attempts in
        // session 3.
        vm.setEvent(Event.ShiftPeriod(1))
        state = vm.awaitState { it.analytics?.periodOffset == 1 }
        assertEquals(4L, state.analytics!!.periodAttempts)
        assertEquals(setOf(3), state.expandedSessions)
        vm.setEvent(Event.ShiftPeriod(1))
        // Two days back, the fixture holds no attempts.
        assertEquals(0L, vm.awaitState { it.analytics?.periodOffset == 2 }.analytics!!.periodAttempts)

        // Newer than the current period clamps to offset 0; at 0 a further step loads nothing.
        vm.setEvent(Event.ShiftPeriod(-5))
        // From offset 2, a step of -5 would reach -3; it clamps to 0.
        state = vm.awaitState { it.analytics?.periodOffset == 0 }
        assertEquals(5L, state.analytics!!.periodAttempts)
        vm.setEvent(Event.ShiftPeriod(-1))
        // assertSame shows that no new state object was published.
        assertSame(state, vm.awaitState { true })

        vm.setEvent(Event.SelectPeriod(PeriodFilter.ALL_TIME))
        state = vm.awaitState { it.selectedPeriod == PeriodFilter.ALL_TIME }
        // ALL_TIME covers all 14 stored attempts in 4 sessions.
        assertEquals(14L to 4L, state.analytics!!.periodAttempts to state.analytics.periodSessionsCount)
        assertEquals(PeriodFilter.ALL_TIME, LocalStorageService(app).getPeriodFilter())

        // The one-time SCM recalculation ran alongside the first load.
        vm.awaitState { LocalStorageService(app).isScmRecalculated() }
        assertEquals(0.0, runBlocking { db.tryDao().getAllAttempts() }.minBy { it.startTime }.scm!!, 0.0)
    }

    @Test
    fun exportWritesTheStoredAttemptsToDownloads() {
        val vm = statsViewModel()
        vm.awaitState { !it.analyticsLoading }
        // Robolectric's resolver has no MediaStore: the first insert gets <downloads>/1.
        val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val written = ByteArrayOutputStream()
        // The export's bytes land in written, so the workbook can be read back below.
        shadowOf(app.contentResolver).registerOutputStream(Uri.withAppendedPath(downloads, "1"), written)

        vm.setEvent(Event.ExportToExcel)
        // Checked before awaitState idles the looper, so the spinner must be set when the event is
        // handled.
        assertTrue(vm.viewState.value.displayAppSpinner)
        val state = vm.awaitState { it.displayExportToExcelResultDialog }
        assertEquals("Saved to Downloads", state.exportToExcelResultDialogText)
        assertFalse(state.displayAppSpinner)
        // Four days of play name the file.
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals("4day_times_tap.xlsx", insert.contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME))

        // One row per stored attempt: newest session first, attempts in order, numbered per session.
        val sheet = XSSFWorkbook(ByteArrayInputStream(written.toByteArray())).getSheet("Data Sheet")
        // Row 0 is the header, so data starts at row 1.
        val rows = (1..sheet.lastRowNum).map { sheet.getRow(it) }
        // Sessions newest first, each row being session number i + 1, attempt number n + 1,
        // duration, and error against 3000 ms. Example: a 3120 ms first attempt of session 2 gives
        // 2.0, 1.0, 3120.0, 120.0.
        val expected = PLAY.withIndex().reversed().flatMap { (i, s) ->
            s.durations.mapIndexed { n, d -> listOf(i + 1.0, n + 1.0, d.toDouble(), d - 3000.0) }
        }
        assertEquals(expected, rows.map { r -> (2..5).map { r.getCell(it).numericCellValue } })
        assertEquals("cs", rows.first().getCell(6).stringCellValue)

        vm.setEvent(Event.Dialog.Close)
        // Closing clears both the dialog flag and its text.
        assertEquals(false to "", vm.viewState.value.let { it.displayExportToExcelResultDialog to it.exportToExcelResultDialogText })
    }
}
