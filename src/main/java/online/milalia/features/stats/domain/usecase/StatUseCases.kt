package online.milalia.features.stats.domain.usecase

/**
 * Groups the statistics use cases so they can be passed around as one object.
 */
data class StatUseCases(
    val exportToExcelUseCase: ExportToExcelUseCase,
    val totalDaysCount: TotalDaysCount,
    val analyticsUseCase: AnalyticsUseCase
)
