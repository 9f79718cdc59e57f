/*
 * Exposes each LocalStorageService getter as a read-only extension property with a custom getter,
 * so every read calls the getter again and nothing is cached.
 */
package online.milalia.core.data

import online.milalia.core.utils.Accuracy
import online.milalia.core.utils.Hand

// The property form in which callers read LocalStorageService's getters.
val LocalStorageService.accuracy: Accuracy get() = getAccuracy()
val LocalStorageService.aimTime: Int get() = getAimTime()
val LocalStorageService.selectedHand: Hand get() = getSelectedHand()
val LocalStorageService.currentLevelId: Int get() = getCurrentLevelId()
val LocalStorageService.currentTaskId: Int get() = getCurrentTaskId()
val LocalStorageService.questCurrentN: Int get() = getQuestCurrentN()
val LocalStorageService.questCurrentToleranceMs: Int get() = getQuestCurrentToleranceMs()
val LocalStorageService.questWindowMaxErrorMs: Int get() = getQuestWindowMaxErrorMs()
val LocalStorageService.questWindowLastWinIndex: Int get() = getQuestWindowLastWinIndex()
val LocalStorageService.questWindowFirstWinIndex: Int get() = getQuestWindowFirstWinIndex()
val LocalStorageService.cheerUpsEnabled: Boolean get() = getCheerUpsEnabled()
val LocalStorageService.celebrationSoundsEnabled: Boolean get() = getCelebrationSoundsEnabled()
/**
 * The property and the member function share a name, but Kotlin keeps properties and functions
 * apart, so isWelcomeShown() here calls the function and does not recurse.
 */
val LocalStorageService.isWelcomeShown: Boolean get() = isWelcomeShown()
val LocalStorageService.isScmRecalculated: Boolean get() = isScmRecalculated()
val LocalStorageService.beatsPerSecond: Int get() = getBeatsPerSecond()
val LocalStorageService.soundOn: Boolean get() = getSoundOn()
val LocalStorageService.vibrationOn: Boolean get() = getVibrationOn()
val LocalStorageService.balanceRed: Int get() = getBalanceRed()
val LocalStorageService.balanceBlue: Int get() = getBalanceBlue()
val LocalStorageService.touchCellMs: Double get() = getTouchCellMs().toDouble()
