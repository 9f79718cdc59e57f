/*
 * Reads two serenity balances from the statistics DAO in sequence within one suspend call: the
 * all-time total, then the balance since the start of today.
 */
package online.milalia.features.main.domain.usecase

import online.milalia.core.utils.PeriodFilter
import online.milalia.database.TimeDatabase

class SerenityBalanceUseCase(private val database: TimeDatabase) {
    suspend operator fun invoke(): Pair<Double, Double> {
        val total = database.statisticDao().getTotalSerenityBalance()
        val today = database.statisticDao().getDaySerenityBalance(PeriodFilter.TODAY.startTimeMs())
        // Callers read first as the total and second as today's value.
        return total to today
    }
}
