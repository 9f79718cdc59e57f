/*
 * Builds one attempt row from a session id, start and end times and an optional deflection, then
 * inserts it through the try DAO. The accuracy is read from local storage.
 */
package online.milalia.use_case

import online.milalia.core.data.LocalStorageService
import online.milalia.core.data.accuracy
import online.milalia.core.data.selectedHand
import online.milalia.core.utils.Hand
import online.milalia.database.TimeDatabase
import online.milalia.database.TryDatabaseModel

class AddAttemptUseCase(
    private val database: TimeDatabase,
    private val localStorageService: LocalStorageService
) {

    /**
     * Default arguments are evaluated on each call. So an omitted hand is the stored selected hand
     * at that moment, and toleranceMs defaults to 0.
     */
    suspend operator fun invoke(
        sessionId: Int,
        startTime: Long,
        endTime: Long,
        deflectionMs: Long?,
        hand: Hand = localStorageService.selectedHand,
        toleranceMs: Int = 0
    ) {

        // Accuracy is stored as its enum ordinal and hand as its value field. The id is always
        // passed as 0.
        val attempt = TryDatabaseModel(
            id = 0,
            sessionId = sessionId,
            startTime = startTime,
            endTime = endTime,
            deflection = deflectionMs,
            accuracy = localStorageService.accuracy.ordinal,
            hand = hand.value,
            toleranceMs = toleranceMs
        )

        database.tryDao().insert(attempt)
    }
}
