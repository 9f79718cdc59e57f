/*
 * Tests the Room database returned by provideTimeDatabase. It covers opening a fresh database,
 * migrating a hand-built version-1 file, writing through the use cases with reads back through the
 * DAOs and PlayDataProvider, and the statistics queries. Every test uses the same default database
 * file, and closeDatabase closes it after each one. io wraps the suspend DAO calls so they run on
 * Dispatchers.IO while the test thread waits.
 */
package online.milalia.database

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import online.milalia.core.data.LocalStorageService
import online.milalia.core.export.PlayDataContract
import online.milalia.core.export.PlayDataProvider
import online.milalia.core.provideTimeDatabase
import online.milalia.use_case.AddAttemptUseCase
import online.milalia.use_case.AddSessionUseCase
import online.milalia.use_case.CalculateScmUseCase
import online.milalia.use_case.GetCurrentSessionIdUseCase
import online.milalia.use_case.MarkSessionQuestCompleteUseCase
import online.milalia.use_case.SaveScmAfterAttemptUseCase
import online.milalia.use_case.UpdateSessionUseCase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Room refuses queries on the main thread (the test thread here), so everything runs on IO,
// as it does in the app.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TimeDatabaseTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @After
    fun closeDatabase() = context.provideTimeDatabase().close()

    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    @Test
    fun freshDatabaseOpensAtVersion7() = io {
        val db = context.provideTimeDatabase()
        // The schema version is read from the underlying SQLite file through openHelper.
        assertEquals(7, db.openHelper.readableDatabase.version)
        assertTrue(db.tryDao().getAllAttempts().isEmpty())
        assertNull(db.sessionDao().getCurrentSession())
    }

    @Test
    fun version1FileMigratesTo7AndKeepsItsRows() {
        // The file is written where provideTimeDatabase looks. Opening it then runs the migrations
        // from version 1 instead of creating a new database.
        val file = context.getDatabasePath("time_database.db").apply { parentFile!!.mkdirs() }
        // Plain SQLite builds the old schema. use closes the file before Room opens it.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL("CREATE TABLE TryDatabaseModel (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, sessionId INTEGER NOT NULL, startTime INTEGER NOT NULL, endTime INTEGER NOT NULL, deflection INTEGER, accuracy INTEGER NOT NULL)")
            v1.execSQL("CREATE TABLE SessionDatabaseModel (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, startTime INTEGER NOT NULL, endTime INTEGER NOT NULL)")
            v1.execSQL("INSERT INTO SessionDatabaseModel VALUES (1, 1000, 61000)")
            v1.execSQL("INSERT INTO TryDatabaseModel VALUES (1, 1, 2000, 5100, 100, 2)")
            // Version 1 is what makes Room run every migration step up to 7.
            v1.version = 1
        }
        // Only the Room part runs on IO; the raw SQLite setup stays on the test thread.
        io {
            val db = context.provideTimeDatabase()
            assertEquals(7, db.openHelper.readableDatabase.version)
            // Columns added by the migration come back with their defaults: hand "RIGHT", scm null
            // and tolerance 0.
            assertEquals(
                TryDatabaseModel(1, 1, 2000, 5100, 100, 2, "RIGHT", null, 0),
                db.tryDao().getAllAttempts().single(),
            )
            // activeTimeMs is backfilled from the session's bounds by the 6→7 step.
            assertEquals(SessionDatabaseModel(1, 1000, 61000, false, 0, 0, 60000), db.sessionDao().getCurrentSession())
        }
    }

    @Test
    fun sessionAndAttemptsFromUseCasesComeBackThroughDaosAndProvider() {
        val db = context.provideTimeDatabase()
        val storage = LocalStorageService(context)
        io {
            // The first session starts at 1 000 ms. The second, with quest 2/3, is the one
            // reported as current.
            AddSessionUseCase(db)(startTime = 1_000)
            // Sessions are inserted with id 0: each one gets its own id.
            AddSessionUseCase(db)(startTime = 10_000, questLevelId = 2, questTaskId = 3)
            val session = GetCurrentSessionIdUseCase(db)()!!
            val addAttempt = AddAttemptUseCase(db, storage)
            // The attempts start at 11 000, 16 000 and 21 000 and last 2900, 3000 and 3150 ms.
            // Each duration minus 3000 gives the −100, 0 and 150 read back below.
            listOf(2900L, 3000L, 3150L).forEachIndexed { i, duration ->
                val start = 11_000L + i * 5_000
                addAttempt(session.id, start, start + duration, duration - 3000)
            }
            // The SCM is computed once, after all three attempts exist.
            SaveScmAfterAttemptUseCase(db, storage, CalculateScmUseCase())()
            // copy keeps the quest ids 2 and 3 while setting the end and the active time.
            UpdateSessionUseCase(db)(session.copy(endTime = 30_000, activeTimeMs = 15_000))
            MarkSessionQuestCompleteUseCase(db)(session.id)

            val sessions = db.sessionDao().getAllSessions()
            // getAllSessions returns the newest first.
            assertEquals(listOf(2, 1), sessions.map { it.id })
            assertEquals(SessionDatabaseModel(2, 10_000, 30_000, true, 2, 3, 15_000), sessions[0])
            val attempts = db.tryDao().getAttemptsBySessionId(2)
            assertEquals(listOf(-100L, 0L, 150L), attempts.map { it.deflection })
            // Only the middle one of the last three has neighbours on both sides.
            assertEquals(listOf(false, true, false), attempts.map { it.scm != null })
        }

        // Registers the app's export provider so the content resolver can reach it.
        Robolectric.setupContentProvider(PlayDataProvider::class.java, PlayDataContract.AUTHORITY)
        // Reads every column of every row as a string, one map per row. The query runs on IO.
        fun rows(path: String): List<Map<String, String?>> = io {
            context.contentResolver.query(Uri.parse("content://${PlayDataContract.AUTHORITY}/$path"), null, null, null, null)!!.use { c ->
                generateSequence { if (c.moveToNext()) c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)) } else null }.toList()
            }
        }
        val meta = rows(PlayDataContract.PATH_META).single()
        // The provider reports 3 attempts, 2 sessions, and a first attempt at 11 000, the start of
        // the earliest attempt.
        assertEquals(listOf("7", "3", "2", "11000"), listOf("schema_version", "attempts_total", "sessions_total", "first_attempt_at").map { meta[it] })
        // The provider lists sessions in ascending _id, the reverse of getAllSessions.
        assertEquals(listOf("1", "2"), rows(PlayDataContract.PATH_SESSIONS).map { it["_id"] })
        assertEquals(listOf("-100", "0", "150"), rows(PlayDataContract.PATH_EXPORT_ATTEMPTS).map { it["deflection"] })
        // The aim time is written after the earlier queries and still shows in prefs and in meta,
        // so both are read from storage at query time.
        storage.putAimTime(2500)
        assertEquals("2500", rows(PlayDataContract.PATH_EXPORT_PREFS).single { it["key"] == "aimTimeKey" }["value"])
        assertEquals("2500", rows(PlayDataContract.PATH_META).single()["aim_ms"])
    }

    @Test
    fun statisticQueriesThatCallersUseRunOnSchema7() = io {
        val db = context.provideTimeDatabase()
        val stats = db.statisticDao()
        // On an empty database, best accuracy is null and the serenity balance is 0.0.
        assertNull(stats.getBestAccuracyMsBySession(1))
        assertEquals(0.0, stats.getTotalSerenityBalance(), 0.0)

        // Passing id 0 makes the database assign ids, so these sessions become 1 and 2.
        db.sessionDao().insert(SessionDatabaseModel(0, startTime = 0, endTime = 1))
        db.sessionDao().insert(SessionDatabaseModel(0, startTime = 100_000, endTime = 1))
        // The first attempt lasts 4200 ms with a deflection of 1200. The two in session 2 deflect
        // −50 and 20. Their scm values are 2.0, 1.5 and none.
        db.tryDao().insert(TryDatabaseModel(0, 1, 1_000, 5_200, 1200, 3, scm = 2.0))
        db.tryDao().insert(TryDatabaseModel(0, 2, 100_000, 102_950, -50, 3, scm = 1.5))
        db.tryDao().insert(TryDatabaseModel(0, 2, 110_000, 113_020, 20, 3))

        // 20 is chosen over −50 because its size is smaller.
        assertEquals(20L, stats.getBestAccuracyMsBySession(2))
        // Session 1's only attempt misses by 1200 ms: no winning attempt elsewhere.
        assertNull(stats.getBestAccuracyMsExcluding(2))
        // 3.5 equals the two stored scm values, 2.0 + 1.5.
        assertEquals(3.5, stats.getTotalARN(3000), 0.0)
        assertEquals((1200 + 50 + 20) / 50.0, stats.getTotalSerenityBalance(), 1e-9)
        // Only the two attempts at 100 000 and 110 000 count here: 50 + 20 = 70.
        assertEquals(70 / 50.0, stats.getDaySerenityBalance(50_000), 1e-9)
        // Every timestamp falls within the first two minutes after the epoch, so all of them land
        // on one day.
        assertEquals(1L, stats.getTotalDaysCount())
        val excel = stats.exportToExcel(3000)
        // Export rows are ordered by signed error, −50, 20 and then 1200, each with the number of
        // its session.
        assertEquals(listOf(2L, 2L, 1L), excel.map { it.sessionNumber })
        assertEquals(listOf(-50L, 20L, 1200L), excel.map { it.errorTime })
        assertNotNull(excel.first().date)
    }
}
