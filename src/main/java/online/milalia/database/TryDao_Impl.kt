/*
 * Implements TryDao on a Room database for attempt rows of TryDatabaseModel: one insert, five
 * queries that map whole rows back into models, one joined query that builds SyncAttemptRow
 * objects, and one update of the scm column. Every method runs its SQL through performSuspending
 * on the shared __db. Queries pass read-only true and transaction false, while the insert and the
 * update pass read-only false and transaction true. Each query prepares a statement, binds its
 * arguments by 1-based index, finds column positions, steps through rows into new objects and
 * closes the statement in a finally block. The insert adapter is built once in init and reused by
 * every insert.
 */
package online.milalia.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Takes the database handle through the constructor and keeps it for the life of the object; every
 * method reads and writes through that one handle.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier")
public class TryDao_Impl(
  __db: RoomDatabase,
) : TryDao {
  /**
   * The only database reference here; every method passes it to performSuspending, which supplies
   * the connection each block uses.
   */
  private val __db: RoomDatabase

  /**
   * Pairs the insert SQL with the code that binds one entity to its nine placeholders, so insert
   * needs no SQL of its own.
   */
  private val __insertAdapterOfTryDatabaseModel: EntityInsertAdapter<TryDatabaseModel>
  init {
    this.__db = __db
    // Built after __db is assigned, as an anonymous subclass that supplies only the query text and
    // the binding.
    this.__insertAdapterOfTryDatabaseModel = object : EntityInsertAdapter<TryDatabaseModel>() {
      // nullif(?, 0) turns a bound id of 0 into NULL and leaves any other id unchanged, so a model
      // with id 0 inserts NULL for id. OR ABORT makes a constraint violation abort the statement,
      // and insert then fails.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `TryDatabaseModel` (`id`,`sessionId`,`startTime`,`endTime`,`deflection`,`accuracy`,`hand`,`scm`,`toleranceMs`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      // Binding indexes start at 1 and follow the column list in createQuery: id 1, sessionId 2,
      // startTime 3, endTime 4, deflection 5, accuracy 6, hand 7, scm 8, toleranceMs 9. Any
      // reordering must change both places.
      protected override fun bind(statement: SQLiteStatement, entity: TryDatabaseModel) {
        // Int fields are widened to Long because SQLite binds integers as 64-bit values; widening
        // never loses a value.
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.sessionId.toLong())
        statement.bindLong(3, entity.startTime)
        statement.bindLong(4, entity.endTime)
        // A null deflection binds SQL NULL rather than a number, so the column keeps the absence
        // of a value.
        val _tmpDeflection: Long? = entity.deflection
        if (_tmpDeflection == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpDeflection)
        }
        statement.bindLong(6, entity.accuracy.toLong())
        // hand is bound as text with no null branch, because the model's field is a non-null
        // String.
        statement.bindText(7, entity.hand)
        // A null scm binds NULL; otherwise the Double is stored as a REAL.
        val _tmpScm: Double? = entity.scm
        if (_tmpScm == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpScm)
        }
        statement.bindLong(9, entity.toleranceMs.toLong())
      }
    }
  }

  /**
   * Runs the adapter inside a write transaction. The adapter prepares the insert statement, binds
   * this value, executes it and closes the statement. Nothing is returned, so the new row id is
   * not reported.
   */
  public override suspend fun insert(value: TryDatabaseModel): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTryDatabaseModel.insert(_connection, value)
  }

  /**
   * Returns every attempt row. With no ORDER BY, row order is whatever SQLite yields. An empty
   * table gives an empty list.
   */
  public override suspend fun getAllAttempts(): List<TryDatabaseModel> {
    val _sql: String = "SELECT * FROM TryDatabaseModel"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even if a column lookup or a row read throws, so no
      // prepared statement is left open.
      try {
        // Looks up each column by name in the SELECT * result and throws if a name is absent. A
        // table schema that no longer matches the model therefore fails here, before any row is
        // read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDeflection: Int = getColumnIndexOrThrow(_stmt, "deflection")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfHand: Int = getColumnIndexOrThrow(_stmt, "hand")
        val _columnIndexOfScm: Int = getColumnIndexOrThrow(_stmt, "scm")
        val _columnIndexOfToleranceMs: Int = getColumnIndexOrThrow(_stmt, "toleranceMs")
        // Starts empty and stays empty when step finds no rows.
        val _result: MutableList<TryDatabaseModel> = mutableListOf()
        // step moves to the next row and returns false once the rows run out.
        while (_stmt.step()) {
          val _item: TryDatabaseModel
          val _tmpId: Int
          // Integer columns are read as Long and narrowed with toInt, which keeps only the low 32
          // bits. A stored value above Int.MAX_VALUE would come back changed.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpSessionId: Int
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId).toInt()
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpEndTime: Long
          _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
          // isNull is checked first because SQLite returns 0 when a NULL is read as an integer.
          // Without the check, a missing deflection would be read as 0 instead of null.
          val _tmpDeflection: Long?
          if (_stmt.isNull(_columnIndexOfDeflection)) {
            _tmpDeflection = null
          } else {
            _tmpDeflection = _stmt.getLong(_columnIndexOfDeflection)
          }
          val _tmpAccuracy: Int
          _tmpAccuracy = _stmt.getLong(_columnIndexOfAccuracy).toInt()
          val _tmpHand: String
          // Read without a null check because hand is a non-null String in the model.
          _tmpHand = _stmt.getText(_columnIndexOfHand)
          val _tmpScm: Double?
          if (_stmt.isNull(_columnIndexOfScm)) {
            _tmpScm = null
          } else {
            _tmpScm = _stmt.getDouble(_columnIndexOfScm)
          }
          val _tmpToleranceMs: Int
          _tmpToleranceMs = _stmt.getLong(_columnIndexOfToleranceMs).toInt()
          // Arguments are passed by position, so their order must match TryDatabaseModel's
          // constructor parameters exactly.
          _item =
              TryDatabaseModel(_tmpId,_tmpSessionId,_tmpStartTime,_tmpEndTime,_tmpDeflection,_tmpAccuracy,_tmpHand,_tmpScm,_tmpToleranceMs)
          _result.add(_item)
        }
        // The filled list is the lambda's value, which performSuspending returns to the caller.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns at most three rows, newest startTime first. Example: startTimes 10, 20, 30 and 40 give
   * 40, 30, 20. Fewer than three rows in the table give that many, and the order of rows with
   * equal startTime is not fixed.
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
        // Holds between zero and three items because of LIMIT 3.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns rows whose startTime is at or after fromTime, oldest first. The bound is inclusive:
   * with fromTime 100, a row starting at 100 is returned.
   */
  public override suspend fun getAttemptsSince(fromTime: Long): List<TryDatabaseModel> {
    val _sql: String = "SELECT * FROM TryDatabaseModel WHERE startTime >= ? ORDER BY startTime ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The single ? placeholder is index 1.
        var _argIndex: Int = 1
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
   * Selects the half-open range from fromTime up to but not including toTime, oldest first.
   * Example: from 100 to 200 includes startTime 100 and 199 but excludes 200. If fromTime is
   * greater than or equal to toTime, no row matches and the list is empty.
   */
  public override suspend fun getAttemptsInRange(fromTime: Long, toTime: Long): List<TryDatabaseModel> {
    val _sql: String =
        "SELECT * FROM TryDatabaseModel WHERE startTime >= ? AND startTime < ? ORDER BY startTime ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, fromTime)
        // Index 2 matches the second ?, the exclusive upper bound.
        _argIndex = 2
        _stmt.bindLong(_argIndex, toTime)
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
   * Returns all attempts whose sessionId equals the argument, in startTime order. An unknown id
   * gives an empty list.
   */
  public override suspend fun getAttemptsBySessionId(sessionId: Int): List<TryDatabaseModel> {
    val _sql: String =
        "SELECT * FROM TryDatabaseModel WHERE sessionId = ? ORDER BY startTime ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Int session id is widened to Long for binding and compared with the stored integer
        // column.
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
   * Pages attempts in id order for syncing. The filter is t.id >= afterId, so the row whose id
   * equals afterId is included. Example: ids 3, 5, 6 and 9 with afterId 5 and limit 2 return ids 5
   * and 6.
   */
  public override suspend fun getAttemptsForSync(afterId: Int, limit: Int): List<SyncAttemptRow> {
    // The LEFT JOIN keeps every matching attempt even when no SessionDatabaseModel row has that
    // id; questLevelId and questTaskId are then NULL. Columns are aliased so each result name is
    // fixed.
    val _sql: String = "\n        SELECT t.id AS id, t.sessionId AS sessionId, t.startTime AS startTime,\n               t.endTime AS endTime, t.accuracy AS accuracy, t.toleranceMs AS toleranceMs,\n               t.scm AS scm, s.questLevelId AS questLevelId, s.questTaskId AS questTaskId\n        FROM TryDatabaseModel t\n        LEFT JOIN SessionDatabaseModel s ON s.id = t.sessionId\n        WHERE t.id >= ?\n        ORDER BY t.id ASC\n        LIMIT ?\n        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, afterId.toLong())
        _argIndex = 2
        // Binds the row cap for LIMIT. A limit of 0 returns no rows, and SQLite treats a negative
        // LIMIT as no cap.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions follow the order of the SELECT list.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfSessionId: Int = 1
        val _columnIndexOfStartTime: Int = 2
        val _columnIndexOfEndTime: Int = 3
        val _columnIndexOfAccuracy: Int = 4
        val _columnIndexOfToleranceMs: Int = 5
        val _columnIndexOfScm: Int = 6
        // These two positions come from the joined session table, not from TryDatabaseModel.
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
          // scm may be NULL on the attempt row itself, so it keeps the isNull guard.
          val _tmpScm: Double?
          if (_stmt.isNull(_columnIndexOfScm)) {
            _tmpScm = null
          } else {
            _tmpScm = _stmt.getDouble(_columnIndexOfScm)
          }
          // Nullable because the LEFT JOIN gives NULL when no session matches or the session's own
          // value is NULL. Without isNull, either case would read as 0.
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
          // Passed by position, so the order must match SyncAttemptRow's constructor, which
          // differs from the SELECT order only in name, not in sequence.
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
   * Sets scm for the row with this id inside a write transaction. If no row has that id, nothing
   * changes and no error is raised, since the affected-row count is never read.
   */
  public override suspend fun updateScm(id: Int, scm: Double) {
    val _sql: String = "UPDATE TryDatabaseModel SET scm = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // scm is bound first because its ? comes before the WHERE clause's ?.
        _stmt.bindDouble(_argIndex, scm)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id.toLong())
        // A single step runs the UPDATE; its Boolean result is ignored because an UPDATE returns
        // no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports no converter classes, since every column here maps directly to Int, Long, Double,
   * String or a nullable form of these.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
