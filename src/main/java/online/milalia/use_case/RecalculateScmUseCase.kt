package online.milalia.use_case

import online.milalia.core.data.LocalStorageService
import online.milalia.core.data.isScmRecalculated
import online.milalia.database.TimeDatabase

class RecalculateScmUseCase(
    private val database: TimeDatabase,
    private val localStorage: LocalStorageService,
    private val calculateScm: CalculateScmUseCase
){
    /**
     * Пересчитывает SCM для всех попыток в БД (однократно)
     * SCM для среднего попытки = CalculateScmUseCase(предыдущая, текущая, следующая)
     * Крайние попытки (первая и последняя) получают SCM = 0
     */
    suspend operator fun invoke() {
        // Runs at most once: after the flag is set, later calls return without reading the
        // database.
        if (localStorage.isScmRecalculated) return

        // Sorting by start time makes neighbours in the list adjacent attempts in time, so each
        // middle attempt gets its real previous and next.
        val attempts = database.tryDao().getAllAttempts().sortedBy { it.startTime }

        // Нужно минимум 3 попытки для расчёта
        if (attempts.size < 3) {
            // Marked as done even with fewer than three attempts, so this pass never runs again;
            // later SCM values come only from per-attempt saves.
            localStorage.markScmRecalculated()
            return
        }

        val aimTime = localStorage.getAimTime()

        // Пересчитываем для всех попыток кроме первой и последней
        for (i in 1 until attempts.size - 1) {
            val scm = calculateScm(
                prev = attempts[i - 1],
                curr = attempts[i],
                next = attempts[i + 1],
                aimTimeMs = aimTime
            )
            database.tryDao().updateScm(attempts[i].id, scm)
        }

        // Крайние попытки — SCM = 0
        database.tryDao().updateScm(attempts.first().id, 0.0)
        database.tryDao().updateScm(attempts.last().id, 0.0)

        // Set only after every update succeeds, so a failure midway leaves the pass to run again
        // on the next call.
        localStorage.markScmRecalculated()
    }

}
