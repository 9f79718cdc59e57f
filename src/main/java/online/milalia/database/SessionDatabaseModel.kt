/*
 * One stored practice session with its timing and quest identifiers.
 */
package online.milalia.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Passing id 0 lets Room assign the next key on insert.
 */
@Entity
data class SessionDatabaseModel(
    @PrimaryKey(autoGenerate = true)
    val id: Int,
    val startTime: Long,
    val endTime: Long,
    val isQuestComplete: Boolean = false,
    val questLevelId: Int = 0,
    val questTaskId: Int = 0,
    val activeTimeMs: Long = 0L,
)
