/*
 * Defines the main screen's contract: the events the UI sends, a side-effect type, and the screen
 * state. Event subclasses describe user actions and screen visibility changes. Effect is sealed
 * and declares no subtypes in this file. State is one immutable snapshot in which every field has
 * a default, so State() alone builds a complete initial screen.
 */
package online.milalia.features.main.ui

import online.milalia.core.ViewEvent
import online.milalia.core.ViewSideEffect
import online.milalia.core.ViewState
import online.milalia.core.utils.Accuracy
import online.milalia.core.utils.ButtonResultType
import online.milalia.core.utils.CheerUpTrigger
import online.milalia.core.utils.ErrorPattern
import online.milalia.core.utils.Hand
import online.milalia.core.utils.PeriodFilter
import online.milalia.core.utils.Quest
import online.milalia.core.utils.questList
import online.milalia.core.utils.StopWatchCycle
import online.milalia.database.SessionDatabaseModel
import online.milalia.features.main.domain.BalanceSide
import online.milalia.features.main.domain.DistribBucket
import online.milalia.features.main.domain.FailCardData
import online.milalia.features.main.domain.QuestCompletionStats
import online.milalia.features.main.domain.SessionComparisonStats

/**
 * MainContract holds no fields or methods; it only groups Event, Effect and State under one name.
 */
class MainContract {

    sealed class Event : ViewEvent {
        /**
         * Because StopWatchButton is sealed and Press is its only subtype here, a `when` over
         * StopWatchButton needs just one branch to be exhaustive.
         */
        sealed class StopWatchButton : Event() {
            /**
             * Касание StopWatch: время касания по wall-clock и по uptime, в миллисекундах.
             */
            data class Press(val touchWallMs: Long, val touchUptimeMs: Long) : StopWatchButton()
        }

        /**
         * A data object has a single instance, so events with no payload can be compared with ==
         * and matched directly.
         */
        data object DismissWelcome : Event()

        data class SelectHand(val hand: Hand) : Event()

        data class SelectPeriod(val filter: PeriodFilter) : Event()

        /**
         * OnScreenInactive and OnScreenActive form a pair; the type alone tells which visibility
         * change happened.
         */
        data object OnScreenInactive : Event()

        data object OnScreenActive : Event()

        /**
         * Close is nested inside GreetingView and FailCard, so Event.GreetingView.Close and
         * Event.FailCard.Close are distinct types and a handler cannot confuse them.
         */
        sealed class GreetingView : Event() {
            data object Close : GreetingView()
        }

        sealed class FailCard : Event() {
            data object Close : FailCard()
        }

        /**
         * DismissCheerUp and DismissSessionSummary are top-level objects, unlike the two nested
         * Close events above.
         */
        data object DismissCheerUp : Event()

        data object DismissSessionSummary : Event()
    }

    sealed class Effect : ViewSideEffect

    /**
     * Being a data class, State is changed by copy(...), and any field not named keeps its value.
     * The default currentQuest is read from questList[0] each time State() is built, so an empty
     * questList throws IndexOutOfBoundsException at that point. attempts, displayedAttempts and
     * logBuffer have the same element type but are separate lists, so a change to one is not
     * reflected in the others.
     */
    data class State(
        val yourAnr: String = "",
        val attempts: List<SessionStatisticItemState> = emptyList(),
        val accuracy: Accuracy = Accuracy.MILLISECONDS,
        val taskTitle: String = "",
        val stopWatchState: StopWatchCycle = StopWatchCycle.ON_START,
        val startTime: Long = -1,
        val endTime: Long = -1,
        val showWelcome: Boolean = false,
        val currentSession: SessionDatabaseModel? = null,
        val currentSessionNumber: Int? = null,
        val displayGreetingView: Boolean = false,
        val greetingViewText: String = "",
        val questCompletionStats: QuestCompletionStats? = null,
        val awaitingHurray: Boolean = false,
        val awaitingFailResult: Boolean = false,
        val awaitingSessionResult: Boolean = false,
        val awaitingContractionResult: Boolean = false,
        val currentQuest: Quest = questList[0],
        val selectedHand: Hand = Hand.RIGHT,
        val totalSerenityBalance: Double = 0.0,
        val todaySerenityDelta: Double = 0.0,
        val redCount: Int = 0,
        val blueCount: Int = 0,
        val balanceSide: BalanceSide = BalanceSide.NEUTRAL,
        val trueThreeCount: Int = 0,
        val trueThreeHitRate: Double = 0.0,
        val geomMeanEarlyMs: Double = 0.0,
        val geomMeanLateMs: Double = 0.0,
        val geomMeanAbsoluteOffsetMs: Double = 0.0,
        val scaleMaxMs: Double = 200.0,
        val distribBuckets: List<DistribBucket> = emptyList(),
        val periodFilter: PeriodFilter = PeriodFilter.SESSION,
        val buttonResultType: ButtonResultType = ButtonResultType.NONE,
        val displayedAttempts: List<SessionStatisticItemState> = emptyList(),
        val logBuffer: List<SessionStatisticItemState> = emptyList(),
        val errorPattern: ErrorPattern = ErrorPattern.NONE,
        val cheerUpTrigger: CheerUpTrigger = CheerUpTrigger.NONE,
        val cheerUpSpecificText: String = "",
        val cheerUpGeneralText: String = "",
        val cheerUpAttemptsLeft: Int = 0,
        val pendingCheerUpTrigger: CheerUpTrigger = CheerUpTrigger.NONE,
        val pendingCheerUpInNGapNote: Boolean = false,
        val twinShotVisible: Boolean = false,
        val itWasCloseVisible: Boolean = false,
        val neighborShotVisible: Boolean = false,
        val sessionComparisonStats: SessionComparisonStats? = null,
        val questAimStr: String = "3.0",
        val questToleranceStr: String = "",
        val questToleranceMs: Int = 0,
        val questIsSubquest: Boolean = false,
        val questSubStep: Int = 0,
        val questWindowLimit: Int? = null,
        val autoBarHalfMs: Int = 150,
        val updateApkUrl: String? = null,
        val displayFailCard: Boolean = false,
        val failCardData: FailCardData? = null,
    ) : ViewState
}
