/*
 * Bundles the three settings use cases so callers receive them as one object.
 */
package online.milalia.features.settings.ui.use_case

data class SettingsUseCases(
    val switchSoundMode: SwitchSoundModeUseCase,
    val switchVibrationMode: SwitchVibrationModeUseCase,
    val setBeatsPerSecond: SetBeatsPerSecondUseCase
)
