/*
 * Sets the quest-complete flag of the given session to true in the database.
 */
package online.milalia.use_case

import online.milalia.database.TimeDatabase

class MarkSessionQuestCompleteUseCase(private val database: TimeDatabase) {

    suspend operator fun invoke(sessionId: Int) {
        database.sessionDao().updateQuestComplete(sessionId, true)
    }
}
