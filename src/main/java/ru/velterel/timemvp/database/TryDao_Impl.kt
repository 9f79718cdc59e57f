/*
 * Stores and reads attempt records in the TryDatabaseModel table through Room, using the
 * RoomDatabase passed to the constructor. Every method wraps its SQL in performSuspending: reads
 * run read-only outside a transaction, while insert and updateScm run in a write transaction. Each
 * query prepares one statement, binds its arguments, steps through the rows and builds a
 * TryDatabaseModel or a SyncAttemptRow from each, then closes the statement in a finally block.
 * The insert adapter is created once per instance and reused for every insert call.
 */
package ru.velterel.timemvp.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class TryDao_Impl(
  private val __db: RoomDatabase,
) : TryDao {
  /**
   * Holds the insert SQL and the mapping from TryDatabaseModel fields to statement placeholders;
   * EntityInsertAdapter prepares, binds and steps the statement when insert is called.
   */
  private val __insertAdapterOfTryDatabaseModel: EntityInsertAdapter<TryDatabaseModel> = object :
      EntityInsertAdapter<TryDatabaseModel>() {
    // nullif(?, 0) sends an id of 0 as NULL, so the table assigns the key instead of storing 0;
    // any other id is stored as given. With OR ABORT, a conflicting row, for example a duplicate
    // id, aborts the statement and the insert throws.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `TryDatabaseModel` (`id`,`sessionId`,`startTime`,`endTime`,`deflection`,`accuracy`,`hand`,`scm`,`toleranceMs`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

    // Placeholders 1 to 9 must follow the column order in createQuery; reordering either side
    // without the other writes values into the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: TryDatabaseModel) {
      // Int fields such as id, sessionId and accuracy are widened to Long because SQLite integers
      // are bound as 64-bit values.
      statement.bindLong(1, entity.id.toLong())
      statement.bindLong(2, entity.sessionId.toLong())
      statement.bindLong(3, entity.startTime)
      statement.bindLong(4, entity.endTime)
      // deflection is nullable, so a null value is bound as SQL NULL rather than a number.
      val _tmpDeflection: Long? = entity.deflection
      if (_tmpDeflection == null) {
        statement.bindNull(5)
      } else {
        statement.bindLong(5, _tmpDeflection)
      }
      statement.bindLong(6, entity.accuracy.toLong())
      // hand is bound as text with no null branch, so it is always stored as a string.
      statement.bindText(7, entity.hand)
      // scm is nullable and bound as NULL when absent. updateScm can fill it in later.
      val _tmpScm: Double? = entity.scm
      if (_tmpScm == null) {
        statement.bindNull(8)
      } else {
        statement.bindDouble(8, _tmpScm)
      }
      statement.bindLong(9, entity.toleranceMs.toLong())
    }
  }

  /**
   * Returns Unit, so the row id assigned through the nullif rule is not reported back to the
   * caller.
   */
  public override suspend fun insert(`value`: TryDatabaseModel): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfTryDatabaseModel.insert(_connection, value)
  }

  /**
   * There is no ORDER BY, so rows come back in whatever order SQLite scans them. An empty table
   * yields an empty list.
   */
  public override suspend fun getAllAttempts(): List<TryDatabaseModel> {
    val _sql: String = "SELECT * FROM TryDatabaseModel"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the loop, and each lookup throws if
        // the result set lacks that column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDeflection: Int = getColumnIndexOrThrow(_stmt, "deflection")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfHand: Int = getColumnIndexOrThrow(_stmt, "hand")
        val _columnIndexOfScm: Int = getColumnIndexOrThrow(_stmt, "scm")
        val _columnIndexOfToleranceMs: Int = getColumnIndexOrThrow(_stmt, "toleranceMs")
        val _result: MutableList<TryDatabaseModel> = mutableListOf()
        // step() returns true while a row is available and false after the last one, so the loop
        // adds exactly one item per row.
        while (_stmt.step()) {
          val _item: TryDatabaseModel
          val _tmpId: Int
          // Long-to-Int narrowing keeps only the low 32 bits, so any stored value outside the Int
          // range would come back changed.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpSessionId: Int
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId).toInt()
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long
          _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          // A NULL deflection is checked first and becomes null; reading it with getLong alone
          // would give 0 instead.
          val _tmpDeflection: Long?
          if (_stmt.isNull(_columnIndexOfDeflection)) {
            _tmpDeflection = null
          } else {
            _tmpDeflection = _stmt.getLong(_columnIndexOfDeflection)
          }
          val _tmpAccuracy: Int
          _tmpAccuracy = _stmt.getLong(_columnIndexOfAccuracy).toInt()
          val _tmpHand: String
          // hand is read without an isNull check, matching how insert always binds it as text.
          _tmpHand = _stmt.getText(_columnIndexOfHand)
          val _tmpScm: Double?
          if (_stmt.isNull(_columnIndexOfScm)) {
            _tmpScm = null
          } else {
            _tmpScm = _stmt.getDouble(_columnIndexOfScm)
          }
          val _tmpToleranceMs: Int
          _tmpToleranceMs = _stmt.getLong(_columnIndexOfToleranceMs).toInt()
          // The constructor arguments are positional and must stay in the order of the
          // TryDatabaseModel parameters.
          _item =
              TryDatabaseModel(_tmpId,_tmpSessionId,_tmpStartTime,_tmpEndTime,_tmpDeflection,_tmpAccuracy,_tmpHand,_tmpScm,_tmpToleranceMs)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a lookup or row mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Sorts by startTime descending and keeps at most three rows, newest first. With fewer rows
   * stored, fewer come back, and rows with equal startTime have no defined relative order.
   */
  public override suspend fun getLastThreeAttempts(): List<TryDatabaseModel> {
    val _sql: String = "SELECT * FROM TryDatabaseModel ORDER BY startTime DESC LIMIT 3"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDeflection: Int = getColumnIndexOrThrow(_stmt, "deflection")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfHand: Int = getColumnIndexOrThrow(_stmt, "hand")
        val _columnIndexOfScm: Int = getColumnIndexOrThrow(_stmt, "scm")
        val _columnIndexOfToleranceMs: Int = getColumnIndexOrThrow(_stmt, "toleranceMs")
        val _result: MutableList<TryDatabaseModel> = mutableListOf()
        while (_stmt.step()) {
          val _item: TryDatabaseModel
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpSessionId: Int
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId).toInt()
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long
          _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          val _tmpDeflection: Long?
          if (_stmt.isNull(_columnIndexOfDeflection)) {
            _tmpDeflection = null
          } else {
            _tmpDeflection = _stmt.getLong(_columnIndexOfDeflection)
          }
          val _tmpAccuracy: Int
          _tmpAccuracy = _stmt.getLong(_columnIndexOfAccuracy).toInt()
          val _tmpHand: String
          _tmpHand = _stmt.getText(_columnIndexOfHand)
          val _tmpScm: Double?
          if (_stmt.isNull(_columnIndexOfScm)) {
            _tmpScm = null
          } else {
            _tmpScm = _stmt.getDouble(_columnIndexOfScm)
          }
          val _tmpToleranceMs: Int
          _tmpToleranceMs = _stmt.getLong(_columnIndexOfToleranceMs).toInt()
          _item =
              TryDatabaseModel(_tmpId,_tmpSessionId,_tmpStartTime,_tmpEndTime,_tmpDeflection,_tmpAccuracy,_tmpHand,_tmpScm,_tmpToleranceMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns attempts whose startTime is at or after fromTime, oldest first. The comparison is
   * inclusive: with fromTime = 1000, a row with startTime 1000 is returned and one with 999 is
   * not.
   */
  public override suspend fun getAttemptsSince(fromTime: Long): List<TryDatabaseModel> {
    val _sql: String = "SELECT * FROM TryDatabaseModel WHERE startTime >= ? ORDER BY startTime ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The query has a single placeholder, so fromTime is always bound at index 1.
        _stmt.bindLong(_argIndex, fromTime)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDeflection: Int = getColumnIndexOrThrow(_stmt, "deflection")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfHand: Int = getColumnIndexOrThrow(_stmt, "hand")
        val _columnIndexOfScm: Int = getColumnIndexOrThrow(_stmt, "scm")
        val _columnIndexOfToleranceMs: Int = getColumnIndexOrThrow(_stmt, "toleranceMs")
        val _result: MutableList<TryDatabaseModel> = mutableListOf()
        while (_stmt.step()) {
          val _item: TryDatabaseModel
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpSessionId: Int
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId).toInt()
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long
          _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          val _tmpDeflection: Long?
          if (_stmt.isNull(_columnIndexOfDeflection)) {
            _tmpDeflection = null
          } else {
            _tmpDeflection = _stmt.getLong(_columnIndexOfDeflection)
          }
          val _tmpAccuracy: Int
          _tmpAccuracy = _stmt.getLong(_columnIndexOfAccuracy).toInt()
          val _tmpHand: String
          _tmpHand = _stmt.getText(_columnIndexOfHand)
          val _tmpScm: Double?
          if (_stmt.isNull(_columnIndexOfScm)) {
            _tmpScm = null
          } else {
            _tmpScm = _stmt.getDouble(_columnIndexOfScm)
          }
          val _tmpToleranceMs: Int
          _tmpToleranceMs = _stmt.getLong(_columnIndexOfToleranceMs).toInt()
          _item =
              TryDatabaseModel(_tmpId,_tmpSessionId,_tmpStartTime,_tmpEndTime,_tmpDeflection,_tmpAccuracy,_tmpHand,_tmpScm,_tmpToleranceMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one session's attempts in ascending startTime order. A sessionId with no rows gives an
   * empty list.
   */
  public override suspend fun getAttemptsBySessionId(sessionId: Int): List<TryDatabaseModel> {
    val _sql: String = "SELECT * FROM TryDatabaseModel WHERE sessionId = ? ORDER BY startTime ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDeflection: Int = getColumnIndexOrThrow(_stmt, "deflection")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfHand: Int = getColumnIndexOrThrow(_stmt, "hand")
        val _columnIndexOfScm: Int = getColumnIndexOrThrow(_stmt, "scm")
        val _columnIndexOfToleranceMs: Int = getColumnIndexOrThrow(_stmt, "toleranceMs")
        val _result: MutableList<TryDatabaseModel> = mutableListOf()
        while (_stmt.step()) {
          val _item: TryDatabaseModel
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpSessionId: Int
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId).toInt()
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long
          _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          val _tmpDeflection: Long?
          if (_stmt.isNull(_columnIndexOfDeflection)) {
            _tmpDeflection = null
          } else {
            _tmpDeflection = _stmt.getLong(_columnIndexOfDeflection)
          }
          val _tmpAccuracy: Int
          _tmpAccuracy = _stmt.getLong(_columnIndexOfAccuracy).toInt()
          val _tmpHand: String
          _tmpHand = _stmt.getText(_columnIndexOfHand)
          val _tmpScm: Double?
          if (_stmt.isNull(_columnIndexOfScm)) {
            _tmpScm = null
          } else {
            _tmpScm = _stmt.getDouble(_columnIndexOfScm)
          }
          val _tmpToleranceMs: Int
          _tmpToleranceMs = _stmt.getLong(_columnIndexOfToleranceMs).toInt()
          _item =
              TryDatabaseModel(_tmpId,_tmpSessionId,_tmpStartTime,_tmpEndTime,_tmpDeflection,_tmpAccuracy,_tmpHand,_tmpScm,_tmpToleranceMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages through attempts by id for syncing and adds quest fields from the owning session. The
   * filter t.id >= afterId is inclusive: with ids 9 to 13, afterId = 10 and limit = 3, the result
   * is ids 10, 11 and 12.
   */
  public override suspend fun getAttemptsForSync(afterId: Int, limit: Int): List<SyncAttemptRow> {
    val _sql: String = """
        |
        |        SELECT t.id AS id, t.sessionId AS sessionId, t.startTime AS startTime,
        |               t.endTime AS endTime, t.accuracy AS accuracy, t.toleranceMs AS toleranceMs,
        |               t.scm AS scm, s.questLevelId AS questLevelId, s.questTaskId AS questTaskId
        |        FROM TryDatabaseModel t
        |        LEFT JOIN SessionDatabaseModel s ON s.id = t.sessionId
        |        WHERE t.id >= ?
        |        ORDER BY t.id ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, afterId.toLong())
        _argIndex = 2
        // limit fills the second placeholder. SQLite treats a negative LIMIT as no limit, and 0
        // returns no rows.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column indexes are fixed positions 0 to 8 matching the SELECT list order, rather than
        // lookups by name, so changing the SELECT list means updating these numbers too.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfSessionId: Int = 1
        val _columnIndexOfStartTime: Int = 2
        val _columnIndexOfEndTime: Int = 3
        val _columnIndexOfAccuracy: Int = 4
        val _columnIndexOfToleranceMs: Int = 5
        val _columnIndexOfScm: Int = 6
        val _columnIndexOfQuestLevelId: Int = 7
        val _columnIndexOfQuestTaskId: Int = 8
        val _result: MutableList<SyncAttemptRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncAttemptRow
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpSessionId: Int
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId).toInt()
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long
          _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          val _tmpAccuracy: Int
          _tmpAccuracy = _stmt.getLong(_columnIndexOfAccuracy).toInt()
          val _tmpToleranceMs: Int
          _tmpToleranceMs = _stmt.getLong(_columnIndexOfToleranceMs).toInt()
          // scm may be NULL in the table, so it is read through an isNull check before getDouble.
          val _tmpScm: Double?
          if (_stmt.isNull(_columnIndexOfScm)) {
            _tmpScm = null
          } else {
            _tmpScm = _stmt.getDouble(_columnIndexOfScm)
          }
          // questLevelId and questTaskId are null either when the joined session column is NULL or
          // when no session row matched.
          val _tmpQuestLevelId: Int?
          if (_stmt.isNull(_columnIndexOfQuestLevelId)) {
            _tmpQuestLevelId = null
          } else {
            _tmpQuestLevelId = _stmt.getLong(_columnIndexOfQuestLevelId).toInt()
          }
          val _tmpQuestTaskId: Int?
          if (_stmt.isNull(_columnIndexOfQuestTaskId)) {
            _tmpQuestTaskId = null
          } else {
            _tmpQuestTaskId = _stmt.getLong(_columnIndexOfQuestTaskId).toInt()
          }
          // SyncAttemptRow takes its arguments positionally in the order id, sessionId, startTime,
          // endTime, accuracy, toleranceMs, scm, questLevelId, questTaskId, which differs from the
          // TryDatabaseModel order.
          _item =
              SyncAttemptRow(_tmpId,_tmpSessionId,_tmpStartTime,_tmpEndTime,_tmpAccuracy,_tmpToleranceMs,_tmpScm,_tmpQuestLevelId,_tmpQuestTaskId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets scm for one attempt inside a write transaction. If no row has the given id, nothing
   * changes and the call returns without reporting it.
   */
  public override suspend fun updateScm(id: Int, scm: Double) {
    val _sql: String = "UPDATE TryDatabaseModel SET scm = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // scm is placeholder 1 and id is placeholder 2, matching their order in the UPDATE text.
        _stmt.bindDouble(_argIndex, scm)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id.toLong())
        // A single step executes the UPDATE. The returned Boolean is not used because an UPDATE
        // produces no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The companion reports which type converters this DAO needs.
   */
  public companion object {
    /**
     * The list is empty because every column maps directly to a SQLite integer, real or text
     * value.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
