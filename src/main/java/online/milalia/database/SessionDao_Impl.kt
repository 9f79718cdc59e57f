/*
 * Stores and reads SessionDatabaseModel rows for SessionDao on the RoomDatabase passed to the
 * constructor. Whole-row writes go through two entity adapters built once in init, one
 * insert-or-replace and one update keyed by id. The queries and the two partial updates prepare
 * their SQL on the connection that performSuspending hands out, bind arguments by 1-based index
 * and close the statement in finally. Every read maps the seven columns by name into a
 * SessionDatabaseModel and turns the 0/1 isQuestComplete integer back into a Boolean. Reads ask
 * for a read-only connection with no transaction, and writes ask for a writable one inside a
 * transaction.
 */
package online.milalia.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier")
public class SessionDao_Impl(
  __db: RoomDatabase,
) : SessionDao {
  /**
   * The database that every method borrows a connection from; it is assigned once in init from the
   * constructor parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Writes a whole session with INSERT OR REPLACE; the statement text and the binding live in the
   * anonymous adapter built in init.
   */
  private val __insertAdapterOfSessionDatabaseModel: EntityInsertAdapter<SessionDatabaseModel>

  /**
   * Writes a whole session over the row with the same id; only updateSession uses it.
   */
  private val __updateAdapterOfSessionDatabaseModel: EntityDeleteOrUpdateAdapter<SessionDatabaseModel>
  init {
    this.__db = __db
    this.__insertAdapterOfSessionDatabaseModel = object : EntityInsertAdapter<SessionDatabaseModel>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next rowid for a new
      // session; an existing id is replaced (OR REPLACE).
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `SessionDatabaseModel` (`id`,`startTime`,`endTime`,`isQuestComplete`,`questLevelId`,`questTaskId`,`activeTimeMs`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      // Bind indexes follow the column list in createQuery, 1 for id through 7 for activeTimeMs;
      // reordering one side without the other would write values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: SessionDatabaseModel) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.startTime)
        statement.bindLong(3, entity.endTime)
        // Booleans go into the INTEGER column as 1 or 0, the same encoding that the reads undo
        // with != 0.
        val _tmp: Int = if (entity.isQuestComplete) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindLong(5, entity.questLevelId.toLong())
        statement.bindLong(6, entity.questTaskId.toLong())
        // activeTimeMs is already a Long and binds as it is, while the Int fields are widened with
        // toLong().
        statement.bindLong(7, entity.activeTimeMs)
      }
    }
    // Rewrites every column of the row whose id matches. An entity whose id has no row changes
    // nothing and raises no error, and OR ABORT makes a constraint failure abort the statement
    // with an exception.
    this.__updateAdapterOfSessionDatabaseModel = object : EntityDeleteOrUpdateAdapter<SessionDatabaseModel>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `SessionDatabaseModel` SET `id` = ?,`startTime` = ?,`endTime` = ?,`isQuestComplete` = ?,`questLevelId` = ?,`questTaskId` = ?,`activeTimeMs` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SessionDatabaseModel) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.startTime)
        statement.bindLong(3, entity.endTime)
        val _tmp: Int = if (entity.isQuestComplete) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindLong(5, entity.questLevelId.toLong())
        statement.bindLong(6, entity.questTaskId.toLong())
        statement.bindLong(7, entity.activeTimeMs)
        // This is the WHERE key. It is the same entity.id bound at index 1, so the id column is
        // set to the value it already has.
        statement.bindLong(8, entity.id.toLong())
      }
    }
  }

  /**
   * Runs the insert adapter in a write transaction. With id 0 the row gets a fresh rowid, and with
   * an id already stored the old row is replaced. The new id is not returned.
   */
  public override suspend fun insert(value: SessionDatabaseModel): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSessionDatabaseModel.insert(_connection, value)
  }

  /**
   * Runs the update adapter in a write transaction; the count of changed rows that handle reports
   * is dropped.
   */
  public override suspend fun updateSession(value: SessionDatabaseModel): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfSessionDatabaseModel.handle(_connection, value)
  }

  /**
   * Returns all sessions, newest startTime first; an empty table gives an empty list.
   */
  public override suspend fun getAllSessions(): List<SessionDatabaseModel> {
    val _sql: String = "SELECT * FROM SessionDatabaseModel ORDER BY startTime DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the first step, and reused for every
        // row; a missing column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfIsQuestComplete: Int = getColumnIndexOrThrow(_stmt, "isQuestComplete")
        val _columnIndexOfQuestLevelId: Int = getColumnIndexOrThrow(_stmt, "questLevelId")
        val _columnIndexOfQuestTaskId: Int = getColumnIndexOrThrow(_stmt, "questTaskId")
        val _columnIndexOfActiveTimeMs: Int = getColumnIndexOrThrow(_stmt, "activeTimeMs")
        val _result: MutableList<SessionDatabaseModel> = mutableListOf()
        // step() moves to the next row and returns false once the rows run out, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: SessionDatabaseModel
          val _tmpId: Int
          // id is read as a 64-bit value and narrowed with toInt(), which keeps the low 32 bits.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long
          _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          val _tmpIsQuestComplete: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsQuestComplete).toInt()
          // Any nonzero value reads as true, not just 1.
          _tmpIsQuestComplete = _tmp != 0
          val _tmpQuestLevelId: Int
          _tmpQuestLevelId = _stmt.getLong(_columnIndexOfQuestLevelId).toInt()
          val _tmpQuestTaskId: Int
          _tmpQuestTaskId = _stmt.getLong(_columnIndexOfQuestTaskId).toInt()
          val _tmpActiveTimeMs: Long
          _tmpActiveTimeMs = _stmt.getLong(_columnIndexOfActiveTimeMs)
          // The arguments are positional, so their order must match the SessionDatabaseModel
          // constructor.
          _item = SessionDatabaseModel(_tmpId,_tmpStartTime,_tmpEndTime,_tmpIsQuestComplete,_tmpQuestLevelId,_tmpQuestTaskId,_tmpActiveTimeMs)
          _result.add(_item)
        }
        _result
      } finally {
        // This runs on success and on exception alike, so the prepared statement is always
        // released.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the sessions whose questLevelId equals levelId, in whatever order SQLite yields them,
   * since the SQL has no ORDER BY.
   */
  public override suspend fun getSessionsByLevel(levelId: Int): List<SessionDatabaseModel> {
    val _sql: String = "SELECT * FROM SessionDatabaseModel WHERE questLevelId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // SQLite numbers placeholders from 1, so the only ? takes index 1.
        _stmt.bindLong(_argIndex, levelId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfIsQuestComplete: Int = getColumnIndexOrThrow(_stmt, "isQuestComplete")
        val _columnIndexOfQuestLevelId: Int = getColumnIndexOrThrow(_stmt, "questLevelId")
        val _columnIndexOfQuestTaskId: Int = getColumnIndexOrThrow(_stmt, "questTaskId")
        val _columnIndexOfActiveTimeMs: Int = getColumnIndexOrThrow(_stmt, "activeTimeMs")
        val _result: MutableList<SessionDatabaseModel> = mutableListOf()
        while (_stmt.step()) {
          val _item: SessionDatabaseModel
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long
          _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          val _tmpIsQuestComplete: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsQuestComplete).toInt()
          _tmpIsQuestComplete = _tmp != 0
          val _tmpQuestLevelId: Int
          _tmpQuestLevelId = _stmt.getLong(_columnIndexOfQuestLevelId).toInt()
          val _tmpQuestTaskId: Int
          _tmpQuestTaskId = _stmt.getLong(_columnIndexOfQuestTaskId).toInt()
          val _tmpActiveTimeMs: Long
          _tmpActiveTimeMs = _stmt.getLong(_columnIndexOfActiveTimeMs)
          _item = SessionDatabaseModel(_tmpId,_tmpStartTime,_tmpEndTime,_tmpIsQuestComplete,_tmpQuestLevelId,_tmpQuestTaskId,_tmpActiveTimeMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the sessions that match both the level and the task; a session that matches only one
   * of them is left out. There is no ORDER BY, so the order is unspecified.
   */
  public override suspend fun getSessionsByQuest(levelId: Int, taskId: Int): List<SessionDatabaseModel> {
    val _sql: String = "SELECT * FROM SessionDatabaseModel WHERE questLevelId = ? AND questTaskId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, levelId.toLong())
        _argIndex = 2
        // Binding follows the order of the ? marks: levelId first, taskId second.
        _stmt.bindLong(_argIndex, taskId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfIsQuestComplete: Int = getColumnIndexOrThrow(_stmt, "isQuestComplete")
        val _columnIndexOfQuestLevelId: Int = getColumnIndexOrThrow(_stmt, "questLevelId")
        val _columnIndexOfQuestTaskId: Int = getColumnIndexOrThrow(_stmt, "questTaskId")
        val _columnIndexOfActiveTimeMs: Int = getColumnIndexOrThrow(_stmt, "activeTimeMs")
        val _result: MutableList<SessionDatabaseModel> = mutableListOf()
        while (_stmt.step()) {
          val _item: SessionDatabaseModel
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long
          _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          val _tmpIsQuestComplete: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsQuestComplete).toInt()
          _tmpIsQuestComplete = _tmp != 0
          val _tmpQuestLevelId: Int
          _tmpQuestLevelId = _stmt.getLong(_columnIndexOfQuestLevelId).toInt()
          val _tmpQuestTaskId: Int
          _tmpQuestTaskId = _stmt.getLong(_columnIndexOfQuestTaskId).toInt()
          val _tmpActiveTimeMs: Long
          _tmpActiveTimeMs = _stmt.getLong(_columnIndexOfActiveTimeMs)
          _item = SessionDatabaseModel(_tmpId,_tmpStartTime,_tmpEndTime,_tmpIsQuestComplete,_tmpQuestLevelId,_tmpQuestTaskId,_tmpActiveTimeMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the session with the latest startTime, read with LIMIT 1; when two sessions share that
   * startTime, the query does not fix which one comes back.
   */
  public override suspend fun getCurrentSession(): SessionDatabaseModel? {
    val _sql: String = "SELECT * FROM SessionDatabaseModel ORDER BY startTime DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfIsQuestComplete: Int = getColumnIndexOrThrow(_stmt, "isQuestComplete")
        val _columnIndexOfQuestLevelId: Int = getColumnIndexOrThrow(_stmt, "questLevelId")
        val _columnIndexOfQuestTaskId: Int = getColumnIndexOrThrow(_stmt, "questTaskId")
        val _columnIndexOfActiveTimeMs: Int = getColumnIndexOrThrow(_stmt, "activeTimeMs")
        val _result: SessionDatabaseModel?
        // An empty table gives no row, and so null.
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long
          _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          val _tmpIsQuestComplete: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsQuestComplete).toInt()
          _tmpIsQuestComplete = _tmp != 0
          val _tmpQuestLevelId: Int
          _tmpQuestLevelId = _stmt.getLong(_columnIndexOfQuestLevelId).toInt()
          val _tmpQuestTaskId: Int
          _tmpQuestTaskId = _stmt.getLong(_columnIndexOfQuestTaskId).toInt()
          val _tmpActiveTimeMs: Long
          _tmpActiveTimeMs = _stmt.getLong(_columnIndexOfActiveTimeMs)
          _result = SessionDatabaseModel(_tmpId,_tmpStartTime,_tmpEndTime,_tmpIsQuestComplete,_tmpQuestLevelId,_tmpQuestTaskId,_tmpActiveTimeMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only isQuestComplete on the row with this id, inside a write transaction; an unknown
   * id updates nothing and raises no error.
   */
  public override suspend fun updateQuestComplete(id: Int, complete: Boolean) {
    val _sql: String = "UPDATE SessionDatabaseModel SET isQuestComplete = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (complete) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, id.toLong())
        // A single step executes the UPDATE; its return value is not used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites endTime and activeTimeMs of one session and leaves startTime and the quest fields
   * as they are; an unknown id changes nothing.
   */
  public override suspend fun updateSessionTimes(
    id: Int,
    endTime: Long,
    activeTimeMs: Long,
  ) {
    val _sql: String = "UPDATE SessionDatabaseModel SET endTime = ?, activeTimeMs = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // endTime goes to index 1, activeTimeMs to index 2 and the id for the WHERE clause to
        // index 3, the order of the ? marks in the SQL.
        _stmt.bindLong(_argIndex, endTime)
        _argIndex = 2
        _stmt.bindLong(_argIndex, activeTimeMs)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the sessions whose startTime is at or after fromTime, so the bound is inclusive; for
   * example, fromTime = PeriodFilter.TODAY.startTimeMs() keeps the sessions begun since local
   * midnight.
   */
  public override suspend fun getSessionsSince(fromTime: Long): List<SessionDatabaseModel> {
    val _sql: String = "SELECT * FROM SessionDatabaseModel WHERE startTime >= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, fromTime)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfIsQuestComplete: Int = getColumnIndexOrThrow(_stmt, "isQuestComplete")
        val _columnIndexOfQuestLevelId: Int = getColumnIndexOrThrow(_stmt, "questLevelId")
        val _columnIndexOfQuestTaskId: Int = getColumnIndexOrThrow(_stmt, "questTaskId")
        val _columnIndexOfActiveTimeMs: Int = getColumnIndexOrThrow(_stmt, "activeTimeMs")
        val _result: MutableList<SessionDatabaseModel> = mutableListOf()
        while (_stmt.step()) {
          val _item: SessionDatabaseModel
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long
          _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          val _tmpIsQuestComplete: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsQuestComplete).toInt()
          _tmpIsQuestComplete = _tmp != 0
          val _tmpQuestLevelId: Int
          _tmpQuestLevelId = _stmt.getLong(_columnIndexOfQuestLevelId).toInt()
          val _tmpQuestTaskId: Int
          _tmpQuestTaskId = _stmt.getLong(_columnIndexOfQuestTaskId).toInt()
          val _tmpActiveTimeMs: Long
          _tmpActiveTimeMs = _stmt.getLong(_columnIndexOfActiveTimeMs)
          _item = SessionDatabaseModel(_tmpId,_tmpStartTime,_tmpEndTime,_tmpIsQuestComplete,_tmpQuestLevelId,_tmpQuestTaskId,_tmpActiveTimeMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports the type converters this DAO needs; the list is empty because every column is bound
   * and read as a plain integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
