package online.milalia.features.main.ui

import online.milalia.core.BaseViewModel
import online.milalia.core.utils.CheerUpTrigger
import online.milalia.features.main.domain.QuestCompletionStats

/**
 * Starts at InitialLocation.HOME unless a caller passes another location.
 */
class MainViewModel(
    private val initialLocation: InitialLocation = InitialLocation.HOME,
) : BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>() {

    /**
     * State helpers here only copy the given State and never touch the event stream. The step-back
     * helper always sets cheerUpEnabled to true, even when cheerEnabled is false; only the pending
     * trigger then falls back to NONE. The completion helper takes its congratulation text from
     * the stats passed in.
     */
    companion object {
        /**
         * Только меняет cheerUpEnabled + pendingCheerUpTrigger.
         * Позиция/список квестов НЕ пересоздаётся → нет ложного completion.
         */
        private fun setStepBackCheerUpState(
            state: MainContract.State,
            cheerEnabled: Boolean,
        ) = state.copy(
            cheerUpEnabled = true,
            pendingCheerUpTrigger = if (cheerEnabled) CheerUpTrigger.AFTER_SUBQUEST_STEPBACK else CheerUpTrigger.NONE
        )

        /**
         * Отмечает квест завершённым и сохраняет статистику с текстом поздравления.
         */
        private fun setCompletionState(
            state: MainContract.State,
            completionStats: QuestCompletionStats,
            inNGapNote: Boolean,
            pendingTrigger: CheerUpTrigger,
        ) = state.copy(
            isQuestFinished = true,
            congratulationText = completionStats.getCongratulationText(),
            completionStats = completionStats,
            pendingCheerUpTrigger = pendingTrigger,
            inNGapNote = inNGapNote
        )

    }
}
