/*
 * Returns the whole session row the DAO reports as current, not just its id, or null when there is
 * none.
 */
package online.milalia.use_case

import online.milalia.database.SessionDatabaseModel
import online.milalia.database.TimeDatabase

class GetCurrentSessionIdUseCase(
    private val database: TimeDatabase
) {

    suspend operator fun invoke(): SessionDatabaseModel? {
        return database.sessionDao().getCurrentSession()
    }
}
