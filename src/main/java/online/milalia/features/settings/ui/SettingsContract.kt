/*
 * Defines the settings screen's contract: an immutable State holding the toggles and the beat
 * rate, the Events the view sends, and an Effect type, all built on the core view interfaces.
 */
package online.milalia.features.settings.ui

import online.milalia.core.ViewEvent
import online.milalia.core.ViewSideEffect
import online.milalia.core.ViewState

class SettingsContract {

    /**
     * Defaults start with sound on, vibration off and two beats per second, with the rate kept as
     * text.
     */
    data class State(
        val title: String = "",
        val isSoundMode: Boolean = true,
        val isVibrationMode: Boolean = false,
        val beatsPerSecond: String = "2",
        val isCheerUpsEnabled: Boolean = true,
        val isCelebrationSoundsEnabled: Boolean = true,
        val isTwinOutlineEnabled: Boolean = true,
        val isProgressBarOn: Boolean = true,
        val isNumericRunOn: Boolean = true,
        val confirmReset: Boolean = false,
        val resetInProgress: Boolean = false,
    ) : ViewState

    sealed class Event : ViewEvent {
        data object SwitchSoundMode : Event()
        data object SwitchVibrationMode : Event()

        /**
         * Carries the raw typed text, which may not parse as a number, while SetBeatsPerSecond
         * carries an Int.
         */
        data class ChangeBeatsPerSecond(val beats: String) : Event()
        data class SetBeatsPerSecond(val beats: Int) : Event()
        data object ToggleCheerUps : Event()
        data object ToggleCelebrationSounds : Event()
        data object ToggleTwinOutline : Event()
        data object ToggleProgressBar : Event()
        data object ToggleNumericRun : Event()
        /**
         * Request, confirm and cancel events sit beside the confirmReset and resetInProgress flags
         * in State.
         */
        data object RequestReset : Event()
        data object ConfirmReset : Event()
        data object CancelReset : Event()
    }

    sealed class Effect : ViewSideEffect
}
