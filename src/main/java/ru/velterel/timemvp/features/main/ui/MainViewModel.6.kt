/*
 * Builds successive MainContract.State values for a stopwatch-style timing screen. Each private
 * helper takes a state and returns a copy with one group of fields changed, leaving every other
 * field as it was. Several helpers call the injected taskDescription and quest functions again,
 * along with methods such as aimTimeFormatted and isInSubquest, so those values are recomputed
 * each time a state is built. The started helpers read the period filter and displayed attempts
 * from viewState.value, not from the state passed in, so their result depends on the state
 * BaseViewModel currently holds.
 */
package ru.velterel.timemvp.features.main.ui

import kotlin.random.Random
import ru.velterel.timemvp.core.BaseViewModel
import ru.velterel.timemvp.core.data.LocalStorageService
import ru.velterel.timemvp.core.utils.Accuracy
import ru.velterel.timemvp.core.utils.ButtonResultType
import ru.velterel.timemvp.core.utils.CheerUpTrigger
import ru.velterel.timemvp.core.utils.ErrorPattern
import ru.velterel.timemvp.core.utils.PeriodFilter
import ru.velterel.timemvp.core.utils.Quest
import ru.velterel.timemvp.core.utils.StopWatchCycle

/**
 * taskDescription and quest are functions rather than values, so each helper that calls them gets
 * their current result instead of one fixed when the view model was built; localStorage is read
 * only for the selected hand.
 */
class MainViewModel(
    private val localStorage: LocalStorageService,
    private val taskDescription: () -> String,
    private val quest: () -> Quest,
) : BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>() {

    // ─── GENERATION HELPERS ───

    private fun runningState(questMismatch: Boolean, startTime: Long, state: MainContract.State): MainContract.State {
        // A quest change drops the previous session and attempts; otherwise they are kept.
        return state.copy(
            buttonState = StopWatchCycle.IS_RUNNING,
            startTime = startTime,
            currentSession  = if (questMismatch) null else state.currentSession,
            attempts        = if (questMismatch) emptyList() else state.attempts,
        )
    }

    /** Shifts a raw duration by a random offset within ±ditherHalfMs.
     *  Returns the duration unchanged when ditherHalfMs is not positive. */
    private fun freshDither(ditherHalfMs: Double, rawDuration: Long): Long {
        // Random.nextDouble(from, until) throws when until is not greater than from, so the check
        // on the next line keeps a zero or negative half-width from reaching it; with d = 5.0 and
        // rawDuration = 1000, a draw of 3.4 gives rint(1003.4) = 1003, and rint rounds halves to
        // even, so 1002.5 becomes 1002.
        val d = ditherHalfMs
        return if (d <= 0.0) rawDuration
        else Math.rint(rawDuration + Random.nextDouble(-d, d)).toLong()
    }

    /**
     * startTime is left as runningState set it, so both ends of the run are in the state together.
     */
    private fun stoppedState(endTime: Long, state: MainContract.State): MainContract.State =
        state.copy(buttonState = StopWatchCycle.ON_STOP, endTime = endTime)

    /**
     * Start and end times of -1L mark them as unset. With cheer enabled the pending trigger, its
     * composed bubble text and displayedBits 1 are applied; with it disabled the trigger is NONE,
     * the bubble is empty and displayedBits is 0. Displayed attempts are emptied only under the
     * SESSION period filter and kept otherwise.
     */
    private fun startedWithCheer(cheerEnabled: Boolean, pending: CheerUpTrigger, state: MainContract.State): MainContract.State =
        state.copy(
            attempts          = emptyList(),
            buttonState = StopWatchCycle.ON_START,
            startTime         = -1L,
            endTime           = -1L,
            currentSession    = null,
            showCheerHint     = false,
            buttonResultType  = ButtonResultType.NONE,
            taskDescription   = taskDescription(),
            displayedAttempts = if ((viewState.value).periodFilter == PeriodFilter.SESSION) emptyList() else (viewState.value).displayedAttempts,
            errorPattern      = ErrorPattern.NONE,
            cheerUpTrigger    = if (cheerEnabled) pending else CheerUpTrigger.NONE,
            bubbleText        = if (cheerEnabled) composeBubbleText(pending) else "",
            displayedBits     = if (cheerEnabled) 1 else 0,
            lastCheerUpTrigger = CheerUpTrigger.NONE,
            oddsAccuracy      = aimTimeFormatted(),
            oddsSeconds       = toleranceFormatted(),
            oddsToleranceMs   = toleranceMsForBar(),
            isInSubquest      = isInSubquest(),
            subquestStep      = subquestStep(),
            subquestWindowLimit = currentWindowLimit(),
        )

    /**
     * Resets the run like the other started helpers but leaves taskDescription, the odds fields
     * and the subquest fields as they were, and only clears showResumeHint.
     */
    private fun startedState(state: MainContract.State): MainContract.State =
        state.copy(
            attempts          = emptyList(),
            buttonState = StopWatchCycle.ON_START,
            startTime         = -1L,
            endTime           = -1L,
            currentSession    = null,
            showResumeHint    = false,
            buttonResultType  = ButtonResultType.NONE,
            displayedAttempts = if ((viewState.value).periodFilter == PeriodFilter.SESSION) emptyList() else (viewState.value).displayedAttempts,
            errorPattern      = ErrorPattern.NONE,
        )

    /**
     * cheerCheckPending is taken from the incoming state's failCardData: cheer enabled with
     * failCardData present gives true, while cheer enabled with failCardData null, or cheer
     * disabled, gives false. userTappedNext is cleared so a new tap is needed.
     */
    private fun startedCheerCheck(cheerEnabled: Boolean, state: MainContract.State): MainContract.State =
        state.copy(
            attempts          = emptyList(),
            buttonState = StopWatchCycle.ON_START,
            startTime         = -1L,
            endTime           = -1L,
            currentSession    = null,
            userTappedNext    = false,
            buttonResultType  = ButtonResultType.NONE,
            taskDescription   = taskDescription(),
            displayedAttempts = if ((viewState.value).periodFilter == PeriodFilter.SESSION) emptyList() else (viewState.value).displayedAttempts,
            errorPattern      = ErrorPattern.NONE,
            cheerCheckPending = cheerEnabled && state.failCardData != null,
            oddsAccuracy      = aimTimeFormatted(),
            oddsSeconds       = toleranceFormatted(),
            oddsToleranceMs   = toleranceMsForBar(),
            isInSubquest      = isInSubquest(),
            subquestStep      = subquestStep(),
            subquestWindowLimit = currentWindowLimit(),
        )

    /**
     * Unlike the other started helpers this leaves startTime, endTime and errorPattern untouched
     * and sets wasInvalidated to true; accuracyChanged and accuracySet set it back to false.
     */
    private fun startedWithFlag(state: MainContract.State): MainContract.State =
        state.copy(
            attempts          = emptyList(),
            buttonState       = StopWatchCycle.ON_START,
            currentSession    = null,
            showInvalidatedNotice = false,
            buttonResultType  = ButtonResultType.NONE,
            displayedAttempts = if ((viewState.value).periodFilter == PeriodFilter.SESSION) emptyList() else (viewState.value).displayedAttempts,
            wasInvalidated    = true,
        )

    /**
     * Only the button and timing fields are reset; attempts and currentSession are kept, unlike in
     * the started helpers.
     */
    private fun resetToStart(state: MainContract.State): MainContract.State =
        state.copy(
            buttonState  = StopWatchCycle.ON_START,
            startTime    = -1L,
            endTime      = -1L,
            buttonResultType = ButtonResultType.NONE,
        )

    /**
     * The trigger and bubble text are applied as given, with no cheer-enabled check, and
     * displayedBits is always 1; lastAttempt and completedSpeech are cleared so nothing from the
     * previous accuracy carries over.
     */
    private fun accuracyChanged(nextAccuracy: Accuracy, pending: CheerUpTrigger, bubbleText: String, state: MainContract.State): MainContract.State =
        state.copy(
            accuracy          = nextAccuracy,
            taskDescription   = taskDescription(),
            wasInvalidated    = false,
            lastAttempt       = null,
            cheerUpTrigger    = pending,
            bubbleText        = bubbleText,
            completedSpeech   = "",
            displayedBits     = 1,
            lastCheerUpTrigger = CheerUpTrigger.NONE,
            speechCompleted   = false,
            oddsAccuracy      = aimTimeFormatted(),
            oddsSeconds       = toleranceFormatted(),
            oddsToleranceMs   = toleranceMsForBar(),
            isInSubquest      = isInSubquest(),
            subquestStep      = subquestStep(),
            subquestWindowLimit = currentWindowLimit(),
            quest             = quest(),
        )

    /**
     * Refreshes the same accuracy, quest, odds and subquest fields as accuracyChanged but leaves
     * the cheer trigger, bubble text and displayedBits as they are.
     */
    private fun accuracySet(nextAccuracy: Accuracy, state: MainContract.State): MainContract.State =
        state.copy(
            accuracy        = nextAccuracy,
            taskDescription = taskDescription(),
            wasInvalidated  = false,
            lastAttempt     = null,
            quest           = quest(),
            lastCheerUpTrigger = CheerUpTrigger.NONE,
            speechCompleted = false,
            oddsAccuracy    = aimTimeFormatted(),
            oddsSeconds     = toleranceFormatted(),
            oddsToleranceMs = toleranceMsForBar(),
            isInSubquest    = isInSubquest(),
            subquestStep    = subquestStep(),
            subquestWindowLimit = currentWindowLimit(),
        )

    /**
     * Clearing failCardData and cheerCheckPending consumes the check that startedCheerCheck may
     * have set, so a later start will not flag it again unless new fail card data arrives.
     */
    private fun cheerUpState(cheerEnabled: Boolean, pending: CheerUpTrigger, bubbleText: String, state: MainContract.State): MainContract.State =
        state.copy(
            cheerUpTrigger = if (cheerEnabled) pending else CheerUpTrigger.NONE,
            bubbleText     = if (cheerEnabled) bubbleText else "",
            displayedBits  = if (cheerEnabled) 1 else 0,
            lastCheerUpTrigger = CheerUpTrigger.NONE,
            cheerCheckPending = false,
            failCardData   = null,
        )

    private fun selectHandState(event: MainContract.Event.SelectHand, state: MainContract.State): MainContract.State =
        state.copy(selectedHand = event.hand)

    private fun selectPeriodState(event: MainContract.Event.SelectPeriod, state: MainContract.State): MainContract.State =
        state.copy(periodFilter = event.filter)

    /**
     * The hand is read from localStorage at the moment of the call, replacing whatever the state
     * held.
     */
    private fun handFromStorageState(state: MainContract.State): MainContract.State =
        state.copy(selectedHand = localStorage.selectedHand)

    /**
     * Clears the bubble, speech and displayed bits together, and pendingSpeech becomes null;
     * lastCheerUpTrigger is left as it was.
     */
    private fun clearCheerState(state: MainContract.State): MainContract.State =
        state.copy(
            cheerUpTrigger = CheerUpTrigger.NONE,
            bubbleText     = "",
            completedSpeech = "",
            displayedBits  = 0,
            pendingSpeech  = null,
        )

    /**
     * Only hideTimer changes; every other field keeps its value.
     */
    private fun showTimerState(state: MainContract.State): MainContract.State =
        state.copy(hideTimer = false)

}
