/*
 * Fetches the total day count from the statistics DAO and returns it as text by calling toString.
 */
package online.milalia.features.stats.domain.usecase

import online.milalia.database.TimeDatabase

class TotalDaysCount(
    private val database: TimeDatabase
) {
    suspend operator fun invoke(): String{
        return  database.statisticDao().getTotalDaysCount().toString()
    }
}
