/*
 * Drives the statistics screen. On creation it broadcasts a portrait-mode intent, loads analytics
 * for the stored period filter and starts an SCM recalculation in its own coroutine. UI events
 * either reload analytics (period change, refresh), run an Excel export on a background dispatcher
 * that reports back through the dialog fields of state, or toggle members of the four sets that
 * decide which years, months, days and sessions are expanded. A request counter keeps an older
 * load from writing over a newer one.
 */
package ru.velterel.timemvp.features.stats.ui

import android.content.Intent
import androidx.lifecycle.viewModelScope
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.velterel.timemvp.R
import ru.velterel.timemvp.core.BaseViewModel
import ru.velterel.timemvp.core.data.LocalStorageService
import ru.velterel.timemvp.core.utils.PeriodFilter
import ru.velterel.timemvp.core.utils.writeExcelToDownloads
import ru.velterel.timemvp.features.stats.domain.usecase.StatUseCases
import ru.velterel.timemvp.use_case.ContextUseCase
import ru.velterel.timemvp.use_case.RecalculateScmUseCase

class StatsViewModel(
    private val context: ContextUseCase,
    private val statUseCases: StatUseCases,
    private val recalculateScm: RecalculateScmUseCase,
    private val localStorage: LocalStorageService
) : BaseViewModel<StatsContract.Event, StatsContract.State, StatsContract.Effect>() {

    override fun setInitialState(): StatsContract.State = StatsContract.State()

    init {
        //portrait
        context().sendBroadcast(Intent().apply {
            this.setAction("Orientaion Mode")
            putExtra("Orientaion Mode", "Portrait Mode")
        })
        // The period comes from local storage, so the screen reopens with the filter last chosen
        // through SelectPeriod.
        loadAnalytics(localStorage.getPeriodFilter())
        // Runs in a separate coroutine and is not awaited by loadAnalytics.
        viewModelScope.launch { recalculateScm() }
    }

    /**
     * Each load takes the next number and writes state only if it is still the latest, so if two
     * loads take n and n+1, the result of n is dropped whenever it finishes.
     */
    private var loadRequest = 0

    private fun loadAnalytics(period: PeriodFilter) {
        val request = ++loadRequest
        viewModelScope.launch {
            // The spinner shows only when no analytics are present yet, so a refresh or period
            // change keeps the old data on screen while loading.
            setState {
                copy(isLoading = analytics == null)
            }
            try {
                val analyticsData = statUseCases.analyticsUseCase(period)
                // The session with the greatest startTime decides which branches open expanded;
                // with no sessions everything starts collapsed.
                val lastActiveSession = analyticsData.sessions
                    .maxByOrNull { it.startTime }
                val calendar = Calendar.getInstance()

                // The four sets travel through one list, so their element types are lost and are
                // cast back when state is set.
                val (expandedYears, expandedMonths, expandedDays, expandedSessions) =
                    if (lastActiveSession != null) {
                        calendar.timeInMillis = lastActiveSession.startTime
                        val year = calendar.get(Calendar.YEAR)
                        val month = calendar.get(Calendar.MONTH)
                        val day = calendar.get(Calendar.DAY_OF_MONTH)

                        // Calendar.MONTH is zero-based, so a session started in March of year Y on
                        // day d yields the keys "Y-2" and "Y-2-d".
                        listOf(
                            setOf(year),
                            setOf("$year-$month"),
                            setOf("$year-$month-$day"),
                            setOf(lastActiveSession.sessionId)
                        )
                    } else {
                        listOf(emptySet(), emptySet(), emptySet(), emptySet())
                    }
                // A newer load has started, so this result must not replace its state.
                if (request != loadRequest) return@launch
                setState {
                    copy(
                        selectedPeriod = period,
                        analytics = analyticsData,
                        isLoading = false,
                        expandedYears = expandedYears as Set<Int>,
                        expandedMonths = expandedMonths as Set<String>,
                        expandedDays = expandedDays as Set<String>,
                        expandedSessions = expandedSessions as Set<Int>
                    )
                }
            } catch (t: Throwable) {
                // On failure only the spinner is cleared; the previous analytics and
                // selectedPeriod stay as they were.
                if (request == loadRequest) setState { copy(isLoading = false) }
            }
        }
    }

    override fun handleEvents(event: StatsContract.Event) {
        when (event) {
            is StatsContract.Event.SelectPeriod -> {
                // Stored before reloading so the choice survives even if the load fails.
                localStorage.putPeriodFilter(event.period)
                loadAnalytics(event.period)
            }

            // Refresh reuses the period held in state rather than the stored one.
            StatsContract.Event.Refresh -> loadAnalytics(viewState.value.selectedPeriod)

            StatsContract.Event.ExportToExcel -> {
                // Set on the calling thread before the background work starts, so the spinner
                // appears immediately.
                setState { copy(isAppLoading = true) }

                viewModelScope.launch(Dispatchers.Default) {
                    try {
                        val nameTitle = statUseCases.totalDaysCount()
                        // The total day count prefixes the name, so 12 days gives
                        // "12day_times_tap.xlsx".
                        val nameFile = "$nameTitle" + "day_times_tap.xlsx"
                        val workbook = statUseCases.exportToExcelUseCase()
                        val isSuccess = writeExcelToDownloads(context.context, nameFile, workbook)
                        // The boolean from writing the file only selects the success or failure
                        // message; both paths open the dialog.
                        val text = when(isSuccess) {
                            true -> context.context.getString(R.string.success_load)
                            false -> context.context.getString(R.string.fail_load)
                        }
                        setState { copy(isAppLoading = false, dialogText = text, isShowDialog = true) }
                    } catch (ex: Throwable) {
                        val text = context.context.getString(R.string.fail_load)
                        setState { copy(isAppLoading = false, dialogText = text,  isShowDialog = true) }
                    }
                }
            }

            is StatsContract.Event.ToggleYear ->
                setState {
                    // Each toggle removes the key if present and adds it otherwise, so a second
                    // identical event undoes the first; sets keep a key from appearing twice.
                    copy(
                        expandedYears = if (event.year in expandedYears) {
                            expandedYears - event.year
                        } else {
                            expandedYears + event.year
                        }
                    )
                }

            is StatsContract.Event.ToggleMonth ->
                setState {
                    copy(
                        expandedMonths = if (event.key in expandedMonths) {
                            expandedMonths - event.key
                        } else {
                            expandedMonths + event.key
                        }
                    )
                }

            is StatsContract.Event.ToggleDay ->
                setState {
                    copy(
                        expandedDays = if (event.key in expandedDays) {
                            expandedDays - event.key
                        } else {
                            expandedDays + event.key
                        }
                    )
                }

            is StatsContract.Event.ToggleSession ->
                setState {
                    copy(
                        expandedSessions = if (event.sessionId in expandedSessions) {
                            expandedSessions - event.sessionId
                        } else {
                            expandedSessions + event.sessionId
                        }
                    )
                }

            is StatsContract.Event.Dialog.Display -> setState {
                copy(
                    dialogText = event.text,
                    isShowDialog = true,
                )
            }

            is StatsContract.Event.Dialog.Close -> setState {
                // Clearing the text together with the flag keeps a stale message from showing the
                // next time the dialog opens.
                copy(
                    dialogText = "",
                    isShowDialog = false,
                )
            }

            is StatsContract.Event.AppSpinner.Display -> setState {
                // These spinner events set isAppLoading directly and can also change the flag
                // while an export is running.
                copy(
                    isAppLoading = true,
                )
            }

            is StatsContract.Event.AppSpinner.Close -> setState {
                copy(
                    isAppLoading = false,
                )
            }
        }
    }
}
