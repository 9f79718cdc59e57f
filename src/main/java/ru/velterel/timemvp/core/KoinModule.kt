package ru.velterel.timemvp.core

import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.bind
import org.koin.dsl.module
import ru.velterel.timemvp.core.data.LocalStorageService
import ru.velterel.timemvp.core.data.LocalStorageServiceContract
import ru.velterel.timemvp.core.services.VibrationService
import ru.velterel.timemvp.core.telemetry.AnalyticsReporter
import ru.velterel.timemvp.core.telemetry.CrashReporter
import ru.velterel.timemvp.core.telemetry.NoOpAnalyticsReporter
import ru.velterel.timemvp.core.telemetry.NoOpCrashReporter
import ru.velterel.timemvp.database.TimeDatabase
import ru.velterel.timemvp.features.leaderboard.data.LeaderboardApi
import ru.velterel.timemvp.features.leaderboard.domain.usecase.LeaderboardSyncManager
import ru.velterel.timemvp.features.leaderboard.ui.LeaderboardViewModel
import ru.velterel.timemvp.features.main.domain.usecase.GetLogAttemptsUseCase
import ru.velterel.timemvp.features.main.domain.usecase.MainMetricsUseCase
import ru.velterel.timemvp.features.main.domain.usecase.SerenityBalanceUseCase
import ru.velterel.timemvp.features.main.ui.MainViewModel
import ru.velterel.timemvp.features.settings.ui.SettingsViewModel
import ru.velterel.timemvp.features.settings.ui.use_case.SetBeatsPerSecondUseCase
import ru.velterel.timemvp.features.settings.ui.use_case.SettingsUseCases
import ru.velterel.timemvp.features.settings.ui.use_case.SwitchSoundModeUseCase
import ru.velterel.timemvp.features.settings.ui.use_case.SwitchVibrationModeUseCase
import ru.velterel.timemvp.features.stats.domain.usecase.AnalyticsUseCase
import ru.velterel.timemvp.features.stats.domain.usecase.ExportToExcelUseCase
import ru.velterel.timemvp.features.stats.domain.usecase.StatUseCases
import ru.velterel.timemvp.features.stats.domain.usecase.TotalDaysCount
import ru.velterel.timemvp.features.stats.domain.usecase.YourAnrUseCase
import ru.velterel.timemvp.features.stats.ui.StatsViewModel
import ru.velterel.timemvp.use_case.AddAttemptUseCase
import ru.velterel.timemvp.use_case.AddSessionUseCase
import ru.velterel.timemvp.use_case.CalculateScmUseCase
import ru.velterel.timemvp.use_case.ContextUseCase
import ru.velterel.timemvp.use_case.DetectErrorPatternsUseCase
import ru.velterel.timemvp.use_case.GetCurrentSessionIdUseCase
import ru.velterel.timemvp.use_case.GetQuestSummaryUseCase
import ru.velterel.timemvp.use_case.GetSessionComparisonUseCase
import ru.velterel.timemvp.use_case.MarkSessionQuestCompleteUseCase
import ru.velterel.timemvp.use_case.RecalculateScmUseCase
import ru.velterel.timemvp.use_case.SaveScmAfterAttemptUseCase
import ru.velterel.timemvp.use_case.UpdateSessionUseCase

private val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite cannot add a NOT NULL column to existing rows without a DEFAULT. Every attempt
        // stored before this version reads as 'RIGHT'.
        db.execSQL("ALTER TABLE TryDatabaseModel ADD COLUMN hand TEXT NOT NULL DEFAULT 'RIGHT'")
    }
}

private val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Nullable with no default, so attempts from before this version have a null scm.
        db.execSQL("ALTER TABLE TryDatabaseModel ADD COLUMN scm REAL")
    }
}

private val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The flag is stored as INTEGER 0/1, and all earlier sessions start as not complete.
        db.execSQL("ALTER TABLE SessionDatabaseModel ADD COLUMN isQuestComplete INTEGER NOT NULL DEFAULT 0")
    }
}

private val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite ALTER TABLE adds one column per statement, so each column needs its own execSQL.
        // Existing sessions get 0 for both ids.
        db.execSQL("ALTER TABLE SessionDatabaseModel ADD COLUMN questLevelId INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE SessionDatabaseModel ADD COLUMN questTaskId INTEGER NOT NULL DEFAULT 0")
    }
}

private val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Attempts recorded before this version get a tolerance of 0.
        db.execSQL("ALTER TABLE TryDatabaseModel ADD COLUMN toleranceMs INTEGER NOT NULL DEFAULT 0")
    }
}

private val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // A DEFAULT is needed so existing sessions can take the NOT NULL column; the UPDATE below
        // then overwrites the 0.
        db.execSQL("ALTER TABLE SessionDatabaseModel ADD COLUMN activeTimeMs INTEGER NOT NULL DEFAULT 0")
        // Backfill active time from the stored session bounds
        db.execSQL("UPDATE SessionDatabaseModel SET activeTimeMs = CASE WHEN endTime > startTime THEN endTime - startTime ELSE 0 END")
    }
}

val appModule = module {

    single {
        // The migrations must form an unbroken chain from 1 up to the database's current version.
        // No destructive fallback is set, so a missing step makes Room fail on open rather than
        // drop user data. Every schema version bump needs a new Migration added to this list.
        Room.databaseBuilder(androidApplication(), TimeDatabase::class.java, "time_database.db")
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7)
            .build()
    }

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
            get<AnalyticsReporter>()
        )
    }

    viewModel {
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

    single {
        LeaderboardSyncManager(get<TimeDatabase>(), get<LocalStorageService>(), get<LeaderboardApi>())
    }

    // Factories build a fresh use case on every injection, so no state is shared between the view
    // models that use them.
    factory { ContextUseCase(get()) }
    factory { AddAttemptUseCase(get(), get()) }
    factory { AddSessionUseCase(get()) }
    factory { GetCurrentSessionIdUseCase(get()) }
    factory {
        SettingsUseCases(get(), get(), get())
    }
    factory { SwitchSoundModeUseCase(get()) }
    factory { SwitchVibrationModeUseCase(get()) }
    factory { SetBeatsPerSecondUseCase(get()) }
    factory {
        StatUseCases(get(), get(), get())
    }
    // The casts fix the type each get() resolves, since the lambda has no declared parameter types
    // to infer from.
    factory { YourAnrUseCase(get() as TimeDatabase, get() as LocalStorageService) }
    factory { ExportToExcelUseCase(get(), get()) }
    factory { TotalDaysCount(get()) }
    factory { AnalyticsUseCase(get(), get()) }
    factory { UpdateSessionUseCase(get()) }
    factory { MarkSessionQuestCompleteUseCase(get()) }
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
    factory { GetLogAttemptsUseCase(get(), get()) }
}
