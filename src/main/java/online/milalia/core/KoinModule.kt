package online.milalia.core

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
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

@Volatile
private var timeDatabase: TimeDatabase? = null

/**
 * The one process-wide database, shared by Koin, PlayDataProvider and LegacyImporter; a provider
 * may ask for it before Application.onCreate has started Koin.
 */
fun Context.provideTimeDatabase(): TimeDatabase = timeDatabase ?: synchronized(TimeDatabase::class) {
    // The migrations must form an unbroken chain from 1 up to the database's current version.
    // No destructive fallback is set, so a missing step makes Room fail on open rather than
    // drop user data. Every schema version bump needs a new Migration added to this list.
    timeDatabase ?: Room.databaseBuilder(applicationContext, TimeDatabase::class.java, "time_database.db")
        .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7)
        .build()
        .also { timeDatabase = it }
}

val appModule = module {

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
    single { UpdateApi() }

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
