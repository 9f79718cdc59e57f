package online.milalia.core.migration

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import online.milalia.core.data.LocalStorageService
import online.milalia.core.export.PlayDataContract
import online.milalia.core.provideTimeDatabase
import online.milalia.database.TryDatabaseModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Stands in for the old app's provider: one session, two attempts and two preferences. */
class OldAppProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Dispatches on uri.path alone and ignores projection, selection, arguments and sort order.
     * The importer therefore gets every listed column, and any other path gets a null cursor.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = when (uri.path) {
        "/v1/meta" -> MatrixCursor(arrayOf("attempts_total")).apply { addRow(arrayOf(2L)) }
        "/v1/export/sessions" -> MatrixCursor(arrayOf("id", "startTime", "endTime", "isQuestComplete", "questLevelId", "questTaskId", "activeTimeMs", "_id"))
            .apply { addRow(arrayOf<Any?>(5, 1000L, 20000L, 1, 2, 3, 19000L, 5)) }
        "/v1/export/attempts" -> if (attemptsGone) null
            else MatrixCursor(arrayOf("id", "sessionId", "startTime", "endTime", "deflection", "accuracy", "hand", "scm", "toleranceMs", "_id")).apply {
                // Both attempts belong to session 5. The first has a null scm and the second has
                // 1.25, so the copy is checked to carry both an absent and a present value. Their
                // durations are 3010 and 2990 ms, with deflections of 10 and −10.
                addRow(arrayOf<Any?>(7, 5, 2000L, 5010L, 10L, 2, "LEFT", null, 0, 7))
                addRow(arrayOf<Any?>(8, 5, 9000L, 11990L, -10L, 2, "LEFT", 1.25, 0, 8))
            }
        "/v1/export/prefs" -> MatrixCursor(arrayOf("key", "type", "value")).apply {
            // Values travel as strings with a type column. "2500" typed int comes back from
            // getAimTime() as 2500, while "false" for sound is not applied because the new app
            // already holds that key.
            addRow(arrayOf("aimTimeKey", "int", "2500"))
            addRow(arrayOf("soundOnKey", "boolean", "false"))
        }
        else -> null
    }
    /**
     * Every write method is a no-op, because the import only reads from the old app.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0

    companion object { var attemptsGone = false }
}

// The app's own package is the legacy package, so the old app counts as installed; its
// provider's authority is taken over by the stand-in. The importer runs off the main thread.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LegacyImporterTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * One database handle is kept for the checks in each test.
     */
    private val db = context.provideTimeDatabase()

    @Before
    fun standIn() {
        OldAppProvider.attemptsGone = false
        Robolectric.setupContentProvider(OldAppProvider::class.java, PlayDataContract.Legacy.AUTHORITY)
    }

    @After
    fun closeDatabase() = context.provideTimeDatabase().close()

    /**
     * Blocks the test thread until the suspend block has run on Dispatchers.IO, and returns its
     * value.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    @Test
    fun importsEverythingIntoAnEmptyDatabase() = io {
        // Sound-on is set first, so that key already exists in the new app when preferences are
        // imported.
        LocalStorageService(context).putSoundOn(true)
        assertEquals(LegacyImporter.Result.Imported(0, 1), LegacyImporter.importPreferences(context))
        assertEquals(LegacyImporter.Result.Imported(2, 1), LegacyImporter.run(context))

        val attempts = db.tryDao().getAllAttempts()
        // The old ids 7 and 8 are kept rather than reassigned.
        assertEquals(listOf(7, 8), attempts.map { it.id })
        assertEquals(listOf(null, 1.25), attempts.map { it.scm })
        // The session keeps its old id 5 as well.
        assertEquals(5, db.sessionDao().getCurrentSession()!!.id)
        val storage = LocalStorageService(context)
        // Only keys that the new app lacks are copied.
        assertEquals(2500 to true, storage.getAimTime() to storage.getSoundOn())
        // A second run finds the database no longer empty and skips, as in the next test.
        assertEquals(LegacyImporter.Result.Skipped, LegacyImporter.run(context))
    }

    @Test
    fun leavesANonEmptyDatabaseAlone() = io {
        // Passing id 0 lets the database assign an id, which comes back as 1.
        db.tryDao().insert(TryDatabaseModel(0, 1, 100, 3100, 0, 2))
        // Any existing attempt is enough to make run skip, and no sessions are added either.
        assertEquals(LegacyImporter.Result.Skipped, LegacyImporter.run(context))
        assertEquals(listOf(1), db.tryDao().getAllAttempts().map { it.id })
        assertTrue(db.sessionDao().getAllSessions().isEmpty())
    }

    @Test
    fun aFailedCopyLeavesNothingBehindAndIsRetried() = io {
        OldAppProvider.attemptsGone = true
        // The null attempts cursor turns the whole run into Failed.
        assertTrue(LegacyImporter.run(context) is LegacyImporter.Result.Failed)
        // The sessions copied before the failure are rolled back with it.
        assertTrue(db.sessionDao().getAllSessions().isEmpty())

        OldAppProvider.attemptsGone = false
        // The failed run left no rows, so the database counts as empty again and the retry imports
        // everything.
        assertEquals(LegacyImporter.Result.Imported(2, 1), LegacyImporter.run(context))
    }
}
