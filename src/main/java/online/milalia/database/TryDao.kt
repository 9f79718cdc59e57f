package online.milalia.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
public interface TryDao {
  @Query("SELECT * FROM TryDatabaseModel")
  public suspend fun getAllAttempts(): List<TryDatabaseModel>

  @Query("SELECT * FROM TryDatabaseModel WHERE sessionId = :sessionId")
  public suspend fun getAttemptsBySessionId(sessionId: Int): List<TryDatabaseModel>

  /**
   * Only attempts whose session endTime is non-zero are returned, so attempts from a session still
   * at 0 are left out. Paging is keyset-based. Passing the last returned id as afterId continues
   * the scan, for example afterId 0 and limit 50, then afterId = last id.
   */
  @Query("SELECT t.id, t.startTime, t.endTime, t.hand, s.questTaskId FROM TryDatabaseModel t INNER JOIN SessionDatabaseModel s ON t.sessionId = s.id WHERE s.endTime IS NOT 0 AND t.id > :afterId ORDER BY t.id ASC LIMIT :limit")
  public suspend fun getAttemptsForSync(afterId: Int, limit: Int): List<SyncAttemptRow>

  /**
   * An attempt is returned only if both its start and its end fall within the range. One that
   * overlaps a boundary is excluded.
   */
  @Query("SELECT * FROM TryDatabaseModel WHERE startTime >= :fromTime AND endTime <= :toTime ORDER BY startTime ASC")
  public suspend fun getAttemptsInRange(fromTime: Long, toTime: Long): List<TryDatabaseModel>

  @Query("SELECT * FROM TryDatabaseModel WHERE startTime >= :fromTime ORDER BY startTime ASC")
  public suspend fun getAttemptsSince(fromTime: Long): List<TryDatabaseModel>

  /**
   * The subquery picks the three newest attempts by startTime, and the outer query reorders them
   * oldest first. Fewer than three rows returns what exists.
   */
  @Query("SELECT * FROM TryDatabaseModel WHERE id IN (SELECT id FROM TryDatabaseModel ORDER BY startTime DESC LIMIT 3) ORDER BY startTime ASC")
  public suspend fun getLastThreeAttempts(): List<TryDatabaseModel>

  /**
   * Conflict strategy 1 is REPLACE, so an insert whose id already exists overwrites that row.
   */
  @Insert(onConflict = 1)
  public suspend fun insert(value: TryDatabaseModel)

  @Query("UPDATE TryDatabaseModel SET scm = :scm WHERE id = :id")
  public suspend fun updateScm(id: Int, scm: Double)
}
