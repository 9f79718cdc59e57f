package online.milalia.use_case

import online.milalia.core.data.LocalStorageService
import online.milalia.database.TimeDatabase

class SaveScmAfterAttemptUseCase(
    private val database: TimeDatabase,
    private val localStorage: LocalStorageService,
    private val calculateScm: CalculateScmUseCase
){
    /**
     * Пересчитывает SCM для центральной из трёх последних попыток (curr) и сохраняет в БД.
     */
    suspend operator fun invoke() {
        val last3 = database.tryDao().getLastThreeAttempts()

        // Нужно минимум 3 попытки: next, curr, prev
        if (last3.size < 3) return

        // Index 0 is treated as the newest, so the list is expected newest first.
        val next = last3[0]
        // The newest attempt has no next yet, so only the one before it can be scored.
        val curr = last3[1]    // для неё считаем SCM
        val prev = last3[2]

        val scm = calculateScm(
            prev = prev,
            curr = curr,
            next = next,
            aimTimeMs = localStorage.getAimTime()
        )

        // Only the middle attempt is updated; the newest keeps its SCM until a later attempt
        // arrives.
        database.tryDao().updateScm(curr.id, scm)
    }

}
