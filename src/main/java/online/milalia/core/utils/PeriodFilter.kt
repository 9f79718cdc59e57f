package online.milalia.core.utils

import java.util.Calendar

/**
 * The periods that the main and stats pages filter attempts by. The ordinal is stored in the
 * preferences, so the order stays.
 */
enum class PeriodFilter(val label: String) {
    SESSION("Session"),
    TODAY("Today"),
    WEEK("Week"),
    MONTH("Month"),
    ALL_TIME("All time");

    /** Start of the current local day, week (from Monday) or month; 0 for SESSION and ALL_TIME. */
    fun startTimeMs(): Long = rangeMsForOffset(0).first

    /**
     * The range of the period [offset] periods back from the current one: start inclusive, end
     * exclusive. SESSION and ALL_TIME cover all time.
     */
    fun rangeMsForOffset(offset: Int): Pair<Long, Long> {
        val field = when (this) {
            TODAY -> Calendar.DAY_OF_YEAR
            WEEK -> Calendar.WEEK_OF_YEAR
            MONTH -> Calendar.MONTH
            SESSION, ALL_TIME -> return 0L to Long.MAX_VALUE
        }
        val cal = Calendar.getInstance().apply {
            firstDayOfWeek = Calendar.MONDAY
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            if (this@PeriodFilter == WEEK) set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            if (this@PeriodFilter == MONTH) set(Calendar.DAY_OF_MONTH, 1)
            add(field, -offset)
        }
        val start = cal.timeInMillis
        cal.add(field, 1)
        return start to cal.timeInMillis
    }
}
