/*
 * Room access to the session table: listing and filtered reads, a newest-session lookup, whole-row
 * insert and update, and narrow updates that touch only the completion flag or the timing columns.
 */
package online.milalia.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface SessionDao {
    /**
     * Newest first, so the first element matches getCurrentSession.
     */
    @Query("SELECT * FROM SessionDatabaseModel ORDER BY startTime DESC")
    suspend fun getAllSessions(): List<SessionDatabaseModel>

    /**
     * Matches the level only, so sessions of every task in that level are returned.
     */
    @Query("SELECT * FROM SessionDatabaseModel WHERE questLevelId = :levelId")
    suspend fun getSessionsByLevel(levelId: Int): List<SessionDatabaseModel>

    @Query("SELECT * FROM SessionDatabaseModel WHERE questLevelId = :levelId AND questTaskId = :taskId")
    suspend fun getSessionsByQuest(levelId: Int, taskId: Int): List<SessionDatabaseModel>

    /**
     * The newest session, or null when the table is empty.
     */
    @Query("SELECT * FROM SessionDatabaseModel ORDER BY startTime DESC LIMIT 1")
    suspend fun getCurrentSession(): SessionDatabaseModel?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(value: SessionDatabaseModel)

    /**
     * Room matches the row by primary key and rewrites every column from the passed object.
     */
    @Update
    suspend fun updateSession(value: SessionDatabaseModel)

    /**
     * Changes only isQuestComplete; the other columns keep their stored values.
     */
    @Query("UPDATE SessionDatabaseModel SET isQuestComplete = :complete WHERE id = :id")
    suspend fun updateQuestComplete(id: Int, complete: Boolean)

    /**
     * Writes endTime and activeTimeMs together, leaving the quest fields and startTime untouched.
     */
    @Query("UPDATE SessionDatabaseModel SET endTime = :endTime, activeTimeMs = :activeTimeMs WHERE id = :id")
    suspend fun updateSessionTimes(id: Int, endTime: Long, activeTimeMs: Long)

    /** All sessions that began at or after [fromTime]. */
    @Query("SELECT * FROM SessionDatabaseModel WHERE startTime >= :fromTime")
    suspend fun getSessionsSince(fromTime: Long): List<SessionDatabaseModel>
}
