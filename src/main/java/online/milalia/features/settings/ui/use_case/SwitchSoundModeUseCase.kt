/*
 * Saves the sound on/off flag by forwarding it directly to local storage when invoked.
 */
package online.milalia.features.settings.ui.use_case

import online.milalia.core.data.LocalStorageService

class SwitchSoundModeUseCase(private val localStorage: LocalStorageService) {
    operator fun invoke(isOn: Boolean) {
        localStorage.putSoundOn(isOn)
    }
}
