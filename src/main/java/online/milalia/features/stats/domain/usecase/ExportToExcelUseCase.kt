/*
 * Queries statistic rows from the database with the aim time held in local storage and maps each
 * row to an ExcelStatisticState for export. Attempt numbers are not read from the rows. They are
 * rebuilt by counting consecutive rows with the same session number, so correct numbering relies
 * on the DAO returning each session's rows next to each other.
 */
package online.milalia.features.stats.domain.usecase

import online.milalia.core.data.LocalStorageService
import online.milalia.core.data.aimTime
import online.milalia.core.utils.Accuracy
import online.milalia.database.TimeDatabase
import online.milalia.features.stats.domain.entity.ExcelStatisticEntity
import online.milalia.features.stats.ui.ExcelStatisticState

class ExportToExcelUseCase(
    private val database: TimeDatabase,
    private val localStorage: LocalStorageService
) {
    suspend operator fun invoke(): List<ExcelStatisticState> {
        val list = database.statisticDao().exportToExcel(localStorage.aimTime)

        val excelStatisticStates = mutableListOf<ExcelStatisticState>()
        // The counter starts at 1 and goes back to 1 whenever the next row belongs to a different
        // session.
        var attemptCounter = 1L
        // Each row's accuracy is an ordinal index into Accuracy.entries, and only the abbreviation
        // of that entry is exported.
        list.forEachIndexed { index, item ->
            val excelStatisticState = ExcelStatisticState(
                date = item.date,
                time = item.time,
                sessionNumber = item.sessionNumber,
                attemptNumber = attemptCounter,
                attemptResult = item.attemptResult,
                errorTime = item.errorTime,
                accuracy = Accuracy.entries[item.accuracy].abbr,
                hand = item.hand
            )

            // The last row has no next row, so the counter is left as it is. Example: session
            // numbers 5, 5, 6 get attempts 1, 2, 1.
            if (index < list.size - 1) {
                if (item.sessionNumber == list[index + 1].sessionNumber) {
                    attemptCounter++
                } else {
                    attemptCounter = 1L
                }

            }
            excelStatisticStates.add(excelStatisticState)
        }

        return excelStatisticStates
    }
}
