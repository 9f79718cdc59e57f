/*
 * Answers StatisticDao's questions with aggregate SQL over the attempt table TryDatabaseModel,
 * joined to SessionDatabaseModel where a session matters. Most methods prepare one statement on a
 * read-only connection from performSuspending, bind arguments in the order of the ? marks, step
 * once, read column 0 with a 0 or null fallback and close the statement in finally. Attempt length
 * is endTime - startTime in milliseconds. Win queries count lengths within 1000 ms of aimTime,
 * true-three queries count lengths within 200 ms, and the best-accuracy and serenity queries
 * measure against a fixed 3000 ms. Calendar days come from date() on UTC epoch seconds plus a
 * fixed 3 hours.
 */
package online.milalia.database

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import online.milalia.features.stats.domain.entity.DailyStatisticsEntity
import online.milalia.features.stats.domain.entity.ExcelStatisticEntity

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier")
public class StatisticDao_Impl(
  __db: RoomDatabase,
) : StatisticDao {
  /**
   * The database that every query borrows a read-only connection from.
   */
  private val __db: RoomDatabase
  init {
    this.__db = __db
  }

  // Single-value aggregates read column 0 of the one row SQLite returns. A NULL aggregate (SUM or
  // AVG over no rows) reads as 0 in the non-null methods.
  public override suspend fun getDailyStatistic(aimTime: Int): List<DailyStatisticsEntity> {
    // Groups the joined attempt, session and leveling rows by date and by quest level and task.
    // For each group it counts attempts and wins and divides the summed scm by the attempt count.
    // For a leveling row marked 'L' or 'R', it tests whether the win share is above 50 percent;
    // the CASE gives NULL for any other laterality or for no leveling match. win and trueThree are
    // 1 when at least one attempt in the group lands within 1000 or 200 ms.
    val _sql: String = "\n         SELECT date(timestamp / 1000, 'unixepoch', '+3 hours') as date,\n                SUM(CASE WHEN abs(endTime - startTime - ?) < 1000 THEN 1 ELSE 0 END) as wins,\n                COUNT(*) as totalattempts,\n                SUM(scm) / COUNT(*) as scm,\n                CASE WHEN l.laterality = 'L' THEN\n                    SUM(CASE WHEN abs(endTime - startTime - ?) < 1000 THEN 1 ELSE 0 END) * 100.0 / COUNT(*) > 50\n                END as winOfL,\n                CASE WHEN l.laterality = 'R' THEN \n                    SUM(CASE WHEN abs(endTime - startTime - ?) < 1000 THEN 1 ELSE 0 END) * 100.0 / COUNT(*) > 50\n                END as winOfR,\n                MAX(CASE WHEN abs(endTime - startTime - ?) < 1000 THEN 1 ELSE 0 END) as win,\n                MAX(CASE WHEN abs(endTime - startTime - ?) < 200 THEN 1 ELSE 0 END) as trueThree\n         FROM attempt a\n         JOIN session s ON a.sessionid = s.id\n         LEFT JOIN leveling l ON s.questLevelId = l.levelId AND s.questTaskId = l.taskId\n         GROUP BY date, s.questLevelId, s.questTaskId\n         ORDER BY date ASC;\n        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each ? is its own positional parameter, so the same aimTime is bound five times, at
        // indexes 1 through 5, once for each win or true-three test in the SQL.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, aimTime.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, aimTime.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, aimTime.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, aimTime.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, aimTime.toLong())
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfWins: Int = getColumnIndexOrThrow(_stmt, "wins")
        val _result: MutableList<DailyStatisticsEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DailyStatisticsEntity
          val _tmpNumber: Int
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpAttempts: Long
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts)
          val _tmpWins: Long
          _tmpWins = _stmt.getLong(_columnIndexOfWins)
          _item = DailyStatisticsEntity(_tmpNumber,_tmpDate,_tmpAttempts,_tmpWins)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sums scm over every attempt. SUM skips NULL scm values, so attempts with no scm add nothing,
   * and when every scm is NULL the sum itself is NULL.
   */
  public override suspend fun getTotalARN(aimTime: Int): Double {
    val _sql: String = "SELECT SUM(scm) FROM TryDatabaseModel"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Double
        // An aggregate with no GROUP BY yields exactly one row, so the else branch runs only if
        // step() finds none.
        if (_stmt.step()) {
          _result = _stmt.getDouble(0)
        } else {
          _result = 0.0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds up each attempt's distance from 3000 ms and divides by 50.0, so every 50 ms of error
   * counts as one unit; attempts of 3100 and 2950 ms give (100 + 50) / 50.0 = 3.0.
   */
  public override suspend fun getTotalSerenityBalance(): Double {
    val _sql: String = "SELECT SUM(ABS(endTime - startTime - 3000)) / 50.0 FROM TryDatabaseModel"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Double
        if (_stmt.step()) {
          _result = _stmt.getDouble(0)
        } else {
          _result = 0.0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Filters by the session's startTime, not the attempt's. Attempts made after startOfDay in a
   * session begun before it are left out, and attempts whose sessionId matches no session are
   * dropped by the inner join.
   */
  public override suspend fun getDaySerenityBalance(startOfDay: Long): Double {
    val _sql: String = "\n    SELECT SUM(ABS(a.endTime - a.startTime - 3000)) / 50.0 \n    FROM TryDatabaseModel a\n    JOIN SessionDatabaseModel s ON a.sessionId = s.id\n    WHERE s.startTime >= ?\n    "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, startOfDay)
        val _result: Double
        if (_stmt.step()) {
          _result = _stmt.getDouble(0)
        } else {
          _result = 0.0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts wins over all time. With aimTime 3000, lengths from 2001 through 3999 ms count, but
   * 2000 and 4000 do not, since the test is strictly below 1000.
   */
  public override suspend fun getTotalWinsCount(aimTime: Int): Long {
    val _sql: String = "SELECT COUNT(*) FROM TryDatabaseModel WHERE abs(endTime - startTime - ?) < 1000"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, aimTime.toLong())
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the distinct calendar days with an attempt, taken from the attempt's startTime; integer
   * division drops the milliseconds first. An attempt at 22:30 UTC falls on the next day's date
   * under the +3 hours shift.
   */
  public override suspend fun getTotalDaysCount(): Long {
    val _sql: String = "SELECT COUNT(DISTINCT date(startTime / 1000, 'unixepoch', '+3 hours')) FROM TryDatabaseModel"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Total length of all attempts in milliseconds; a 3200 ms attempt and a 2900 ms attempt give
   * 6100.
   */
  public override suspend fun getTotalTime(): Long {
    val _sql: String = "SELECT SUM(endTime - startTime) FROM TryDatabaseModel"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every attempt row, whatever its length.
   */
  public override suspend fun getTotalAttemptsCount(): Long {
    val _sql: String = "SELECT COUNT(*) FROM TryDatabaseModel"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every session row, with or without attempts.
   */
  public override suspend fun getTotalSessionsCount(): Long {
    val _sql: String = "SELECT COUNT(*) FROM SessionDatabaseModel"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the distinct days on which a session started, by the same +3 hours date rule as
   * getTotalDaysCount; several sessions on one day count once.
   */
  public override suspend fun getTotalSessionsDate(): Long {
    val _sql: String = "SELECT COUNT(DISTINCT date(startTime / 1000, 'unixepoch', '+3 hours')) FROM SessionDatabaseModel"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Mean distance from aimTime over the attempts shorter than aimTime. With aimTime 3000 and
   * lengths 2800 and 2900, it is (200 + 100) / 2 = 150.0.
   */
  public override suspend fun getAverageLess(aimTime: Int): Double {
    val _sql: String = "SELECT AVG(abs(endTime - startTime - ?)) FROM TryDatabaseModel WHERE endTime - startTime < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, aimTime.toLong())
        _argIndex = 2
        // aimTime is bound twice, once for the distance and once for the length filter.
        _stmt.bindLong(_argIndex, aimTime.toLong())
        val _result: Double
        if (_stmt.step()) {
          _result = _stmt.getDouble(0)
        } else {
          _result = 0.0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Mean distance from aimTime over the attempts of at least aimTime. Its WHERE condition is the
   * complement of getAverageLess's, and a length of exactly aimTime falls here with distance 0.
   */
  public override suspend fun getAverageMore(aimTime: Int): Double {
    val _sql: String = "SELECT AVG(abs(endTime - startTime - ?)) FROM TryDatabaseModel WHERE endTime - startTime >= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, aimTime.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, aimTime.toLong())
        val _result: Double
        if (_stmt.step()) {
          _result = _stmt.getDouble(0)
        } else {
          _result = 0.0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the attempts since fromTime, by inclusive attempt startTime, that miss aimTime by 1000
   * ms or more; its distance test is the complement of getBlueCount's.
   */
  public override suspend fun getRedCount(fromTime: Long, aimTime: Int): Int {
    val _sql: String = "SELECT COUNT(*) FROM TryDatabaseModel WHERE startTime >= ? AND abs(endTime - startTime - ?) >= 1000"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, fromTime)
        _argIndex = 2
        _stmt.bindLong(_argIndex, aimTime.toLong())
        val _result: Int
        if (_stmt.step()) {
          // The count is read as a 64-bit value and narrowed with toInt().
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the attempts since fromTime that land within 1000 ms of aimTime; with aimTime 3000, a
   * length of 3600 counts here, and a length of 4100 goes to getRedCount.
   */
  public override suspend fun getBlueCount(fromTime: Long, aimTime: Int): Int {
    val _sql: String = "SELECT COUNT(*) FROM TryDatabaseModel WHERE startTime >= ? AND abs(endTime - startTime - ?) < 1000"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, fromTime)
        _argIndex = 2
        _stmt.bindLong(_argIndex, aimTime.toLong())
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the attempts since fromTime within 200 ms of aimTime. This band is narrower than
   * getBlueCount's, so every attempt counted here is also counted there.
   */
  public override suspend fun getTrueThreeCountSince(fromTime: Long, aimTime: Int): Int {
    val _sql: String = "SELECT COUNT(*) FROM TryDatabaseModel WHERE startTime >= ? AND abs(endTime - startTime - ?) < 200"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, fromTime)
        _argIndex = 2
        _stmt.bindLong(_argIndex, aimTime.toLong())
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts all attempts whose startTime is at or after fromTime, whatever their length.
   */
  public override suspend fun getTotalCountSince(fromTime: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM TryDatabaseModel WHERE startTime >= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, fromTime)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the wins inside one session, matched on sessionId; the SQL reads only the attempt
   * table.
   */
  public override suspend fun getBlueCountBySession(sessionId: Int, aimTime: Int): Int {
    val _sql: String = "SELECT COUNT(*) FROM TryDatabaseModel WHERE sessionId = ? AND abs(endTime - startTime - ?) < 1000"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, aimTime.toLong())
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the misses inside one session; its distance test is the complement of
   * getBlueCountBySession's.
   */
  public override suspend fun getRedCountBySession(sessionId: Int, aimTime: Int): Int {
    val _sql: String = "SELECT COUNT(*) FROM TryDatabaseModel WHERE sessionId = ? AND abs(endTime - startTime - ?) >= 1000"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, aimTime.toLong())
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts only the session's attempts that last from 3000 ms inclusive to under 5000 ms, with no
   * aimTime: 3000 and 4999 count, while 2999 and 5000 do not.
   */
  public override suspend fun getTotalCountBySession(sessionId: Int): Int {
    val _sql: String = "SELECT COUNT(*) FROM TryDatabaseModel WHERE sessionId = ? AND endTime-startTime >= 3000 AND endTime < startTime+5000"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId.toLong())
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the attempts in one session within 200 ms of aimTime.
   */
  public override suspend fun getTrueThreeCountBySession(sessionId: Int, aimTime: Int): Int {
    val _sql: String = "SELECT COUNT(*) FROM TryDatabaseModel WHERE sessionId = ? AND abs(endTime - startTime - ?) < 200"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, aimTime.toLong())
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the smallest distance from 3000 ms among attempts outside the given session that miss
   * 3000 by less than 1000 ms. Distances of 120, 45 and 900 give 45, and a distance of 1000 or
   * more is never considered.
   */
  public override suspend fun getBestAccuracyMsExcluding(excludeSessionId: Int): Long? {
    val _sql: String = "SELECT MIN(ABS(endTime - startTime - 3000)) FROM TryDatabaseModel WHERE sessionId != ? AND ABS(endTime - startTime - 3000) < 1000"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The excluded session id is the only argument, because 3000 is written into the SQL.
        _stmt.bindLong(_argIndex, excludeSessionId.toLong())
        val _result: Long?
        if (_stmt.step()) {
          // MIN over no rows is NULL, which maps to null.
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getLong(0)
          }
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
   * Takes the same minimum as getBestAccuracyMsExcluding, but over the given session only; it is
   * null when that session has no attempt within 1000 ms of 3000.
   */
  public override suspend fun getBestAccuracyMsBySession(sessionId: Int): Long? {
    val _sql: String = "SELECT MIN(ABS(endTime - startTime - 3000)) FROM TryDatabaseModel WHERE sessionId = ? AND ABS(endTime - startTime - 3000) < 1000"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId.toLong())
        val _result: Long?
        if (_stmt.step()) {
          // MIN over no rows is NULL, which maps to null.
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getLong(0)
          }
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
   * Mean distance from aimTime over this hand's wins only, so misses of 1000 ms or more do not
   * raise it. hand is compared as exact text, the form the hand column holds, such as 'RIGHT'.
   */
  public override suspend fun getAvgErrorByHand(hand: String, aimTime: Int): Double {
    val _sql: String = "SELECT AVG(abs(endTime - startTime - ?)) FROM TryDatabaseModel WHERE abs(endTime - startTime - ?) < 1000 AND hand = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, aimTime.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, aimTime.toLong())
        _argIndex = 3
        // aimTime fills both ? marks of the distance tests, and hand fills the third.
        _stmt.bindText(_argIndex, hand)
        val _result: Double
        if (_stmt.step()) {
          _result = _stmt.getDouble(0)
        } else {
          _result = 0.0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the wins recorded with the given hand, matched as exact text.
   */
  public override suspend fun getWinsByHand(hand: String, aimTime: Int): Long {
    val _sql: String = "SELECT COUNT(*) FROM TryDatabaseModel WHERE abs(endTime - startTime - ?) < 1000 AND hand = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, aimTime.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, hand)
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts all attempts recorded with the given hand, wins or not.
   */
  public override suspend fun getAttemptsByHand(hand: String): Long {
    val _sql: String = "SELECT COUNT(*) FROM TryDatabaseModel WHERE hand = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, hand)
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one row per attempt that belongs to an existing session, newest session first, with
   * attempts in time order within each session. date and time use the +3 hours shift, and
   * attemptNumber is the constant 0. errorTime is signed, so an early stop is negative: with
   * aimTime 3000, a 2850 ms attempt gives -150.
   */
  public override suspend fun exportToExcel(aimTime: Int): List<ExcelStatisticEntity> {
    val _sql: String = "\n        SELECT \n                date(a.startTime / 1000, 'unixepoch', '+3 hours') as date,\n                time(a.startTime / 1000, 'unixepoch', '+3 hours') as time,\n                a.sessionId as sessionNumber,\n                0 as attemptNumber,\n                a.endTime - a.startTime as attemptResult,\n                a.endTime - a.startTime - ? as errorTime,\n                a.accuracy as accuracy,\n                a.hand as hand\n        FROM TryDatabaseModel a \n        JOIN SessionDatabaseModel s ON a.sessionId = s.id \n        ORDER BY s.startTime DESC, a.startTime ASC\n        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single ? is the aimTime subtracted in errorTime.
        _stmt.bindLong(_argIndex, aimTime.toLong())
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfSessionNumber: Int = getColumnIndexOrThrow(_stmt, "sessionNumber")
        val _columnIndexOfAttemptNumber: Int = getColumnIndexOrThrow(_stmt, "attemptNumber")
        val _columnIndexOfAttemptResult: Int = getColumnIndexOrThrow(_stmt, "attemptResult")
        val _columnIndexOfErrorTime: Int = getColumnIndexOrThrow(_stmt, "errorTime")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfHand: Int = getColumnIndexOrThrow(_stmt, "hand")
        val _result: MutableList<ExcelStatisticEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ExcelStatisticEntity
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpTime: String
          _tmpTime = _stmt.getText(_columnIndexOfTime)
          val _tmpSessionNumber: Long
          _tmpSessionNumber = _stmt.getLong(_columnIndexOfSessionNumber)
          val _tmpAttemptNumber: Long
          _tmpAttemptNumber = _stmt.getLong(_columnIndexOfAttemptNumber)
          val _tmpAttemptResult: Long
          _tmpAttemptResult = _stmt.getLong(_columnIndexOfAttemptResult)
          val _tmpErrorTime: Long
          _tmpErrorTime = _stmt.getLong(_columnIndexOfErrorTime)
          val _tmpAccuracy: Int
          // accuracy is read as a 64-bit value and narrowed to Int.
          _tmpAccuracy = _stmt.getLong(_columnIndexOfAccuracy).toInt()
          val _tmpHand: String
          // hand is read with getText; the migration that added the column declared it NOT NULL
          // with a 'RIGHT' default.
          _tmpHand = _stmt.getText(_columnIndexOfHand)
          _item = ExcelStatisticEntity(_tmpDate,_tmpTime,_tmpSessionNumber,_tmpAttemptNumber,_tmpAttemptResult,_tmpErrorTime,_tmpAccuracy,_tmpHand)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
  /**
   * No type converters are needed, because every column is read with getLong, getDouble or
   * getText.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
