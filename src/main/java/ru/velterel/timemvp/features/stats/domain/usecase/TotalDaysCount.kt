/*
 * Reads the total day count from the statistic DAO, converts it to Long and returns it as a
 * decimal string.
 */
package ru.velterel.timemvp.features.stats.domain.usecase

import ru.velterel.timemvp.database.TimeDatabase

class TotalDaysCount(
    private val database: TimeDatabase
) {
    suspend operator fun invoke(): String {
        val roomStatistic = database.statisticDao()
        return roomStatistic.getTotalDaysCount().toLong().toString()
    }
}
