/*
 * Loads statistic rows for the stored aim time through the statistic DAO and maps each one into an
 * ExcelStatisticState, numbering attempts within each session. Numbering relies on rows of the
 * same sessionNumber arriving next to each other; the counter restarts at 1 whenever the following
 * row belongs to a different session. Each accuracy value is used as an index into
 * Accuracy.entries, so it must be a valid ordinal.
 */
package ru.velterel.timemvp.features.stats.domain.usecase

import ru.velterel.timemvp.core.data.LocalStorageService
import ru.velterel.timemvp.core.utils.Accuracy
import ru.velterel.timemvp.database.TimeDatabase
import ru.velterel.timemvp.features.stats.ui.ExcelStatisticState

class ExportToExcelUseCase(
        private val database: TimeDatabase,
        private val localStorage: LocalStorageService,
) {
    suspend operator fun invoke(): List<ExcelStatisticState> {
        val roomStatistic = database.statisticDao()
        val chosenTime = localStorage.getAimTime()
        val results = roomStatistic.exportToExcel(chosenTime)
        val resultList = mutableListOf<ExcelStatisticState>()
        // The counter is advanced only after the current item is built, so each item gets its own
        // number and the step prepares the next row.
        var attemptNumber: Long = 1
        results.forEachIndexed { index, excelStatisticEntity ->
            val item = ExcelStatisticState(
                date = excelStatisticEntity.date,
                time = excelStatisticEntity.time,
                sessionNumber = excelStatisticEntity.sessionNumber,
                attemptNumber = attemptNumber,
                result = excelStatisticEntity.attemptResult,
                errorTime = excelStatisticEntity.errorTime,
                aboutTime = Accuracy.entries[excelStatisticEntity.accuracy].abbr,
                putdownDirection = excelStatisticEntity.hand,
            )
            // The last row has no successor, so the counter is left as is. Example: sessions 5, 5,
            // 6 give attempt numbers 1, 2, 1.
            if (index < results.size - 1) {
                if (excelStatisticEntity.sessionNumber == results[index + 1].sessionNumber) {
                    attemptNumber++
                } else {
                    attemptNumber = 1
                }
            }
            resultList.add(item)
        }
        return resultList
    }

}
