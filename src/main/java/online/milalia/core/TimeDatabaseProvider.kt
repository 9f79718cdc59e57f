/*
 * Builds the process's single Room TimeDatabase, keyed by the application context, and registers
 * the schema migrations that carry stored data from version 1 to 7. provideTimeDatabase locks on
 * the TimeDatabase class and returns the cached instance when it was built for the same
 * application context. Otherwise it builds a new instance and replaces the cache. Each migration
 * only adds columns, so existing rows keep their data, and the last one also fills its new column
 * from stored values.
 */
package online.milalia.core

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import online.milalia.database.TimeDatabase

/**
 * SQLite only accepts a NOT NULL column in ALTER TABLE ADD COLUMN when it has a default, so
 * existing attempts all read 'RIGHT'.
 */
private val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE TryDatabaseModel ADD COLUMN hand TEXT NOT NULL DEFAULT 'RIGHT'")
    }
}

private val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The column is nullable with no default, so older attempts read null; the stats code sums
        // them as scm ?: 0.0.
        db.execSQL("ALTER TABLE TryDatabaseModel ADD COLUMN scm REAL")
    }
}

private val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE SessionDatabaseModel ADD COLUMN isQuestComplete INTEGER NOT NULL DEFAULT 0")
    }
}

private val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite adds one column per ALTER TABLE, hence two statements; old sessions read level 0
        // and task 0.
        db.execSQL("ALTER TABLE SessionDatabaseModel ADD COLUMN questLevelId INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE SessionDatabaseModel ADD COLUMN questTaskId INTEGER NOT NULL DEFAULT 0")
    }
}

private val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE TryDatabaseModel ADD COLUMN toleranceMs INTEGER NOT NULL DEFAULT 0")
    }
}

private val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Added before the UPDATE below, which needs the column. Example: startTime 1000 and
        // endTime 61000 give 60000, and an endTime not after startTime gives 0.
        db.execSQL("ALTER TABLE SessionDatabaseModel ADD COLUMN activeTimeMs INTEGER NOT NULL DEFAULT 0")
        // Backfill active time from the stored session bounds
        db.execSQL("UPDATE SessionDatabaseModel SET activeTimeMs = CASE WHEN endTime > startTime THEN endTime - startTime ELSE 0 END")
    }
}

/** The database and the application context it was built for. */
private var timeDatabase: Pair<Context, TimeDatabase>? = null

/**
 * The one database of the process (one per Application object), shared by Koin,
 * PlayDataProvider and LegacyImporter; a provider may ask for it before Application.onCreate has
 * started Koin.
 */
fun Context.provideTimeDatabase(): TimeDatabase = synchronized(TimeDatabase::class) {
    // The cache is keyed by the application context, so callers passing an activity still share
    // one instance.
    val app = applicationContext
    // The cache is compared by identity, so a different Application object, such as Robolectric's
    // new one per test, gets a freshly built database in place of the cached one.
    timeDatabase?.takeIf { it.first === app }?.second
        ?: Room.databaseBuilder(app, TimeDatabase::class.java, "time_database.db")
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7)
            .build()
            .also { timeDatabase = app to it }
}
