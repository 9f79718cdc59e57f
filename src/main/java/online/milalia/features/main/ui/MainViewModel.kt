package online.milalia.features.main.ui

import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import java.text.DecimalFormat
import kotlinx.coroutines.Job
import online.milalia.R
import online.milalia.core.BaseViewModel
import online.milalia.core.data.LocalStorageService
import online.milalia.core.services.VibrationService
import online.milalia.core.telemetry.AnalyticsReporter
import online.milalia.core.update.UpdateApi
import online.milalia.core.utils.CheerUpTrigger
import online.milalia.core.utils.Quest
import online.milalia.database.TimeDatabase
import online.milalia.features.leaderboard.domain.usecase.LeaderboardSyncManager
import online.milalia.features.main.domain.usecase.GetLogAttemptsUseCase
import online.milalia.features.main.domain.usecase.MainMetricsUseCase
import online.milalia.features.main.domain.usecase.SerenityBalanceUseCase
import online.milalia.features.stats.domain.usecase.YourAnrUseCase
import online.milalia.ui_lib.stop_watch.StopWatch
import online.milalia.use_case.AddAttemptUseCase
import online.milalia.use_case.AddSessionUseCase
import online.milalia.use_case.ContextUseCase
import online.milalia.use_case.DetectErrorPatternsUseCase
import online.milalia.use_case.GetCurrentSessionIdUseCase
import online.milalia.use_case.GetQuestSummaryUseCase
import online.milalia.use_case.GetSessionComparisonUseCase
import online.milalia.use_case.MarkSessionQuestCompleteUseCase
import online.milalia.use_case.SaveScmAfterAttemptUseCase
import online.milalia.use_case.UpdateSessionUseCase

class MainViewModel(
    private val context: ContextUseCase,
    private val localStorage: LocalStorageService,
    private val addAttempt: AddAttemptUseCase,
    private val addSession: AddSessionUseCase,
    private val getCurrentSessionId: GetCurrentSessionIdUseCase,
    private val updateSession: UpdateSessionUseCase,
    private val vibrationService: VibrationService,
    private val yourAnrUseCase: YourAnrUseCase,
    private val saveScmAfterAttempt: SaveScmAfterAttemptUseCase,
    private val mainMetricsUseCase: MainMetricsUseCase,
    private val serenityBalanceUseCase: SerenityBalanceUseCase,
    private val getLogAttempts: GetLogAttemptsUseCase,
    private val markSessionQuestComplete: MarkSessionQuestCompleteUseCase,
    private val detectErrorPatterns: DetectErrorPatternsUseCase,
    private val getQuestSummary: GetQuestSummaryUseCase,
    internal val getSessionComparison: GetSessionComparisonUseCase,
    private val timeDatabase: TimeDatabase,
    private val leaderboardSync: LeaderboardSyncManager,
    private val analytics: AnalyticsReporter,
    private val updateApi: UpdateApi,
) : BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>() {
    /**
     * -1 means no dither value has been recorded yet. Any real elapsed time is zero or more, so
     * the first comparison always differs.
     */
    private var lastDitherValueMs = -1L
    private var lastDitherCellIndex: Int? = null

    /**
     * A trigger stays in this set once shown, so each cheer-up appears at most once for the life
     * of this view model.
     */
    private val shownCheerUps = mutableSetOf<CheerUpTrigger>()
    private var attemptStartUptime = 0L
    /**
     * -1 marks that no tick has started. Compare against this sentinel, not zero, because zero can
     * be a real start value.
     */
    private var tickStartMs: Long = -1L
    /**
     * Holds the in-flight session insert so a later call can cancel it or wait for it instead of
     * starting a second, duplicate insert.
     */
    private var pendingAddSession: Job? = null
    private var mainScreenActive = false

    private val _stopwatchTime: MutableState<String> = mutableStateOf("0:00:00")
    val stopwatchTime: State<String> = _stopwatchTime
    private var stopWatch: StopWatch? = null

    private val timePlaceholder: () -> String = { context.getString(R.string.time_placeholder) }
    private var currentAimTime: Int = 0
    /**
     * "#.###" keeps at most three decimals and drops trailing zeros, so 1.5 prints as "1.5" and
     * 2.0 prints as "2".
     */
    private val decimalFormat = DecimalFormat("#.###")
    private val audioManager: AudioManager = context.audioManager
    /**
     * Read on every call rather than cached, so a changed preference shows up on the next read.
     * The type is Any, so callers must check or cast the result before doing arithmetic on it.
     */
    private val aimTime: () -> Any = {
        context.getInt(ContextUseCase.Companion.PreferenceKey.AIM_TIME_KEY)
    }
    private val taskDescription: () -> String = { context.getString(ContextUseCase.Companion.PreferenceKey.TASK_DESCRIPTION) }
    /**
     * Falls back to ContextUseCase.DEFAULT_QUEST_KEY when no quest is stored, and to
     * Quest.QUEST_20 when the stored action matches no Quest entry, so this never yields null.
     */
    private val quest: () -> Quest = {
        Quest.entries.find { it.action == context.getString(ContextUseCase.Companion.PreferenceKey.QUEST, ContextUseCase.DEFAULT_QUEST_KEY) } ?: Quest.QUEST_20
    }
    private val noPhaseTriggers = setOf(
        CheerUpTrigger.APP_LAUNCH,
        CheerUpTrigger.FIRST_SHOT,
        CheerUpTrigger.AFTER_3_MISSES,
    )
    /**
     * Players are kept here so they can be stopped and released later. If they are not released,
     * their native audio resources stay held.
     */
    private val activeSoundPlayers = mutableListOf<MediaPlayer>()

}
