/*
 * Copies data from an older installed app into this one through that app's content provider, in
 * two independent one-shot passes: preference entries go into the "Application Preferences" file,
 * and session and attempt rows go into the local database. Both passes share one marker
 * preferences file, each with its own done flag. A pass sets its flag only when retrying is
 * pointless: the old app is missing, there is nothing to move, or the copy succeeded. LegacyTooOld
 * and Failed leave the flag unset, so a later call tries again. Rows are copied through copyTable
 * and bind inside one transaction.
 */
package online.milalia.core.migration

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteStatement
import online.milalia.core.provideTimeDatabase
import online.milalia.database.TimeDatabase

/**
 * Разовый перенос личных данных из старого приложения (контент-провайдер на чтение) в новый дом.
 *
 * Перенос ОБЯЗАН пройти или не пройти целиком:
 *  - поставили новое приложение, оно пустое → одной транзакцией заливаем попытки и сессии.
 *  - старого нет, изнутри старого нет доступа, перенос упал → БАЗА НОВОГО НЕ ТРОНУТА, приложение
 *     открывается пустым как раньше. Ничего не ломаем.
 *
 * Идемпотентно: помечаемся в prefs; если в новой базе уже есть попытки — не переносим ничего.
 */
object LegacyImporter {
    private const val PREFS = "legacy_import"
    private const val KEY_DONE = "done"
    private const val KEY_PREFS_DONE = "prefs_done"
    private const val TAG = "LegacyImporter"

    /**
     * Outcome of either pass; importPreferences reuses Imported, putting 0 in the first field and
     * its own count in the second.
     */
    sealed interface Result {
        data object Skipped : Result
        data object LegacyTooOld : Result
        data class Imported(val attempts: Int, val sessions: Int) : Result
        data class Failed(val reason: String) : Result
    }

    /**
     * Разовый перенос НАСТРОЕК из старых SharedPreferences в новый файл.
     * Безопасно: переносит только ключи, которых ещё нет в новом файле. Идемпотентно.
     */
    fun importPreferences(context: Context): Result {
        val marker = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (marker.getBoolean(KEY_PREFS_DONE, false)) return Result.Skipped
        // When the old package is absent the flag is set at once, so this check is not repeated on
        // later launches.
        if (!isLegacyInstalled(context)) {
            marker.edit().putBoolean(KEY_PREFS_DONE, true).apply()
            return Result.Skipped
        }

        // A null cursor means the provider does not serve this path; no flag is written, so the
        // next call asks again.
        val cursor = try {
            context.contentResolver.query(
                Uri.parse("content://ru.velterel.timemvp.quest.provider/v1/export/prefs"),
                null, null, null, null,
            ) ?: return Result.LegacyTooOld
        } catch (e: SecurityException) {
            return Result.Failed("нет доступа: разные подписи")
        } catch (e: Exception) {
            return Result.Failed(e.message ?: e.javaClass.simpleName)
        }

        val dest = context.getSharedPreferences("Application Preferences", Context.MODE_PRIVATE)
        var copied = 0
        cursor.use { c ->
            val keyI = c.getColumnIndexOrThrow("key")
            val typeI = c.getColumnIndexOrThrow("type")
            val valI = c.getColumnIndexOrThrow("value")
            val ed = dest.edit()
            while (c.moveToNext()) {
                val k = c.getString(keyI) ?: continue
                // Не затираем то, что уже завели в новом приложении.
                if (dest.contains(k)) continue
                val type = c.getString(typeI)
                val v = c.getString(valI) ?: continue
                // Each value arrives as text with a type tag. For example, tag int with value 42
                // becomes putInt(k, 42), and a string set is split on newlines, so "a\nb" becomes
                // {a, b}. An unknown tag skips the row, and an unparsable number writes nothing
                // for that key.
                when (type) {
                    "string" -> ed.putString(k, v)
                    "stringset" -> ed.putStringSet(k, v.split("\n").toSet())
                    "int" -> v.toIntOrNull()?.let { ed.putInt(k, it) }
                    "long" -> v.toLongOrNull()?.let { ed.putLong(k, it) }
                    "float" -> v.toFloatOrNull()?.let { ed.putFloat(k, it) }
                    "boolean" -> ed.putBoolean(k, v.toBoolean())
                    else -> continue
                }
                copied++
            }
            // commit() writes synchronously, so the copied preferences are stored before the done
            // flag is set below.
            ed.commit()
        }
        marker.edit().putBoolean(KEY_PREFS_DONE, true).commit()
        Log.i(TAG, "Перенесено настроек: $copied")
        return Result.Imported(0, copied)
    }

    fun run(context: Context): Result {
        val marker = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (marker.getBoolean(KEY_DONE, false)) return Result.Skipped

        if (!isLegacyInstalled(context)) {
            // Нет старого приложения — переносить нечего, но отметим, что проверили.
            marker.edit().putBoolean(KEY_DONE, true).apply()
            return Result.Skipped
        }

        // The database is opened only after the package check, so a missing old app never causes
        // it to be opened here.
        val db = context.provideTimeDatabase()

        // Если в новой базе уже есть попытки — не подмешиваем.
        val existing = db.query(SimpleSQLiteQuery("SELECT COUNT(*) FROM TryDatabaseModel")).use {
            // A query that returns no row counts as 0 existing attempts.
            if (it.moveToFirst()) it.getLong(0) else 0L
        }
        if (existing > 0) {
            Log.i(TAG, "В новой базе уже есть попытки — перенос пропущен")
            marker.edit().putBoolean(KEY_DONE, true).apply()
            return Result.Skipped
        }

        val resolver = context.contentResolver

        // Проверяем, что старое приложение вообще открывает провайдер.
        // Если нет (SecurityException / null) — переносить нечего, но база НЕ трогается.
        val metaAttempts = try {
            resolver.query(
                Uri.parse("content://ru.velterel.timemvp.quest.provider/v1/meta"),
                null, null, null, null,
            )?.use { c ->
                if (c.moveToFirst()) c.getLong(c.getColumnIndexOrThrow("attempts_total")) else 0L
            } ?: return Result.LegacyTooOld
        } catch (e: SecurityException) {
            Log.w(TAG, "Нет доступа к данным старого приложения", e)
            return Result.Failed("нет доступа: разные подписи")
        } catch (e: Exception) {
            Log.w(TAG, "Не удалось прочитать meta старого приложения", e)
            return Result.Failed(e.message ?: e.javaClass.simpleName)
        }

        if (metaAttempts == 0L) {
            Log.i(TAG, "В старом приложении нет попыток — переносить нечего")
            marker.edit().putBoolean(KEY_DONE, true).apply()
            return Result.Skipped
        }

        // Всё или ничего: весь перенос одной транзакцией.
        var imported = 0
        var migratedSessions = 0
        var failure: String? = null
        try {
            // runInTransaction rolls back when the block throws, so a failure while copying
            // attempts also undoes the sessions already inserted.
            db.runInTransaction {
                // Сначала сессии, потом попытки.
                migratedSessions = copyTable(
                    resolver,
                    "content://ru.velterel.timemvp.quest.provider/v1/export/sessions",
                    "SessionDatabaseModel",
                    db,
                )
                imported = copyTable(
                    resolver,
                    "content://ru.velterel.timemvp.quest.provider/v1/export/attempts",
                    "TryDatabaseModel",
                    db,
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Перенос не удался, база не тронута", e)
            failure = e.message ?: e.javaClass.simpleName
        }

        // The marker stays unset here, so the next call repeats the whole import against the
        // rolled-back database.
        if (failure != null) return Result.Failed(failure)

        marker.edit().putBoolean(KEY_DONE, true).apply()
        Log.i(TAG, "Перенесено: попыток $imported, сессий $migratedSessions")
        return Result.Imported(imported, migratedSessions)
    }

    /**
     * Копирует все строки таблицы из провайдера напрямую в таблицу новой базы,
     * пропуская `_id`. Возвращает число скопированных строк.
     */
    private fun copyTable(
        resolver: ContentResolver,
        uri: String,
        table: String,
        db: TimeDatabase,
    ): Int {
        val cursor = resolver.query(Uri.parse(uri), null, null, null, null)
            ?: throw IllegalStateException("Старое приложение не отдало $table")
        return cursor.use { c ->
            val cols = c.columnNames.filter { it != "_id" }
            if (cols.isEmpty()) throw IllegalStateException("Пустой набор колонок для $table")

            val placeholders = cols.joinToString(",") { "?" }
            // For exported columns a and b this builds INSERT INTO SessionDatabaseModel (a,b)
            // VALUES (?,?).
            val sql = "INSERT INTO $table (${cols.joinToString(",")}) VALUES ($placeholders)"
            // One compiled statement serves every row; clearBindings drops the previous row's
            // values before the new ones are bound.
            val stmt: SupportSQLiteStatement = db.openHelper.writableDatabase.compileStatement(sql)

            stmt.use {
                var count = 0
                while (c.moveToNext()) {
                    stmt.clearBindings()
                    cols.forEachIndexed { i, name ->
                        bind(stmt, i + 1, c, c.getColumnIndexOrThrow(name))
                    }
                    stmt.executeInsert()
                    count++
                }
                count
            }
        }
    }

    /**
     * Copies one cell and keeps its SQLite storage class: null, integer, real and blob each use
     * their matching bind call, and any other type is bound as a string.
     */
    private fun bind(stmt: SupportSQLiteStatement, position: Int, c: android.database.Cursor, col: Int) {
        when (c.getType(col)) {
            android.database.Cursor.FIELD_TYPE_NULL -> stmt.bindNull(position)
            android.database.Cursor.FIELD_TYPE_INTEGER -> stmt.bindLong(position, c.getLong(col))
            android.database.Cursor.FIELD_TYPE_FLOAT -> stmt.bindDouble(position, c.getDouble(col))
            android.database.Cursor.FIELD_TYPE_BLOB -> stmt.bindBlob(position, c.getBlob(col))
            else -> stmt.bindString(position, c.getString(col) ?: "")
        }
    }

    /**
     * Any throwable from getPackageInfo counts as not installed, not only the not-found case. The
     * warning is suppressed because this int-flags overload is deprecated.
     */
    @Suppress("DEPRECATION")
    private fun isLegacyInstalled(context: Context): Boolean =
        try {
            context.packageManager.getPackageInfo("ru.velterel.timemvp.quest", 0)
            true
        } catch (e: Throwable) {
            false
        }
}
