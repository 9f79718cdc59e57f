/*
 * Backs the statistics screen by turning UI events into new screen state through setState copies.
 * Analytics flow one way: a period, either stored in localStorage or just selected, goes through
 * loadAnalytics to statUseCases.analyticsUseCase, and the result replaces the analytics and opens
 * the tree branch of the newest session. The loadJob field is shared by every load so that only
 * the latest one lands. Excel export runs on Dispatchers.Default and reports through the dialog
 * and spinner flags, which are the same flags the Dialog and AppSpinner events set directly.
 */
package online.milalia.features.stats.ui

import android.content.Intent
import androidx.lifecycle.viewModelScope
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import online.milalia.R
import online.milalia.core.BaseViewModel
import online.milalia.core.data.LocalStorageService
import online.milalia.core.utils.PeriodFilter
import online.milalia.core.utils.writeExcelToDownloads
import online.milalia.features.stats.domain.usecase.StatUseCases
import online.milalia.use_case.ContextUseCase
import online.milalia.use_case.RecalculateScmUseCase

/** Statistics screen [BaseViewModel].
 *
 * On init:
 *  1. Broadcasts a request for portrait orientation.
 *  2. Reads the persisted period and loads matching analytics.
 *  3. Launches [RecalculateScmUseCase].
 * On [StatsContract.Event.SelectPeriod]: persists selection and reloads analytics.
 * On [StatsContract.Event.ExportToExcel]: asynchronously builds the Excel data and
 * writes it to Downloads, surfacing a success or failure dialog.
 * On [StatsContract.Event.ToggleYear]..[StatsContract.Event.ToggleSession]: toggles
 * the corresponding expand/collapse state.
 */
class StatsViewModel(
    private val context: ContextUseCase,
    private val statUseCases: StatUseCases,
    private val recalculateScm: RecalculateScmUseCase,
    private val localStorage: LocalStorageService
) : BaseViewModel<StatsContract.Event, StatsContract.State, StatsContract.Effect>() {

    init {

        // The action and the extra key are the same string, so a receiver has to match this exact
        // spelling for both.
        context.invoke().sendBroadcast(Intent().apply {
            action = "Orientaion Mode"
            putExtra("Orientaion Mode", "Portrait Mode")
        })

        // The stored period is loaded at offset 0.
        loadAnalytics(localStorage.getPeriodFilter())

        // Runs alongside the first analytics load, and nothing here orders the two.
        viewModelScope.launch {
            recalculateScm()
        }
    }

    override fun setInitialState(): StatsContract.State = StatsContract.State()

    // The load still running; a newer load cancels it, so an older load that ends later never
    // overwrites the newer one's period and data.
    private var loadJob: Job? = null

    /** Fetches analytics for [period] with optional [periodOffset] and updates
     * [StatsContract.State.analytics] and [StatsContract.State.selectedPeriod], expanding
     * the tree branch of the latest session.
     */
    private fun loadAnalytics(
        period: PeriodFilter,
        periodOffset: Int = 0
    ) = viewModelScope.launch {
        // Cancellation is cooperative, so the older load stops at its next suspension point.
        loadJob?.cancel()
        // Records this coroutine's own job so that the next call can cancel it.
        loadJob = coroutineContext.job
        // Sets analyticsLoading to true only while nothing has loaded yet. A later reload keeps
        // the old data on screen with the flag false.
        setState { copy(analyticsLoading = analytics == null) }
        // runCatching also catches the CancellationException of a superseded load. The isActive
        // check in onFailure keeps such a load from clearing the flag that the newer load owns. On
        // a real failure, the previous analytics and selectedPeriod stay unchanged.
        runCatching {
            val data = statUseCases.analyticsUseCase(period, periodOffset)
            // This is null when sessions is empty, which collapses every branch.
            val latestSession = data.sessions.maxByOrNull { it.startTime }
            val calendar = Calendar.getInstance()
            val autoYears: Set<Int>
            val autoMonths: Set<String>
            val autoWeeks: Set<String>
            val autoDays: Set<String>
            val autoSessions: Set<Int>
            if (latestSession != null) {
                calendar.timeInMillis = latestSession.startTime
                val year = calendar[Calendar.YEAR]
                // Calendar.MONTH is zero-based, so a session in January of year Y gives the month
                // key "Y-0", not "Y-1".
                val month = calendar[Calendar.MONTH]
                val day = calendar[Calendar.DAY_OF_MONTH]
                // WEEK_OF_YEAR follows the default locale's week rules. The week key also carries
                // the month, so one calendar week that spans two months yields two different keys.
                val week = calendar[Calendar.WEEK_OF_YEAR]
                // A branch shows as open only when the key sent by the Toggle events uses this
                // same year-month, year-month-week or year-month-day format.
                autoYears = setOf(year)
                autoMonths = setOf("$year-$month")
                autoWeeks = setOf("$year-$month-$week")
                autoDays = setOf("$year-$month-$day")
                autoSessions = setOf(latestSession.sessionId)
            } else {
                autoYears = emptySet()
                autoMonths = emptySet()
                autoWeeks = emptySet()
                autoDays = emptySet()
                autoSessions = emptySet()
            }
            // Replacing the expanded sets drops any branches the user opened before the reload.
            setState {
                copy(
                    selectedPeriod = period,
                    analytics = data,
                    analyticsLoading = false,
                    expandedYears = autoYears,
                    expandedMonths = autoMonths,
                    expandedWeeks = autoWeeks,
                    expandedDays = autoDays,
                    expandedSessions = autoSessions
                )
            }
        }
            .onFailure { if (isActive) setState { copy(analyticsLoading = false) } }
    }

    override fun handleEvents(event: StatsContract.Event) {
        when (event) {
            is StatsContract.Event.SelectPeriod -> {
                // The period is stored before loading so that Refresh and the next init pick it
                // up.
                localStorage.putPeriodFilter(event.period)
                loadAnalytics(event.period)
            }
            is StatsContract.Event.ExportToExcel -> {
                // Shows the spinner on the calling thread before the background work starts.
                setState { copy(displayAppSpinner = true) }
                viewModelScope.launch(Dispatchers.Default) {
                    // Fetch all backing data on the worker thread, then hand off to the
                    // writer.

                    runCatching {
                        // The file name starts with the day count, so 12 days gives
                        // "12day_times_tap.xlsx".
                        val fileName = "${statUseCases.totalDaysCount()}day_times_tap.xlsx"
                        val rows = statUseCases.exportToExcelUseCase()
                        writeExcelToDownloads(
                        context = context.context,
                        fileName = fileName,
                        dataList = rows
                    )
                    }.onSuccess { ok ->
                        setState {
                            // ok is the Boolean that writeExcelToDownloads returns. A false result
                            // shows the same fail_load text as a thrown exception, and both paths
                            // hide the spinner.
                            copy(
                                displayExportToExcelResultDialog = true,
                                exportToExcelResultDialogText = if (ok) context.context.getString(R.string.success_load) else context.context.getString(
                                    R.string.fail_load
                                ),
                                displayAppSpinner = false
                            )
                        }
                    }.onFailure {
                        // Covers exceptions from the day count, the row building or the write.
                        setState {
                            copy(
                                displayExportToExcelResultDialog = true,
                                exportToExcelResultDialogText = context.context.getString(R.string.fail_load),
                                displayAppSpinner = false
                            )
                        }
                    }
                }
            }

            is StatsContract.Event.ToggleYear -> {
                // This is a toggle: with expandedYears holding {Y}, a ToggleYear for Y leaves it
                // empty, and a second ToggleYear for Y puts Y back.
                setState {
                    copy(
                        expandedYears =
                            if (event.year in expandedYears) expandedYears - event.year
                            else expandedYears + event.year
                    )
                }
            }

            is StatsContract.Event.ToggleMonth -> {
                // Month keys follow the year-month format built in loadAnalytics.
                setState {
                    copy(
                        expandedMonths =
                            if (event.key in expandedMonths) expandedMonths - event.key
                            else expandedMonths + event.key
                    )
                }
            }

            is StatsContract.Event.ToggleWeek -> {
                // Week keys follow the year-month-week format built in loadAnalytics.
                setState {
                    copy(
                        expandedWeeks =
                            if (event.key in expandedWeeks) expandedWeeks - event.key
                            else expandedWeeks + event.key
                    )
                }
            }

            is StatsContract.Event.ToggleDay -> {
                // Day keys follow the year-month-day format built in loadAnalytics.
                setState {
                    copy(
                        expandedDays =
                            if (event.key in expandedDays) expandedDays - event.key
                            else expandedDays + event.key
                    )
                }
            }

            is StatsContract.Event.ToggleSession -> {
                // Session ids are the sessionId values taken from the loaded sessions.
                setState {
                    copy(
                        expandedSessions =
                            if (event.sessionId in expandedSessions) expandedSessions - event.sessionId
                            else expandedSessions + event.sessionId
                    )
                }
            }

            is StatsContract.Event.Dialog.Display -> {
                // Reuses the export result dialog to show any caller-supplied text.
                setState { copy(displayExportToExcelResultDialog = true, exportToExcelResultDialogText = event.text) }
            }

            is StatsContract.Event.Dialog.Close -> {
                // Clears the text as well as the flag, so the next display never shows stale text.
                setState { copy(displayExportToExcelResultDialog = false, exportToExcelResultDialogText = "") }
            }

            is StatsContract.Event.AppSpinner.Display -> {
                // Only this event and the export set the spinner on.
                setState { copy(displayAppSpinner = true) }
            }

            is StatsContract.Event.AppSpinner.Close -> {
                // Hides the spinner even while an export is still running.
                setState { copy(displayAppSpinner = false) }
            }

            is StatsContract.Event.Refresh -> {
                // Reloads the stored period (every selection is stored first, and before anything
                // has loaded the state holds only the default) with the offset of the loaded data,
                // falling back to 0, so a refresh stays on the page being viewed.
                loadAnalytics(localStorage.getPeriodFilter(), viewState.value.analytics?.periodOffset ?: 0)
            }

            is StatsContract.Event.ShiftPeriod -> {
                // With no analytics loaded yet, the offset counts as 0.
                val current = viewState.value.analytics?.periodOffset ?: 0
                // The offset never goes below 0: current 0 with delta -1 stays 0 and nothing
                // reloads, while current 2 with delta -1 gives 1 and triggers a load.
                val newOffset = (current + event.delta).coerceAtLeast(0)
                if (newOffset != current) {
                    // Uses selectedPeriod from state, which changes only after a successful load.
                    // While a newly selected period is still loading, the shift applies to the
                    // previously loaded period.
                    loadAnalytics(viewState.value.selectedPeriod, newOffset)
                }
            }

        }
    }
}
