/*
 * Writes an edited session back to the database through the session DAO, passing only its id, end
 * time and active time.
 */
package online.milalia.use_case

import online.milalia.database.SessionDatabaseModel
import online.milalia.database.TimeDatabase

class UpdateSessionUseCase(
    private val database: TimeDatabase
){
    /**
     * Обновляет данные существующей сессии
     * @param value - обновленная модель сессии
     */
    suspend operator fun invoke(value: SessionDatabaseModel) {
        // Fields of the model other than these three are not passed, so changes to them are not
        // saved by this call.
        database.sessionDao().updateSessionTimes(
            id = value.id,
            endTime = value.endTime,
            activeTimeMs = value.activeTimeMs,
        )

    }

}
