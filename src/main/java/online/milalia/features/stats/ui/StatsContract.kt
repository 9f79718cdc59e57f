/*
 * Defines the stats screen's contract: the events the UI can send, one immutable state snapshot
 * holding period, analytics, loading, expansion sets and dialog and spinner flags, and an effect
 * type with no cases.
 */
package online.milalia.features.stats.ui

import online.milalia.core.ViewEvent
import online.milalia.core.ViewSideEffect
import online.milalia.core.ViewState
import online.milalia.core.utils.PeriodFilter
import online.milalia.features.stats.domain.entity.AnalyticsData

class StatsContract {

    sealed class Event : ViewEvent {
        data object Refresh : Event()
        data class SelectPeriod(val period: PeriodFilter) : Event()
        data class ShiftPeriod(val delta: Int) : Event()
        data class ToggleYear(val year: Int) : Event()
        /**
         * Month, week and day keys are Strings, like expandedMonths, expandedWeeks and
         * expandedDays, while years and sessions use Int ids.
         */
        data class ToggleMonth(val key: String) : Event()
        data class ToggleWeek(val key: String) : Event()
        data class ToggleDay(val key: String) : Event()
        data class ToggleSession(val sessionId: Int) : Event()
        data object ExportToExcel : Event()
        /**
         * The Display and Close pairs line up with the dialog flag and text and the spinner flag
         * kept in State.
         */
        sealed class Dialog : Event() {
            data class Display(val text: String) : Dialog()
            data object Close : Dialog()
        }
        sealed class AppSpinner : Event() {
            data object Display : AppSpinner()
            data object Close : AppSpinner()
        }
    }

    /**
     * The defaults describe the first frame: all-time period, no analytics yet with loading true,
     * nothing expanded, and dialog and spinner hidden.
     */
    data class State(
        val selectedPeriod: PeriodFilter = PeriodFilter.ALL_TIME,
        val analytics: AnalyticsData? = null,
        val analyticsLoading: Boolean = true,
        val expandedYears: Set<Int> = emptySet(),
        val expandedMonths: Set<String> = emptySet(),
        val expandedWeeks: Set<String> = emptySet(),
        val expandedDays: Set<String> = emptySet(),
        val expandedSessions: Set<Int> = emptySet(),
        val displayExportToExcelResultDialog: Boolean = false,
        val exportToExcelResultDialogText: String = "",
        val displayAppSpinner: Boolean = false
    ) : ViewState

    /**
     * Effect has no subclasses, so no one-off effects can be emitted through this contract.
     */
    sealed class Effect : ViewSideEffect
}
