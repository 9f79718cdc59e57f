/*
 * Backs the settings screen: on creation it loads saved preferences into the state, and it then
 * handles UI events by saving each change to local storage or the settings use cases and copying
 * the new value into the state. A reset needs two steps to confirm. Once confirmed, an IO
 * coroutine exports history to a spreadsheet, notifies the leaderboard server, clears the Room
 * database and quest progress, and then kills and relaunches the process on the main thread.
 */
package online.milalia.features.settings.ui

import android.content.Intent
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.milalia.R
import online.milalia.core.BaseViewModel
import online.milalia.core.data.LocalStorageService
import online.milalia.core.data.soundOn
import online.milalia.core.data.vibrationOn
import online.milalia.core.utils.getCurrentQuest
import online.milalia.core.utils.writeExcelToDownloads
import online.milalia.database.TimeDatabase
import online.milalia.features.leaderboard.data.LeaderboardApi
import online.milalia.features.settings.ui.use_case.SettingsUseCases
import online.milalia.features.stats.domain.usecase.ExportToExcelUseCase
import online.milalia.features.stats.domain.usecase.TotalDaysCount
import online.milalia.use_case.ContextUseCase
import org.json.JSONObject

class SettingsViewModel(
    private val context: ContextUseCase,
    private val settingsUseCases: SettingsUseCases,
    private val localStorage: LocalStorageService,
    private val timeDatabase: TimeDatabase,
    private val exportToExcel: ExportToExcelUseCase,
    private val totalDaysCount: TotalDaysCount,
    private val leaderboardApi: LeaderboardApi
) : BaseViewModel<SettingsContract.Event, SettingsContract.State, SettingsContract.Effect>() {

    init {
        // Sent once per view-model creation. The action and the extra key are both the literal
        // "Orientaion Mode", so any receiver must match that exact string.
        val orientationMode = Intent().apply {
            action = "Orientaion Mode"
            putExtra("Orientaion Mode", "Portrait Mode")
        }
        context().sendBroadcast(orientationMode)
        // Replaces the default state from setInitialState with stored values. Beats per second
        // becomes a String because the state holds it as text, which ChangeBeatsPerSecond edits
        // directly.
        viewModelScope.launch {
            setState {
                copy(
                    title = context.context.getString(R.string.settings_screen_title),
                    isSoundMode = localStorage.soundOn,
                    isVibrationMode = localStorage.vibrationOn,
                    beatsPerSecond = localStorage.getBeatsPerSecond().toString(),
                    isCheerUpsEnabled = localStorage.getCheerUpsEnabled(),
                    isCelebrationSoundsEnabled = localStorage.getCelebrationSoundsEnabled(),
                    isTwinOutlineEnabled = localStorage.getTwinOutlineEnabled(),
                    isProgressBarOn = localStorage.getShowProgressBar(),
                    isNumericRunOn = localStorage.getShowNumericRun(),
                )
            }
        }
    }

    override fun setInitialState(): SettingsContract.State {
        return SettingsContract.State()
    }

    override fun handleEvents(event: SettingsContract.Event) {
        when (event) {
            is SettingsContract.Event.SwitchSoundMode -> {
                viewModelScope.launch {
                    // Passes the negation of the current flag to the use case, then flips the
                    // state the same way. For example, isSoundMode false sends true and then sets
                    // true.
                    settingsUseCases.switchSoundMode(!viewState.value.isSoundMode)
                    setState {
                        copy(
                            isSoundMode = !viewState.value.isSoundMode
                        )
                    }
                }
            }

            is SettingsContract.Event.SwitchVibrationMode -> {
                viewModelScope.launch {
                    settingsUseCases.switchVibrationMode(!viewState.value.isVibrationMode)
                    setState {
                        copy(
                            isVibrationMode = !viewState.value.isVibrationMode
                        )
                    }
                }
            }

            is SettingsContract.Event.SetBeatsPerSecond -> {
                // Only saves the value. The displayed text is changed separately by
                // ChangeBeatsPerSecond, which stores nothing.
                viewModelScope.launch {
                    settingsUseCases.setBeatsPerSecond(event.beats)
                }
            }

            is SettingsContract.Event.ChangeBeatsPerSecond -> {
                viewModelScope.launch {
                    setState {
                        copy(
                            beatsPerSecond = event.beats
                        )
                    }
                }
            }

            SettingsContract.Event.ToggleCheerUps -> {
                // Each toggle below runs synchronously. It computes the new value once, writes it
                // to storage and copies that same value into the state, so both receive the same
                // boolean.
                val new = !viewState.value.isCheerUpsEnabled
                localStorage.putCheerUpsEnabled(new)
                setState { copy(isCheerUpsEnabled = new) }
            }
            SettingsContract.Event.ToggleCelebrationSounds -> {
                val new = !viewState.value.isCelebrationSoundsEnabled
                localStorage.putCelebrationSoundsEnabled(new)
                setState { copy(isCelebrationSoundsEnabled = new) }
            }
            SettingsContract.Event.ToggleTwinOutline -> {
                val new = !viewState.value.isTwinOutlineEnabled
                localStorage.putTwinOutlineEnabled(new)
                setState { copy(isTwinOutlineEnabled = new) }
            }
            SettingsContract.Event.ToggleProgressBar -> {
                val new = !viewState.value.isProgressBarOn
                localStorage.putShowProgressBar(new)
                setState { copy(isProgressBarOn = new) }
            }
            SettingsContract.Event.ToggleNumericRun -> {
                val new = !viewState.value.isNumericRunOn
                localStorage.putShowNumericRun(new)
                setState { copy(isNumericRunOn = new) }
            }

            // RequestReset and CancelReset only show or hide the confirmation. No data is deleted
            // until ConfirmReset arrives.
            SettingsContract.Event.RequestReset -> {
                setState { copy(confirmReset = true) }
            }
            SettingsContract.Event.CancelReset -> {
                setState { copy(confirmReset = false) }
            }
            SettingsContract.Event.ConfirmReset -> {
                // Ignores repeated confirmations while a reset runs. resetInProgress is only ever
                // set to true here, because the process is killed at the end.
                if (viewState.value.resetInProgress) return
                setState { copy(confirmReset = false, resetInProgress = true) }
                viewModelScope.launch(Dispatchers.IO) {
                    // Export the history as XLSX into Downloads.
                    runCatching {
                        // Export, server call and table wipe are each wrapped in runCatching, so a
                        // failure in one does not stop the later steps. The file name starts with
                        // the day count: 12 days gives "12day_times_tap.xlsx".
                        val totalDays = totalDaysCount()
                        val excelRows = exportToExcel()
                        // With no rows, no file is written, but the reset still continues.
                        if (excelRows.isNotEmpty()) {
                            writeExcelToDownloads(
                                context.context,
                                "${totalDays}day_times_tap.xlsx",
                                excelRows
                            )
                        }
                    }

                    // Server-side: one-shot epoch bump.
                    runCatching {
                        // The body carries the player id and sync token, each created and stored
                        // if absent.
                        leaderboardApi.resetEpoch(
                            JSONObject().apply {
                                put("playerId", localStorage.getOrCreatePlayerId())
                                put("syncToken", localStorage.getOrCreateSyncToken())
                            }
                        )
                    }
                    // Local: wipe Room tables.
                    runCatching { timeDatabase.clearAllTables() }
                    // Local: reset quest progress for the current quest's accuracy.
                    localStorage.resetQuestProgressSync(getCurrentQuest(1, 1).accuracy)

                    // Hard restart on the main thread.
                    withContext(Dispatchers.Main) {
                        // Reached only after the data steps above have finished. It switches to
                        // Main because it starts an activity.
                        restartApp()
                    }
                }
            }
        }
    }

    /**
     * Cold-restart the whole process by firing the launch intent and
     * then killing ourselves.
     */
    private fun restartApp() {
        val ctx = context.context
        // FLAG_ACTIVITY_CLEAR_TASK takes effect only together with FLAG_ACTIVITY_NEW_TASK, so the
        // relaunch opens in a fresh task and the old activities are removed.
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        // If the package has no launch intent, nothing is started, yet the process is still
        // killed.
        if (intent != null) ctx.startActivity(intent)
        android.os.Process.killProcess(android.os.Process.myPid())
    }
}
