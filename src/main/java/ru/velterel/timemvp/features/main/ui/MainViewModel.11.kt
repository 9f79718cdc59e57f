/*
 * Builds the main screen's state for the victory moment, inside a view model whose first state
 * takes its edit and guest flags from the config. Both helpers are extensions on
 * MainContract.State that return a copy and change nothing in place, so a caller must apply the
 * result. One helper only queues a cheer-up, while the other stages the completion stats and
 * congratulation text.
 */
package ru.velterel.timemvp.features.main.ui

import ru.velterel.timemvp.core.BaseViewModel
import ru.velterel.timemvp.core.utils.CheerUpTrigger
import ru.velterel.timemvp.features.main.domain.QuestCompletionStats

/**
 * config and eventsRepository have no val, so they can be read only while the object is built;
 * every other dependency stays as a property.
 */
class MainViewModel(
    config: MainConfig,
    private val addEventUseCase: AddEventUseCase,
    private val updateEventUseCase: UpdateEventUseCase,
    private val deleteEventUseCase: DeleteEventUseCase,
    private val prefsRepository: PreferencesRepository,
    private val cloudSyncUseCase: CloudSyncUseCase,
    private val cloudConfigRepo: ru.velterel.timemvp.features.main.domain.CloudConfigRepository,
    eventsRepository: ru.velterel.timemvp.features.main.domain.EventsRepository,
    private val getSessionStatsUseCase: ru.velterel.timemvp.features.main.domain.GetSessionStatsUseCase,
    private val checkAchievementsUseCase: ru.velterel.timemvp.features.main.domain.CheckAchievementsUseCase,
    private val recordAchievementEarnedUseCase: ru.velterel.timemvp.features.main.domain.RecordAchievementEarnedUseCase,
    private val getAchievementRecordsUseCase: ru.velterel.timemvp.features.main.domain.GetAchievementRecordsUseCase,
    private val archiveRepository: ru.velterel.timemvp.features.main.domain.ArchiveRepository,
) : BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>(
    MainContract.State(isEditable = config.isEditable, isGuest = config.isGuest)
) {

    // ── Victory: apply states ─────────────────────────────────────────────────

    // Victory reached right after a sub-quest step back: only the cheer-up is queued.
    private fun MainContract.State.checkVictoryCheerState(
        cheerEnabled: Boolean,
    ): MainContract.State = copy(
        showVictoryCheerUp    = true,
        pendingVictoryCheerUp = if (cheerEnabled) CheerUpTrigger.AFTER_SUBQUEST_STEPBACK
                                else CheerUpTrigger.NONE,
    )

    /**
     * Unlike the cheer-only helper, this one uses the caller's trigger as given (NONE included)
     * and checks no setting. showVictoryCheerUp keeps the receiver's value.
     */
    private fun MainContract.State.checkVictoryStatsState(
        completionStats: QuestCompletionStats,
        pendingTrigger: CheerUpTrigger,
        inNGapNote: Boolean,
    ): MainContract.State = copy(
        pendingCongratulationText = completionStats.congratulationText,
        pendingCompletionStats    = completionStats,
        showVictoryCongrats       = true,
        pendingVictoryCheerUp     = pendingTrigger,
        isInNGapNote              = inNGapNote,
    )
}
