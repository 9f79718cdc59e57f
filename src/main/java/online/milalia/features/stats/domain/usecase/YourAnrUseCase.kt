/*
 * Asks the statistics DAO for the total ARN value for the aim time currently held in local
 * storage, which is read again on each call.
 */
package online.milalia.features.stats.domain.usecase

import online.milalia.core.data.LocalStorageService
import online.milalia.core.data.aimTime
import online.milalia.database.TimeDatabase

class YourAnrUseCase(
    private val database: TimeDatabase,
    private val localStorage: LocalStorageService
) {
    suspend operator fun invoke(): Double {
        return database.statisticDao().getTotalARN(localStorage.aimTime)
    }
}
