/*
 * Serves game data read-only through content URIs. query matches the URI against MATCHER, then
 * either runs a fixed SQL statement on the game database or builds a MatrixCursor holding meta
 * figures or SharedPreferences entries. The projection, selection, selection arguments and sort
 * order passed to query are not used, so each URI always yields the same columns and order. The
 * database is obtained through provideTimeDatabase each time db is read, and each returned cursor
 * is registered for change notifications on the requested URI. insert, update and delete throw
 * UnsupportedOperationException.
 */
package online.milalia.core.export

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import androidx.sqlite.db.SimpleSQLiteQuery

import online.milalia.core.data.LocalStorageService
import online.milalia.core.data.aimTime
import online.milalia.core.export.PlayDataContract.Meta
import online.milalia.core.export.PlayDataContract.Prefs
import online.milalia.core.provideTimeDatabase
import online.milalia.database.TimeDatabase

/**
 * Read-only ContentProvider: таблицы попыток и сессий, мета-сведения и настройки игры.
 */
class PlayDataProvider : ContentProvider() {

    /** БД игры из Koin-модуля. */
    private val db: TimeDatabase
        get() = requireNotNull(context) { "ContentProvider без контекста" }.provideTimeDatabase()

    /**
     * Returns true without opening anything; the database is first reached when a query reads db.
     */
    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? = when (MATCHER.match(uri)) {
        CODE_META -> metaCursor(uri)
        // The extra _id column aliases id, which is the name Android cursor adapters expect. Rows
        // come in ascending id order.
        CODE_SESSIONS -> rawQuery("SELECT *, id AS _id FROM SessionDatabaseModel ORDER BY id ASC", uri)
        CODE_ATTEMPTS -> rawQuery("SELECT *, id AS _id FROM TryDatabaseModel ORDER BY id ASC", uri)
        CODE_PREFS -> prefsCursor(uri)
        else -> throw IllegalArgumentException("Неизвестный адрес: $uri")
    }

    /** Выполняет SQL в БД игры и подписывает курсор на уведомления по [uri]. */
    private fun rawQuery(sql: String, uri: Uri): Cursor {
        // The cursor is returned open, so the caller owns it and must close it.
        val cursor = db.query(SimpleSQLiteQuery(sql))
        cursor.setNotificationUri(requireNotNull(context).contentResolver, uri)
        return cursor
    }

    private fun prefsCursor(uri: Uri): Cursor {
        val prefs = requireNotNull(context)
            .getSharedPreferences(PlayDataContract.PREFS_FILE, Context.MODE_PRIVATE)
        // prefs.all.size only sets the initial row capacity of the cursor.
        val cursor = MatrixCursor(arrayOf(Prefs.KEY, Prefs.TYPE, Prefs.VALUE), prefs.all.size)
        // Values of any other type are skipped. return@forEach leaves only the current lambda
        // call, not prefsCursor.
        prefs.all.forEach { (key, v) ->
            val type = when (v) {
                is String -> "string"
                is Int -> "int"; is Long -> "long"; is Float -> "float"; is Boolean -> "boolean"
                is Set<*> -> "stringset"
                else -> return@forEach
            }
            // A string set becomes one newline-joined text, so {"a","b"} gives "a\nb" in the set's
            // iteration order. Other values go through toString, so true gives "true".
            val text = if (v is Set<*>) v.joinToString("\n") else v.toString()
            cursor.addRow(arrayOf(key, type, text))
        }
        cursor.setNotificationUri(requireNotNull(context).contentResolver, uri)
        return cursor
    }

    private fun metaCursor(uri: Uri): Cursor {
        // db is read once here so that the three counts and the schema version all come from the
        // same instance.
        val database = db
        val count = scalarLong(database, "SELECT COUNT(*) FROM TryDatabaseModel")
        val sessions = scalarLong(database, "SELECT COUNT(*) FROM SessionDatabaseModel")
        // COALESCE turns the NULL that MIN returns for an empty table into 0, so no attempts gives
        // first_attempt_at = 0.
        val firstAt = scalarLong(database, "SELECT COALESCE(MIN(startTime), 0) FROM TryDatabaseModel")
        val cursor = MatrixCursor(
            arrayOf(
                Meta.CONTRACT_VERSION, Meta.APP_VERSION_NAME, Meta.SCHEMA_VERSION,
                Meta.AIM_MS, Meta.ATTEMPTS_TOTAL, Meta.SESSIONS_TOTAL, Meta.FIRST_ATTEMPT_AT
            ),
            1
        )
        // The values follow the column order above: contract version, a fixed version string, the
        // open database's schema version, the stored aim time, then the attempt count, session
        // count and first start time.
        cursor.addRow(
            arrayOf<Any>(
                PlayDataContract.VERSION, "14.93",
                database.openHelper.readableDatabase.version, LocalStorageService(requireNotNull(context)).aimTime,
                count, sessions, firstAt
            )
        )
        cursor.setNotificationUri(requireNotNull(context).contentResolver, uri)
        return cursor
    }

    /**
     * Reads the first column of the first row as a long and closes the cursor through use; an
     * empty result gives 0L.
     */
    private fun scalarLong(db: TimeDatabase, sql: String): Long = db.query(SimpleSQLiteQuery(sql)).use {
        if (it.moveToFirst()) it.getLong(0) else 0L
    }

    /**
     * The dir types mark multi-row results, while item marks the single meta row.
     */
    override fun getType(uri: Uri): String? = when (MATCHER.match(uri)) {
        CODE_ATTEMPTS -> "vnd.android.cursor.dir/vnd.${PlayDataContract.AUTHORITY}.attempt"
        CODE_SESSIONS -> "vnd.android.cursor.dir/vnd.${PlayDataContract.AUTHORITY}.session"
        CODE_META -> "vnd.android.cursor.item/vnd.${PlayDataContract.AUTHORITY}.meta"
        CODE_PREFS -> "vnd.android.cursor.dir/vnd.${PlayDataContract.AUTHORITY}.pref"
        else -> throw IllegalArgumentException("Неизвестный адрес: $uri")
    }

    // Провайдер только на чтение: любая запись отклоняется.
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("Провайдер только на чтение")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("Провайдер только на чтение")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("Провайдер только на чтение")

    /**
     * The codes tell apart the four result kinds, and more than one path can map to the same code.
     */
    private companion object {
        const val CODE_ATTEMPTS = 1
        const val CODE_SESSIONS = 2
        const val CODE_META = 3
        const val CODE_PREFS = 4

        // Пути export/* и короткие пути attempts/sessions отдают одни и те же данные.
        val MATCHER = UriMatcher(UriMatcher.NO_MATCH).apply {
            // Paths match exactly, with no wildcards, so a URI with an extra segment such as
            // v1/attempts/5 gets NO_MATCH and query throws IllegalArgumentException.
            addURI(PlayDataContract.AUTHORITY, PlayDataContract.PATH_EXPORT_ATTEMPTS, CODE_ATTEMPTS)
            addURI(PlayDataContract.AUTHORITY, PlayDataContract.PATH_EXPORT_SESSIONS, CODE_SESSIONS)
            addURI(PlayDataContract.AUTHORITY, PlayDataContract.PATH_ATTEMPTS, CODE_ATTEMPTS)
            addURI(PlayDataContract.AUTHORITY, PlayDataContract.PATH_SESSIONS, CODE_SESSIONS)
            addURI(PlayDataContract.AUTHORITY, PlayDataContract.PATH_EXPORT_PREFS, CODE_PREFS)
            addURI(PlayDataContract.AUTHORITY, PlayDataContract.PATH_META, CODE_META)
        }
    }
}
