/*
 * Declares the key-value storage used across the app for settings, quest progress and leaderboard
 * identity. Most values have a getter and a put that work as a pair: the getter returns a default
 * until the put has stored something.
 */
package online.milalia.core.data

import online.milalia.core.utils.Accuracy
import online.milalia.core.utils.Hand
import online.milalia.core.utils.PeriodFilter

interface LocalStorageServiceContract {
    fun putSoundOn(value: Boolean)

    fun getSoundOn(): Boolean

    fun putVibrationOn(value: Boolean)

    fun getVibrationOn(): Boolean

    fun putBeatsPerSecond(value: Int)

    fun getBeatsPerSecond(): Int

    fun putAccuracy(value: Accuracy)

    fun getAccuracy(): Accuracy

    fun putAimTime(value: Int)

    fun getAimTime(): Int

    fun putCurrentLevelId(value: Int)

    fun getCurrentLevelId(): Int

    fun putCurrentTaskId(value: Int)

    fun getCurrentTaskId(): Int

    /**
     * Declared nullable, but the implementation always returns a Hand and falls back to RIGHT.
     */
    fun getSelectedHand(): Hand?
    fun putSelectedHand(value: Hand)

    /**
     * Quest state. resetQuestProgressSync writes all of these keys at once, together with level,
     * task and accuracy.
     */
    fun getQuestCurrentN(): Int
    fun putQuestCurrentN(value: Int)
    fun getQuestCurrentToleranceMs(): Int
    fun putQuestCurrentToleranceMs(value: Int)
    fun getQuestWindowAttempts(): Int
    fun putQuestWindowAttempts(value: Int)
    fun getQuestWindowWins(): Int
    fun putQuestWindowWins(value: Int)
    fun getQuestWindowMaxErrorMs(): Int
    fun putQuestWindowMaxErrorMs(value: Int)
    fun getQuestWindowLastWinIndex(): Int
    fun putQuestWindowLastWinIndex(value: Int)
    fun getQuestWindowFirstWinIndex(): Int
    fun putQuestWindowFirstWinIndex(value: Int)
    fun getQuestWasIndulged(): Boolean
    fun putQuestWasIndulged(value: Boolean)

    fun getCheerUpsEnabled(): Boolean
    fun putCheerUpsEnabled(value: Boolean)
    fun getCelebrationSoundsEnabled(): Boolean
    fun putCelebrationSoundsEnabled(value: Boolean)

    fun getTwinOutlineEnabled(): Boolean
    fun putTwinOutlineEnabled(value: Boolean)
    fun getShowProgressBar(): Boolean
    fun putShowProgressBar(value: Boolean)
    /**
     * Implementation clamps to 10..3000 on both get and put.
     */
    fun getBarHalfWindowMs(): Int
    fun putBarHalfWindowMs(value: Int)
    fun getBarScaleAuto(): Boolean
    fun putBarScaleAuto(value: Boolean)
    fun getBalanceRed(): Int
    fun getBalanceBlue(): Int
    /**
     * Writes red and blue together; the implementation also publishes the pair to its balanceFlow.
     */
    fun putBalance(red: Int, blue: Int)
    /**
     * Implementation clamps to 0.5..20 on both get and put.
     */
    fun getTouchCellMs(): Float
    fun putTouchCellMs(value: Float)
    fun getShowNumericRun(): Boolean
    fun putShowNumericRun(value: Boolean)
    /**
     * Returns the stored phrase counter for the given trigger and advances it by one.
     */
    fun nextCheerUpPhraseIndex(triggerName: String): Int
    fun getPeriodFilter(): PeriodFilter
    fun putPeriodFilter(value: PeriodFilter)
    /**
     * mark-functions only ever set their flag to true; there is no method here to clear one.
     */
    fun isScmRecalculated(): Boolean
    fun markScmRecalculated()
    fun isWelcomeShown(): Boolean
    fun markWelcomeShown()
    /** Synchronous reset of quest progress to its initial state. */
    fun resetQuestProgressSync(accuracy: Accuracy)

    // Leaderboard sync
    fun getOrCreatePlayerId(): String
    /**
     * Like getOrCreatePlayerId, it generates a value once and returns the stored one on every
     * later call.
     */
    fun getOrCreateSyncToken(): String
    /**
     * Returns null when no name is stored; putDisplayName with null or blank text clears it.
     */
    fun getDisplayName(): String?
    fun putDisplayName(value: String?)
    /**
     * Returns 0 when nothing has been stored yet.
     */
    fun getLastSyncedAttemptId(): Int
    fun putLastSyncedAttemptId(value: Int)
    fun isRecordedMsResendStarted(): Boolean
    fun markRecordedMsResendStarted()
}
