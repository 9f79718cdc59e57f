/*
 * Bundles the stats use cases into one value for passing to callers.
 */
package ru.velterel.timemvp.features.stats.domain.usecase

data class StatUseCases(
    val exportToExcelUseCase: ExportToExcelUseCase,

    val totalDaysCount: TotalDaysCount,
    val analyticsUseCase: AnalyticsUseCase
)
