/*
 * Builds the app's Koin dependency graph. One database comes from the Android application, and one
 * storage service sits over it. The no-op telemetry reporters, the two network APIs and the
 * leaderboard sync manager are singletons, there are four view models, and the use cases are
 * factories. Koin resolves each get() lazily when an instance is first requested, so the order of
 * declarations inside the block does not matter. Every requested type must still be registered in
 * a loaded module, or resolution throws at that point.
 */
package online.milalia.core

import org.koin.android.ext.koin.androidApplication
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.bind
import org.koin.dsl.module
import online.milalia.core.data.LocalStorageService
import online.milalia.core.data.LocalStorageServiceContract
import online.milalia.core.services.VibrationService
import online.milalia.core.telemetry.AnalyticsReporter
import online.milalia.core.telemetry.CrashReporter
import online.milalia.core.telemetry.NoOpAnalyticsReporter
import online.milalia.core.telemetry.NoOpCrashReporter
import online.milalia.core.update.UpdateApi
import online.milalia.database.TimeDatabase
import online.milalia.features.leaderboard.data.LeaderboardApi
import online.milalia.features.leaderboard.domain.usecase.LeaderboardSyncManager
import online.milalia.features.leaderboard.ui.LeaderboardViewModel
import online.milalia.features.main.domain.usecase.GetLogAttemptsUseCase
import online.milalia.features.main.domain.usecase.MainMetricsUseCase
import online.milalia.features.main.domain.usecase.SerenityBalanceUseCase
import online.milalia.features.main.ui.MainViewModel
import online.milalia.features.settings.ui.SettingsViewModel
import online.milalia.features.settings.ui.use_case.SetBeatsPerSecondUseCase
import online.milalia.features.settings.ui.use_case.SettingsUseCases
import online.milalia.features.settings.ui.use_case.SwitchSoundModeUseCase
import online.milalia.features.settings.ui.use_case.SwitchVibrationModeUseCase
import online.milalia.features.stats.domain.usecase.AnalyticsUseCase
import online.milalia.features.stats.domain.usecase.ExportToExcelUseCase
import online.milalia.features.stats.domain.usecase.StatUseCases
import online.milalia.features.stats.domain.usecase.TotalDaysCount
import online.milalia.features.stats.domain.usecase.YourAnrUseCase
import online.milalia.features.stats.ui.StatsViewModel
import online.milalia.use_case.AddAttemptUseCase
import online.milalia.use_case.AddSessionUseCase
import online.milalia.use_case.CalculateScmUseCase
import online.milalia.use_case.ContextUseCase
import online.milalia.use_case.DetectErrorPatternsUseCase
import online.milalia.use_case.GetCurrentSessionIdUseCase
import online.milalia.use_case.GetQuestSummaryUseCase
import online.milalia.use_case.GetSessionComparisonUseCase
import online.milalia.use_case.MarkSessionQuestCompleteUseCase
import online.milalia.use_case.RecalculateScmUseCase
import online.milalia.use_case.SaveScmAfterAttemptUseCase
import online.milalia.use_case.UpdateSessionUseCase

val appModule = module {

    // androidApplication() needs the Android context to have been registered when Koin started.
    // The database is created once, on first request, and shared by the storage service, the sync
    // manager and the view models that ask for TimeDatabase.
    single { androidApplication().provideTimeDatabase() }

    // Registered under both the concrete class and the contract, so get<LocalStorageService>() and
    // get<LocalStorageServiceContract>() resolve to the same single instance.
    single {
        LocalStorageService(get())
    } bind LocalStorageServiceContract::class

    // Every consumer receives these no-op reporters, so changing the binding here changes
    // reporting app-wide.
    single { NoOpAnalyticsReporter() } bind AnalyticsReporter::class
    single { NoOpCrashReporter() } bind CrashReporter::class

    // The get calls are positional and must stay in the constructor's parameter order.
    viewModel {
        // Each MainViewModel gets its own use case instances from the factories below. It shares
        // the storage service, database, sync manager, reporter and update API singletons with the
        // rest of the graph.
        MainViewModel(
            get<ContextUseCase>(),
            get<LocalStorageService>(),
            get<AddAttemptUseCase>(),
            get<AddSessionUseCase>(),
            get<GetCurrentSessionIdUseCase>(),
            get<UpdateSessionUseCase>(),
            get<VibrationService>(),
            get<YourAnrUseCase>(),
            get<SaveScmAfterAttemptUseCase>(),
            get<MainMetricsUseCase>(),
            get<SerenityBalanceUseCase>(),
            get<GetLogAttemptsUseCase>(),
            get<MarkSessionQuestCompleteUseCase>(),
            get<DetectErrorPatternsUseCase>(),
            get<GetQuestSummaryUseCase>(),
            get<GetSessionComparisonUseCase>(),
            get<TimeDatabase>(),
            get<LeaderboardSyncManager>(),
            get<AnalyticsReporter>(),
            get<UpdateApi>(),
        )
    }

    viewModel {
        // SettingsUseCases and ExportToExcelUseCase come from factories, so each settings view
        // model gets its own copies, while the storage, database and LeaderboardApi are shared
        // singletons.
        SettingsViewModel(
            get<ContextUseCase>(),
            get<SettingsUseCases>(),
            get<LocalStorageService>(),
            get<TimeDatabase>(),
            get<ExportToExcelUseCase>(),
            get<TotalDaysCount>(),
            get<LeaderboardApi>(),
        )
    }

    viewModel {
        // RecalculateScmUseCase is injected separately from StatUseCases. Through its factory it
        // gets a CalculateScmUseCase instance distinct from the one inside any
        // SaveScmAfterAttemptUseCase.
        StatsViewModel(
            get<ContextUseCase>(),
            get<StatUseCases>(),
            get<RecalculateScmUseCase>(),
            get<LocalStorageService>()
        )
    }

    viewModel {
        LeaderboardViewModel(get<LocalStorageService>(), get<LeaderboardApi>())
    }

    // A single instance, so both view models and the sync manager share one LeaderboardApi.
    single { LeaderboardApi() }
    // Within this module only MainViewModel requests UpdateApi, and it always receives this one
    // instance.
    single { UpdateApi() }

    single {
        // Declared single, so every MainViewModel that is created gets the same manager, which
        // works on the same database, storage and LeaderboardApi as the other singletons.
        LeaderboardSyncManager(get<TimeDatabase>(), get<LocalStorageService>(), get<LeaderboardApi>())
    }

    // Factories build a fresh use case on every injection, so no state is shared between the view
    // models that use them.
    factory { ContextUseCase(get()) }
    factory { AddAttemptUseCase(get(), get()) }
    factory { AddSessionUseCase(get()) }
    factory { GetCurrentSessionIdUseCase(get()) }
    factory {
        // The untyped get() calls are inferred from the constructor parameter types. Each one
        // resolves to whatever definition is registered for that type, and fails if none is.
        SettingsUseCases(get(), get(), get())
    }
    factory { SwitchSoundModeUseCase(get()) }
    factory { SwitchVibrationModeUseCase(get()) }
    factory { SetBeatsPerSecondUseCase(get()) }
    factory {
        StatUseCases(get(), get(), get())
    }
    factory { YourAnrUseCase(get(), get()) }
    factory { ExportToExcelUseCase(get(), get()) }
    factory { TotalDaysCount(get()) }
    factory { AnalyticsUseCase(get(), get()) }
    factory { UpdateSessionUseCase(get()) }
    factory { MarkSessionQuestCompleteUseCase(get()) }
    // This use case takes no dependencies, so each injection is simply a new object with no link
    // to the graph.
    factory { DetectErrorPatternsUseCase() }
    factory { GetQuestSummaryUseCase(get()) }
    factory { GetSessionComparisonUseCase(get()) }
    factory { CalculateScmUseCase() }
    // The explicit type selects the CalculateScmUseCase factory, which creates a new calculator
    // for each build.
    factory { SaveScmAfterAttemptUseCase(get(), get(), get<CalculateScmUseCase>()) }
    factory { RecalculateScmUseCase(get(), get(), get<CalculateScmUseCase>()) }
    factory { MainMetricsUseCase(get(), get()) }
    factory { SerenityBalanceUseCase(get()) }
    // Like the other factories here, this builds a new GetLogAttemptsUseCase for each
    // MainViewModel that is created, resolving both arguments again each time.
    factory { GetLogAttemptsUseCase(get(), get()) }
}
