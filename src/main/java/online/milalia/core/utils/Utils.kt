package online.milalia.core.utils

import java.util.Calendar
import java.util.Locale
import online.milalia.database.SessionDatabaseModel

/** Default touch cell size (ms). */
const val DEFAULT_TOUCH_CELL_MS = 4.0

/** Resolution-based floor (ms) for the touch cell size. */
const val TOUCH_RESOLUTION_FLOOR_MS = 0

/**
 * 1-based ordinal for each session's id.
 *
 * A session's ordinal is its 1-based position, by start time, among the sessions that began
 * on the same local calendar day; the count restarts on the next day.
 */
fun perDaySessionNumbers(sessions: List<SessionDatabaseModel>): Map<Int, Int> {
    // One Calendar is reused for every session, so keys use the device's default time zone and the
    // map must not be built from several threads at once.
    val cal = Calendar.getInstance()
    val counters = LinkedHashMap<Long, Int>()
    val result = LinkedHashMap<Int, Int>()
    // Sorting by start time first is what makes ordinals follow chronological order, whatever
    // order the input list has.
    for (session in sessions.sortedBy { it.startTime }) {
        val key = dayKey(cal, session.startTime)
        // The first session seen on a day gets 1, because a missing counter counts as 0.
        val ordinal = (counters[key] ?: 0) + 1
        counters[key] = ordinal
        // A duplicate session id keeps the ordinal of its later occurrence in start-time order.
        result[session.id] = ordinal
    }
    return result
}

private fun dayKey(cal: Calendar, ms: Long): Long {
    cal.timeInMillis = ms
    // Combine the calendar year with the day-of-year so keys never collide across a new year
    // (bare dayOfYear would merge 23 Dec and 23 Dec of the next year).
    return cal.get(Calendar.YEAR) * 1000L + cal.get(Calendar.DAY_OF_YEAR)
}

/** Resolution-based cell-size floor (ms) for an accuracy scale; see [TOUCH_RESOLUTION_FLOOR_MS]. */
fun resolutionFloorMs(accuracyOrdinal: Int): Int {
    // The accuracy ordinal is ignored, so every scale gets the same floor.
    return TOUCH_RESOLUTION_FLOOR_MS
}

fun resolutionFloorMs(accuracy: Accuracy): Int =
    resolutionFloorMs(accuracy.ordinal)

fun formatTime(
    time: Long,
    accuracy: Accuracy,
): String {
    // Integer division truncates toward zero, so 1999 ms shows as "1" at second accuracy.
    val seconds = (time / 1000).toInt()
    val timeSeconds = time / 1000.0

    return when (accuracy) {
        // This branch uses the default locale, unlike the others.
        Accuracy.SECONDS -> String.format("%d", seconds)
        // Locale.US keeps the decimal point a dot whatever the device locale is, e.g. 1234 ms
        // gives "1.2".
        Accuracy.DECISECONDS -> String.format(Locale.US, "%03.1f", timeSeconds)
        Accuracy.CENTISECONDS -> String.format(Locale.US, "%04.2f", timeSeconds)
        Accuracy.MILLISECONDS -> String.format(Locale.US, "%.3f", timeSeconds)
    }
}

fun formatTime(
    time: Double,
    accuracy: Accuracy,
): String =
    when (accuracy) {
        // toLong truncates, so 2.9 s shows as "2".
        Accuracy.SECONDS -> String.format("%d", time.toLong())
        Accuracy.DECISECONDS -> String.format(Locale.US, "%03.1f", time)
        Accuracy.CENTISECONDS -> String.format(Locale.US, "%04.2f", time)
        Accuracy.MILLISECONDS -> String.format(Locale.US, "%.3f", time)
    }

fun getLocalTimeInMillis(): Long = System.currentTimeMillis()
