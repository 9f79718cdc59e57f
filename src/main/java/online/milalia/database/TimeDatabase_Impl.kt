/*
 * Backs the Room database with two tables, TryDatabaseModel and SessionDatabaseModel, and hands
 * out three DAOs that are built lazily around this instance. The open delegate creates the tables
 * and writes the identity hash into room_master_table. It starts the invalidation tracker on each
 * open. It checks the live schema against the expected column lists and fails on the first table
 * that differs. Clearing, invalidation tracking and the schema checks all name the same two
 * tables, so any new entity has to be added in each of those places.
 */
package online.milalia.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

public class TimeDatabase_Impl : TimeDatabase() {
  /**
   * Built on the first tryDao() call and reused after that; the default Kotlin lazy is
   * synchronized, so threads that race on the first call still share one instance.
   */
  private val _tryDao: Lazy<TryDao> = lazy {
    TryDao_Impl(this)
  }

  private val _sessionDao: Lazy<SessionDao> = lazy {
    SessionDao_Impl(this)
  }

  /**
   * Uses the same lazy pattern as the other two DAOs, although no table of its own is created or
   * validated below.
   */
  private val _statisticDao: Lazy<StatisticDao> = lazy {
    StatisticDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // The arguments are the schema version followed by the identity and legacy identity hashes;
    // the first hash must equal the value that createAllTables inserts into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7,
        "951ba90e607ea570936b25e7efa72575", "ed84920862664468729a1e28f5e4af16") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // deflection and scm are the only nullable columns, which matches the Long? and Double?
        // fields; IF NOT EXISTS makes a repeated call leave existing data alone.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `TryDatabaseModel` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` INTEGER NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `deflection` INTEGER, `accuracy` INTEGER NOT NULL, `hand` TEXT NOT NULL, `scm` REAL, `toleranceMs` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `SessionDatabaseModel` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `isQuestComplete` INTEGER NOT NULL, `questLevelId` INTEGER NOT NULL, `questTaskId` INTEGER NOT NULL, `activeTimeMs` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id 42 keeps a single master row, so a rerun overwrites
        // the stored hash rather than adding a second one.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '951ba90e607ea570936b25e7efa72575')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the entity tables are dropped; room_master_table stays.
        connection.execSQL("DROP TABLE IF EXISTS `TryDatabaseModel`")
        connection.execSQL("DROP TABLE IF EXISTS `SessionDatabaseModel`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on every open connection, so observers of the two tables are told
        // about writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before each migration step.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table, builds the expected TableInfo, reads the actual one from the connection
      // and compares them; TryDatabaseModel is checked first, so a mismatch there hides any
      // problem in SessionDatabaseModel.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsTryDatabaseModel: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, type, notNull, primary key position, default value and
        // origin; id is the only column at position 1, and every other column uses 0.
        _columnsTryDatabaseModel.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTryDatabaseModel.put("sessionId", TableInfo.Column("sessionId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTryDatabaseModel.put("startTime", TableInfo.Column("startTime", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTryDatabaseModel.put("endTime", TableInfo.Column("endTime", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false here to match the nullable deflection column; changing one without the
        // other makes validation fail on existing databases.
        _columnsTryDatabaseModel.put("deflection", TableInfo.Column("deflection", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTryDatabaseModel.put("accuracy", TableInfo.Column("accuracy", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTryDatabaseModel.put("hand", TableInfo.Column("hand", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTryDatabaseModel.put("scm", TableInfo.Column("scm", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTryDatabaseModel.put("toleranceMs", TableInfo.Column("toleranceMs", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected foreign key and index sets are empty, since neither table declares any.
        val _foreignKeysTryDatabaseModel: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTryDatabaseModel: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTryDatabaseModel: TableInfo = TableInfo("TryDatabaseModel",
            _columnsTryDatabaseModel, _foreignKeysTryDatabaseModel, _indicesTryDatabaseModel)
        val _existingTryDatabaseModel: TableInfo = read(connection, "TryDatabaseModel")
        if (!_infoTryDatabaseModel.equals(_existingTryDatabaseModel)) {
          // The message lists the qualified entity name, then "Expected:" with the built info, a
          // blank line, then "Found:" with what was read.
          return ValidationResult(false, """
              |TryDatabaseModel(online.milalia.database.TryDatabaseModel).
              | Expected:
              |""".trimMargin() + _infoTryDatabaseModel + """
              |
              | Found:
              |""".trimMargin() + _existingTryDatabaseModel)
        }
        val _columnsSessionDatabaseModel: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSessionDatabaseModel.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionDatabaseModel.put("startTime", TableInfo.Column("startTime", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionDatabaseModel.put("endTime", TableInfo.Column("endTime", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionDatabaseModel.put("isQuestComplete", TableInfo.Column("isQuestComplete",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionDatabaseModel.put("questLevelId", TableInfo.Column("questLevelId", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionDatabaseModel.put("questTaskId", TableInfo.Column("questTaskId", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionDatabaseModel.put("activeTimeMs", TableInfo.Column("activeTimeMs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSessionDatabaseModel: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSessionDatabaseModel: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSessionDatabaseModel: TableInfo = TableInfo("SessionDatabaseModel",
            _columnsSessionDatabaseModel, _foreignKeysSessionDatabaseModel,
            _indicesSessionDatabaseModel)
        val _existingSessionDatabaseModel: TableInfo = read(connection, "SessionDatabaseModel")
        if (!_infoSessionDatabaseModel.equals(_existingSessionDatabaseModel)) {
          return ValidationResult(false, """
              |SessionDatabaseModel(online.milalia.database.SessionDatabaseModel).
              | Expected:
              |""".trimMargin() + _infoSessionDatabaseModel + """
              |
              | Found:
              |""".trimMargin() + _existingSessionDatabaseModel)
        }
        // Both tables matched, so no error message is needed.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  override fun createInvalidationTracker(): InvalidationTracker {
    // There are no FTS shadow tables and no views, so the tracker watches just the two table names
    // passed below.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "TryDatabaseModel",
        "SessionDatabaseModel")
  }

  public override fun clearAllTables() {
    // false tells performClear the schema has no foreign keys, which agrees with the empty foreign
    // key sets used in validation.
    super.performClear(false, "TryDatabaseModel", "SessionDatabaseModel")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each DAO interface is mapped to the converter classes that its implementation reports.
    _typeConvertersMap.put(TryDao::class, TryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SessionDao::class, SessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StatisticDao::class, StatisticDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migration specs are declared, so the set is empty.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    // The list comes back empty because no auto-migrations are defined.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the single lazily built DAO for this database.
   */
  public override fun tryDao(): TryDao = _tryDao.value

  public override fun sessionDao(): SessionDao = _sessionDao.value

  public override fun statisticDao(): StatisticDao = _statisticDao.value
}
