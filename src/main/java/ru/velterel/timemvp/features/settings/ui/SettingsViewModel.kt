/*
 * Backs the settings screen: it loads the sound, vibration, beat rate, cheer-up, progress bar and
 * numeric run preferences from local storage into the view state, then handles each screen event
 * by saving the change through storage or use cases and mirroring it in state. The reset flow
 * moves through pendingReset, set while the user confirms, and then resetInProgress while a
 * background coroutine exports data to Excel, resets the player's leaderboard epoch, clears the
 * database and resets quest progress. It ends by relaunching the app and killing the current
 * process.
 */
package ru.velterel.timemvp.features.settings.ui

import android.content.Intent
import android.os.Process
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.velterel.timemvp.R
import ru.velterel.timemvp.core.BaseViewModel
import ru.velterel.timemvp.core.data.LocalStorageService
import ru.velterel.timemvp.core.utils.getCurrentQuest
import ru.velterel.timemvp.core.utils.writeExcelToDownloads
import ru.velterel.timemvp.database.TimeDatabase
import ru.velterel.timemvp.features.leaderboard.data.LeaderboardApi
import ru.velterel.timemvp.features.settings.ui.use_case.SettingsUseCases
import ru.velterel.timemvp.features.stats.domain.usecase.ExportToExcelUseCase
import ru.velterel.timemvp.features.stats.domain.usecase.TotalDaysCount
import ru.velterel.timemvp.use_case.ContextUseCase

class SettingsViewModel(
    private val context: ContextUseCase,
    private val settingsUseCases: SettingsUseCases,
    private val localStorage: LocalStorageService,
    private val timeDatabase: TimeDatabase,
    private val exportToExcel: ExportToExcelUseCase,
    private val totalDaysCount: TotalDaysCount,
    private val leaderboardApi: LeaderboardApi,
) :
    BaseViewModel<SettingsContract.Event, SettingsContract.State, SettingsContract.Effect>() {

    init {
        val context = context()

        // Both the action and the extra key are the exact string "Orientaion Mode", with the value
        // "Portrait Mode"; a receiver has to filter on that exact spelling.
        context.sendBroadcast(Intent().apply {
            action = ("Orientaion Mode")
            putExtra("Orientaion Mode", "Portrait Mode")
        })

        viewModelScope.launch {
            // The initial State() holds defaults, and this copy replaces them with the stored
            // values; beats per second is kept as a string for the text field.
            setState {
                copy(
                    title = this@SettingsViewModel.context.getContext().getString(R.string.settings_screen_title),
                    isSoundMode = localStorage.soundOn,
                    isVibrationMode = localStorage.vibrationOn,
                    beatsPerSecond = localStorage.getBeatsPerSecond().toString(),
                    isCheerUpsEnabled = localStorage.cheerUpsEnabled,
                    isProgressBarOn = localStorage.showProgressBar,
                    isNumericRunOn = localStorage.showNumericRun,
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
                    // The flipped value is read from the state before setState runs, so storage
                    // and state get the same new value.
                    settingsUseCases.switchSoundMode(!viewState.value.isSoundMode)
                    setState {
                        copy(isSoundMode = !viewState.value.isSoundMode)
                    }
                }
            }

            is SettingsContract.Event.SwitchVibrationMode -> {
                viewModelScope.launch {
                    settingsUseCases.switchVibrationMode(!viewState.value.isVibrationMode)
                    setState {
                        copy(isVibrationMode = !viewState.value.isVibrationMode)
                    }
                }
            }

            is SettingsContract.Event.SetBeatsPerSecond -> {
                viewModelScope.launch {
                    // This only saves the beats. The shown text changes through
                    // ChangeBeatsPerSecond, so typing updates the field without saving.
                    settingsUseCases.setBeatsPerSecond(event.beats)
                }
            }

            is SettingsContract.Event.ChangeBeatsPerSecond -> {
                viewModelScope.launch {
                    setState {
                        copy(beatsPerSecond = event.beats)
                    }
                }
            }

            is SettingsContract.Event.ToggleCheerUps -> {
                // The new value is computed once and written to storage before state, on the
                // caller's thread.
                val newValue = !viewState.value.isCheerUpsEnabled
                localStorage.putCheerUpsEnabled(newValue)
                setState { copy(isCheerUpsEnabled = newValue) }
            }

            is SettingsContract.Event.ToggleProgressBar -> {
                val newValue = !viewState.value.isProgressBarOn
                localStorage.putShowProgressBar(newValue)
                setState { copy(isProgressBarOn = newValue) }
            }

            is SettingsContract.Event.ToggleNumericRun -> {
                val newValue = !viewState.value.isNumericRunOn
                localStorage.putShowNumericRun(newValue)
                setState { copy(isNumericRunOn = newValue) }
            }

            is SettingsContract.Event.RequestReset -> {
                // This only marks that confirmation is wanted; nothing is deleted until
                // ConfirmReset.
                setState { copy(pendingReset = true) }
            }

            is SettingsContract.Event.CancelReset -> {
                setState { copy(pendingReset = false) }
            }

            is SettingsContract.Event.ConfirmReset -> {
                // Repeated confirms are ignored while a reset runs. The flag is never cleared,
                // because the process is killed at the end.
                if (viewState.value.resetInProgress) return
                setState { copy(pendingReset = false, resetInProgress = true) }

                // Each step is best-effort: export the data, reset the leaderboard epoch,
                // wipe the database, then restart the app.
                viewModelScope.launch(Dispatchers.IO) {

                    // Each runCatching swallows its step's exception so the later steps still run.
                    // The file name starts with the day count, so 12 days gives
                    // "12day_times_tap.xlsx"; no file is written when the export is empty.
                    runCatching {
                        val suffix = totalDaysCount()
                        val dataToExport = exportToExcel()

                        if (dataToExport.isNotEmpty()) {
                            context.getContext().writeExcelToDownloads(
                                "${suffix}day_times_tap.xlsx",
                                dataToExport
                            )
                        }
                    }

                    runCatching {
                        val body = JSONObject().apply {
                            // The player id and sync token are created first if storage has none.
                            put("playerId", localStorage.getOrCreatePlayerId())
                            put("syncToken", localStorage.getOrCreateSyncToken())
                        }
                        leaderboardApi.resetEpoch(body)
                    }

                    runCatching {
                        timeDatabase.clearAllTables()
                    }

                    // Quest progress is reset to the accuracy value of getCurrentQuest(1, 1),
                    // after the tables are cleared.
                    localStorage.resetQuestProgressSync(getCurrentQuest(1, 1).accuracy)

                    // The coroutine switches to the main thread before starting the activity and
                    // ending the process.
                    withContext(Dispatchers.Main) {
                        restartApp()
                    }
                }
            }
        }
    }

    private fun restartApp() {
        val ctx = context.getContext()
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        if (intent != null) {
            // CLEAR_TASK together with NEW_TASK starts the launch activity in a fresh task with
            // the old activities removed. Starting from a non-activity context also requires
            // NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        }
        // This runs even when there is no launch intent, so the process always ends and all
        // in-memory state is dropped.
        Process.killProcess(Process.myPid())
    }
}
