/*
 * Declares the state holder for the main screen, a view model typed by MainContract's event, state
 * and effect types. All collaborators are lateinit fields, so reading any of them before it is
 * assigned throws UninitializedPropertyAccessException. Timing, stopwatch, dithering and
 * screen-activity fields hold mutable state, and they start from zero, null or false.
 */
package ru.velterel.timemvp.features.main.ui

import android.media.AudioManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.text.DecimalFormat
import kotlinx.coroutines.Job
import ru.velterel.timemvp.core.BaseViewModel
import ru.velterel.timemvp.core.data.LocalStorageService
import ru.velterel.timemvp.core.services.VibrationService
import ru.velterel.timemvp.core.telemetry.AnalyticsReporter
import ru.velterel.timemvp.core.utils.CheerUpTrigger
import ru.velterel.timemvp.core.utils.Quest
import ru.velterel.timemvp.database.TimeDatabase
import ru.velterel.timemvp.features.leaderboard.domain.usecase.LeaderboardSyncManager
import ru.velterel.timemvp.features.main.domain.usecase.GetLogAttemptsUseCase
import ru.velterel.timemvp.features.main.domain.usecase.MainMetricsUseCase
import ru.velterel.timemvp.features.main.domain.usecase.SerenityBalanceUseCase
import ru.velterel.timemvp.features.stats.domain.usecase.YourAnrUseCase
import ru.velterel.timemvp.ui_lib.stop_watch.StopWatch
import ru.velterel.timemvp.use_case.AddAttemptUseCase
import ru.velterel.timemvp.use_case.AddSessionUseCase
import ru.velterel.timemvp.use_case.ContextUseCase
import ru.velterel.timemvp.use_case.DetectErrorPatternsUseCase
import ru.velterel.timemvp.use_case.GetCurrentSessionIdUseCase
import ru.velterel.timemvp.use_case.GetQuestSummaryUseCase
import ru.velterel.timemvp.use_case.GetSessionComparisonUseCase
import ru.velterel.timemvp.use_case.MarkSessionQuestCompleteUseCase
import ru.velterel.timemvp.use_case.SaveScmAfterAttemptUseCase
import ru.velterel.timemvp.use_case.UpdateSessionUseCase

/**
 * Inherits its event, state and effect handling contract from BaseViewModel through the three
 * MainContract type arguments.
 */
class MainViewModel :
    BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>() {

    private lateinit var context: ContextUseCase
    private lateinit var localStorage: LocalStorageService
    private lateinit var addAttempt: AddAttemptUseCase
    private lateinit var addSession: AddSessionUseCase
    private lateinit var getCurrentSessionId: GetCurrentSessionIdUseCase
    private lateinit var updateSession: UpdateSessionUseCase
    private lateinit var vibrationService: VibrationService
    private lateinit var yourAnrUseCase: YourAnrUseCase
    private lateinit var saveScmAfterAttempt: SaveScmAfterAttemptUseCase
    private lateinit var mainMetricsUseCase: MainMetricsUseCase
    private lateinit var serenityBalanceUseCase: SerenityBalanceUseCase
    private lateinit var getLogAttempts: GetLogAttemptsUseCase
    private lateinit var markSessionQuestComplete: MarkSessionQuestCompleteUseCase
    private lateinit var detectErrorPatterns: DetectErrorPatternsUseCase
    private lateinit var getQuestSummary: GetQuestSummaryUseCase
    /**
     * A null value means no session-adding coroutine is held; a held Job can be cancelled or
     * checked with isActive.
     */
    private var pendingAddSession: Job? = null
    private lateinit var getSessionComparison: GetSessionComparisonUseCase
    private lateinit var timeDatabase: TimeDatabase
    private lateinit var leaderboardSync: LeaderboardSyncManager
    private lateinit var analytics: AnalyticsReporter
    /**
     * Declared as a read-only Set, so recording a newly shown trigger means assigning a new set
     * rather than mutating this one.
     */
    private lateinit var shownCheerUps: Set<CheerUpTrigger>
    /**
     * Both timestamps stay at 0 until first assigned, so a zero value means no start has been
     * recorded.
     */
    private var tickStartMs = 0L
    private var attemptStartUptime = 0L

    /**
     * Writes to a Compose MutableState cause composables that read it to recompose.
     */
    private lateinit var _stopwatchTime: MutableState<String>
    /**
     * Typed as read-only State, so holders of this reference can read the value but cannot write
     * it.
     */
    private lateinit var stopwatchTime: State<String>

    /**
     * Nullable, so there may be no stopwatch at all.
     */
    private var stopWatch: StopWatch? = null

    /**
     * Stored as a function, so the placeholder text is recomputed on each call.
     */
    private lateinit var timePlaceholder: () -> String

    private var currentAimTime = 0
    /**
     * DecimalFormat is not synchronized, so this one instance should not be used from several
     * threads at once.
     */
    private lateinit var decimalFormat: DecimalFormat
    private var mainScreenActive = false

    // Последняя обработанная ячейка дизеринга и её значение
    private var lastDitherCellIndex: Int? = null
    private var lastDitherValueMs: Long = 0L
    private lateinit var audioManager: AudioManager
    /**
     * Returns Any, so callers have to check the runtime type before they use the value.
     */
    private lateinit var aimTime: () -> Any
    private lateinit var taskDescription: () -> String
    private lateinit var quest: () -> Quest

    private lateinit var noPhaseTriggers: Set<CheerUpTrigger>
}
