/*
 * Checks AnalyticsUseCase against the fixed play that db.storePlay() writes, computing each
 * expected count from the PLAY sessions themselves. The first test runs every PeriodFilter with
 * offsets 0 to 4. It matches attempt counts, session counts, period bounds and the older/newer
 * flags; SESSION periods index PLAY from its end. The second test pins the exact statistics of one
 * session. It then adds an eased attempt in a new session and checks which figures it changes.
 */
package online.milalia.features.stats

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlin.math.sqrt
import kotlinx.coroutines.runBlocking
import online.milalia.StopKoinAfterEachTest
import online.milalia.core.data.LocalStorageService
import online.milalia.core.provideTimeDatabase
import online.milalia.core.utils.PeriodFilter
import online.milalia.database.SessionDatabaseModel
import online.milalia.database.TryDatabaseModel
import online.milalia.features.stats.domain.entity.TopDeviation
import online.milalia.features.stats.domain.usecase.AnalyticsUseCase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsUseCaseTest : StopKoinAfterEachTest() {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val db = app.provideTimeDatabase()
    /**
     * The use case is invoked like a function, with a period filter and an offset that counts back
     * from the current period.
     */
    private val analytics = AnalyticsUseCase(db, LocalStorageService(app))

    @Test
    fun eachPeriodAndOffsetCountsTheAttemptsStoredInIt() = runBlocking {
        db.storePlay()
        // Every filter is checked with offsets 0 to 4, so the loop also reaches offsets older than
        // the stored play.
        for (period in PeriodFilter.entries) for (offset in 0..4) {
            val data = analytics(period, offset)
            val what = "$period offset $offset"
            if (period == PeriodFilter.SESSION) {
                // Offset 0 is the current (newest) session, each step one session older.
                val played = PLAY.getOrNull(PLAY.size - 1 - offset)
                assertEquals(what, played?.durations?.size?.toLong() ?: 0L, data.periodAttempts)
                assertEquals(what, played?.let { 1 }, data.selectedSessionNumber)
                // There is an older session while the selected index is above 0.
                assertEquals(what, PLAY.size - 1 - offset > 0, data.hasOlderPeriod)
            } else {
                // The range is half-open: a session counts if its start lies in [from, to).
                val (from, to) = period.rangeMsForOffset(offset)
                val inRange = PLAY.filter { it.startTime in from until to }
                assertEquals(what, inRange.sumOf { it.durations.size }.toLong(), data.periodAttempts)
                assertEquals(what, inRange.size.toLong(), data.periodSessionsCount)
                assertEquals(what, inRange.size, data.sessions.size)
                // An older period exists if any session starts before this range.
                assertEquals(what, PLAY.any { it.startTime < from }, data.hasOlderPeriod)
                assertEquals(what, from to to, data.periodFromMs to data.periodToMs)
                assertNull(what, data.selectedSessionNumber)
            }
            assertEquals(what, offset > 0, data.hasNewerPeriod)
            // The total is always the 14 stored attempts, whatever period is selected.
            assertEquals(what, 14L, data.totalAttempts)
        }
    }

    @Test
    fun winsMissesAndDeviationsFollowTheRoundedErrorsOfTheSession() = runBlocking {
        db.storePlay()
        // Yesterday's session: 2950, 2950, 3004 (0.01 s rounding: a clean 3.00), 3120.
        val data = analytics(PeriodFilter.SESSION, 1)
        // Only 3004 ms rounds to 3.00, so there is 1 win and it is precise; the two 2950s are
        // early and 3120 is late.
        assertEquals(1L to 1L, data.periodWins to data.periodPrecise)
        assertEquals(2L to 1L, data.earlyCount to data.lateCount)
        assertEquals(listOf(TopDeviation(-50.0, 2)), data.topEarly)
        assertEquals(listOf(TopDeviation(120.0, 1)), data.topLate)
        // The hit rate is 1 of 4 = 25%, and there are 4 attempts per win = 4 / 1.
        assertEquals(25.0, data.trueThreeHitRatePct, 1e-9)
        assertEquals(4.0, data.attemptsPerWin, 1e-9)
        // Early errors are stored as magnitudes; late ones are the raw +4 and +120 ms.
        assertEquals(50.0, data.deviationEarly.medianMs, 1e-9)
        // The late median expected is sqrt(4 × 120) ≈ 21.9, the geometric mean of the two late
        // values.
        assertEquals(sqrt(4.0 * 120.0), data.deviationLate.medianMs, 1e-9)
        assertEquals(-50.0 to 120.0, data.rangeEarlyMs to data.rangeLateMs)
        assertEquals(4.0, data.periodScm, 1e-9)
        assertEquals(4.0, data.paceOfPlayPerMin, 1e-9)
        val session = data.sessions.single()
        assertEquals(listOf(1, 2, 3, 4), session.attemptBars.map { it.number })
        assertEquals(listOf(-50.0, -50.0, 4.0, 120.0), session.attemptBars.map { it.errorMs })
        assertEquals(listOf(false, false, true, false), session.attemptBars.map { it.isWin })
        // A finished session is judged (no quest taken = false); the running one is not yet.
        assertEquals(false, session.thumbUp)
        assertNull(analytics(PeriodFilter.SESSION).sessions.single().thumbUp)

        // An eased subquest: 3080 ms within a 100 ms tolerance wins, but is no clean three.
        db.sessionDao().insert(SessionDatabaseModel(0, PLAY.last().startTime + 600_000, 0))
        // The attempt starts 10 s into the new session, which begins 600 s after the last PLAY
        // session; its 3080 ms is +80 ms, within the 100 ms tolerance.
        val start = PLAY.last().startTime + 610_000
        db.tryDao().insert(TryDatabaseModel(0, 5, start, start + 3080, null, 2, toleranceMs = 100))
        val eased = analytics(PeriodFilter.SESSION)
        // The new session is now offset 0: it has one win and no precise hit, and neither an early
        // nor a late count.
        assertEquals(1L to 0L, eased.periodWins to eased.periodPrecise)
        assertEquals(0L to 0L, eased.earlyCount to eased.lateCount)
        assertEquals(0.0, eased.attemptsPerWin, 0.0)
        assertEquals(100.0, eased.toleranceMs, 0.0)
        // The PLAY sessions now lie behind it, and nothing is newer than offset 0.
        assertTrue(eased.hasOlderPeriod)
        assertFalse(eased.hasNewerPeriod)
    }
}
