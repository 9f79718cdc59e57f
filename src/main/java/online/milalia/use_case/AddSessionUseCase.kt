/*
 * Inserts a new session row that starts at the given time and is not quest-complete, linked to a
 * quest level and task whose ids default to 0.
 */
package online.milalia.use_case

import online.milalia.database.SessionDatabaseModel
import online.milalia.database.TimeDatabase

class AddSessionUseCase(
    private val database: TimeDatabase
) {

    suspend operator fun invoke(startTime: Long, questLevelId: Int = 0, questTaskId: Int = 0) {
        // endTime is written as 1 at creation, not as a real end time.
        val session = SessionDatabaseModel(
            id = 0,
            startTime = startTime,
            endTime = 1,
            isQuestComplete = false,
            questLevelId = questLevelId,
            questTaskId = questTaskId,
        )

        database.sessionDao().insert(session)
    }
}
