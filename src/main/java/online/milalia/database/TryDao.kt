package online.milalia.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
public interface TryDao {
  @Query("SELECT * FROM TryDatabaseModel")
  public suspend fun getAllAttempts(): List<TryDatabaseModel>

  @Query("SELECT * FROM TryDatabaseModel WHERE sessionId = :sessionId ORDER BY startTime ASC")
  public suspend fun getAttemptsBySessionId(sessionId: Int): List<TryDatabaseModel>

  /**
   * Paging is keyset-based and inclusive (t.id >= afterId): passing the last returned id as afterId
   * returns that row again first. Attempts whose session is missing come with null quest ids.
   */
  @Query("SELECT t.id AS id, t.sessionId AS sessionId, t.startTime AS startTime, t.endTime AS endTime, t.accuracy AS accuracy, t.toleranceMs AS toleranceMs, t.scm AS scm, s.questLevelId AS questLevelId, s.questTaskId AS questTaskId FROM TryDatabaseModel t LEFT JOIN SessionDatabaseModel s ON s.id = t.sessionId WHERE t.id >= :afterId ORDER BY t.id ASC LIMIT :limit")
  public suspend fun getAttemptsForSync(afterId: Int, limit: Int): List<SyncAttemptRow>

  /**
   * The range is half-open on startTime, [fromTime, toTime).
   */
  @Query("SELECT * FROM TryDatabaseModel WHERE startTime >= :fromTime AND startTime < :toTime ORDER BY startTime ASC")
  public suspend fun getAttemptsInRange(fromTime: Long, toTime: Long): List<TryDatabaseModel>

  @Query("SELECT * FROM TryDatabaseModel WHERE startTime >= :fromTime ORDER BY startTime ASC")
  public suspend fun getAttemptsSince(fromTime: Long): List<TryDatabaseModel>

  /**
   * The three newest attempts by startTime, newest first. Fewer than three rows returns what
   * exists.
   */
  @Query("SELECT * FROM TryDatabaseModel ORDER BY startTime DESC LIMIT 3")
  public suspend fun getLastThreeAttempts(): List<TryDatabaseModel>

  /**
   * Conflict strategy ABORT (the default): an insert whose id already exists fails.
   */
  @Insert
  public suspend fun insert(value: TryDatabaseModel)

  @Query("UPDATE TryDatabaseModel SET scm = :scm WHERE id = :id")
  public suspend fun updateScm(id: Int, scm: Double)
}
