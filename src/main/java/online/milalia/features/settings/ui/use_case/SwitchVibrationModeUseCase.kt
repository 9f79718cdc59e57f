/*
 * Saves the vibration on/off flag to local storage; invoking the instance performs the write
 * directly.
 */
package online.milalia.features.settings.ui.use_case

import online.milalia.core.data.LocalStorageService

class SwitchVibrationModeUseCase(private val localStorage: LocalStorageService) {
    operator fun invoke(isOn: Boolean) {
        localStorage.putVibrationOn(isOn)
    }
}
