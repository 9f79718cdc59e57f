/*
 * Stores a beats-per-second count by passing it unchanged to local storage, with no range check
 * here.
 */
package online.milalia.features.settings.ui.use_case

import online.milalia.core.data.LocalStorageService

class SetBeatsPerSecondUseCase(private val localStorage: LocalStorageService) {
    operator fun invoke(beatsCount: Int) {
        localStorage.putBeatsPerSecond(beatsCount)
    }
}
