/*
 * Groups play sessions into a Year → Month → Week → Day tree for the stats screen and computes
 * attempt totals and four miss and hit metrics for every node. The private helpers work only on
 * attempt bars, so each level gathers the bars of its own sessions and recomputes the metrics
 * rather than combining child results. buildTree reuses one Calendar for every grouping step, and
 * each step sets the time or date before reading a field, so those steps must run in sequence.
 * Every level is sorted newest first.
 */
package online.milalia.features.stats.ui

import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import online.milalia.features.stats.domain.entity.AttemptBarData
import online.milalia.features.stats.domain.entity.SessionTreeData

/**
 * Values of zero or below are dropped, and an empty result gives 0.0. The mean is taken through
 * logs, so 2 and 8 give exp((ln 2 + ln 8) / 2) = 4.0.
 */
private fun geometricMean(values: List<Double>): Double {
    val valid = values.filter { it > 0.0 }
    if (valid.isEmpty()) return 0.0
    var logSum = 0.0
    for (v in valid) logSum += ln(v)
    return exp(logSum / valid.size)
}

/**
 * Uses only lost attempts with negative error, taken as positive magnitudes.
 */
private fun geomEarlyMsOf(bars: List<AttemptBarData>): Double =
    geometricMean(bars.filter { !it.isWin && it.errorMs < 0.0 }.map { abs(it.errorMs) })

/**
 * Uses only lost attempts with positive error.
 */
private fun geomLateMsOf(bars: List<AttemptBarData>): Double =
    geometricMean(bars.filter { !it.isWin && it.errorMs > 0.0 }.map { it.errorMs })

/**
 * Counts every bar, won or not, whose absolute error is under half its accuracy window. Accuracy 2
 * means under 5, accuracy 3 under 0.5, and any other value under 50.
 */
private fun trueThreeWinsOf(bars: List<AttemptBarData>): Int =
    bars.count { bar ->
        val window100 = when (bar.accuracy) { 2 -> 10.0; 3 -> 1.0; else -> 100.0 }
        abs(bar.errorMs) < window100 / 2.0
    }

private fun luckyIndexOf(bars: List<AttemptBarData>): Double {
    if (bars.isEmpty()) return 0.0
    val errs = bars.map { it.errorMs }.sorted()
    // These are the 3rd and 97th percentile positions, clamped into the list. With 10 bars, loIdx
    // is 0 and hiIdx is 9.
    val loIdx = (errs.size * 0.03).toInt().coerceIn(0, errs.size - 1)
    val hiIdx = (errs.size * 0.97).toInt().coerceIn(0, errs.size - 1)
    // The sum of the two absolute values spans the trimmed error range, even when both percentiles
    // fall on the same side of zero.
    val range = abs(errs[loIdx]) + abs(errs[hiIdx])
    val slotMs      = 1.0
    // Gives the number of 1 ms outcome slots, never fewer than 2. A range of 20.4 gives 20 + 1 =
    // 21.
    val outcomeSlots = (range / slotMs).toLong().coerceAtLeast(1) + 1
    val dispersion  = 1.0 / outcomeSlots.toDouble()
    val luckyWins   = bars.count { abs(it.errorMs) < slotMs / 2.0 }
    val empirical   = luckyWins.toDouble() / bars.size
    // Compares the observed share of hits within 0.5 ms with the chance of landing in one slot.
    // With 3 of 30 bars and 21 slots, the index is 0.1 / (1/21) = 2.1.
    return if (dispersion > 0.0) empirical / dispersion else 0.0
}

/**
 * These apply the helpers to the bars of a single session.
 */
private fun SessionTreeData.geomEarlyMs(): Double = geomEarlyMsOf(attemptBars)
private fun SessionTreeData.geomLateMs():  Double = geomLateMsOf(attemptBars)
private fun SessionTreeData.trueThreeWins(): Int  = trueThreeWinsOf(attemptBars)
private fun SessionTreeData.luckyIndex():    Double = luckyIndexOf(attemptBars)

// ══════════════════════════════════════════════════════════════════════════════
// buildTree — побудова повного дерева (Year → Month → Week → Day)
// ══════════════════════════════════════════════════════════════════════════════

/**
 * Формує повне дерево сесій, згруповане за Year → Month → Week → Day.
 * Тижні будуються з уже готових вузлів днів місяця.
 */
private fun buildTree(sessions: List<SessionTreeData>): List<SessionYearNode> {
    // Uses the default time zone and locale, so the year, month, day and week boundaries follow
    // the device settings.
    val cal = Calendar.getInstance()

    // Групуємо за YEAR
    return sessions.groupBy { s ->
        cal.timeInMillis = s.startTime
        cal.get(Calendar.YEAR)
    }.map { (year, yearSessions) ->
        // Групуємо за Calendar.MONTH (0–11)
        val months = yearSessions.groupBy { s ->
            cal.timeInMillis = s.startTime
            cal.get(Calendar.MONTH)
        }.map { (month, monthSessions) ->
            // Групуємо за DAY_OF_MONTH
            val days = monthSessions.groupBy { s ->
                cal.timeInMillis = s.startTime
                cal.get(Calendar.DAY_OF_MONTH)
            }.map { (day, daySessions) ->
                cal.set(year, month, day)
                val dow  = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH)
                // Builds labels such as "Mon 05".
                val label = "$dow ${"%02d".format(day)}"
                val bars = daySessions.flatMap { it.attemptBars }
                SessionDayNode(
                    day              = day,
                    label            = label,
                    sessions         = daySessions,
                    totalAttempts    = daySessions.sumOf { it.attempts },
                    totalWins        = daySessions.sumOf { it.wins },
                    geomEarlyMs      = geomEarlyMsOf(bars),
                    geomLateMs       = geomLateMsOf(bars),
                    trueThreeWins    = trueThreeWinsOf(bars),
                    luckyIndex       = luckyIndexOf(bars)
                )
            }
                // Найновіший день — перший у списку
                .sortedByDescending { it.day }

            // If no month name is found, the numeric fallback uses the zero-based month.
            cal.set(year, month, 1)
            val mName = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH)
                ?: "Month $month"
            val bars = monthSessions.flatMap { s ->
                s.attemptBars
            }

            // Групуємо дні місяця за WEEK_OF_YEAR
            val weeks = days.groupBy { d ->
                cal.set(year, month, d.day)
                cal.get(Calendar.WEEK_OF_YEAR)
            }.map { (weekOfYear, weekDays) ->
                val sortedDays = weekDays.sortedByDescending { it.day }
                val minDay = weekDays.minOf { it.day }
                val maxDay = weekDays.maxOf { it.day }
                // A week with one day is labelled "5", and one with several days "3–9".
                val label = if (minDay == maxDay) "$minDay" else "$minDay–$maxDay"
                val weekBars = weekDays.flatMap { d ->
                    d.sessions.flatMap { s -> s.attemptBars }
                }
                SessionWeekNode(
                    weekOfYear       = weekOfYear,
                    label            = label,
                    days             = sortedDays,
                    totalAttempts    = weekDays.sumOf { it.totalAttempts },
                    totalWins        = weekDays.sumOf { it.totalWins },
                    geomEarlyMs      = geomEarlyMsOf(weekBars),
                    geomLateMs       = geomLateMsOf(weekBars),
                    trueThreeWins    = trueThreeWinsOf(weekBars),
                    luckyIndex       = luckyIndexOf(weekBars)
                )
            }
                // Найновіший тиждень — перший
                .sortedByDescending { it.weekOfYear }

            SessionMonthNode(
                month            = month,
                label            = mName,
                weeks            = weeks,
                totalAttempts    = days.sumOf { it.totalAttempts },
                totalWins        = days.sumOf { it.totalWins },
                geomEarlyMs      = geomEarlyMsOf(bars),
                geomLateMs       = geomLateMsOf(bars),
                trueThreeWins    = trueThreeWinsOf(bars),
                luckyIndex       = luckyIndexOf(bars)
            )
        }
            // Найновіший місяць — перший (Calendar.MONTH: 0=Jan … 11=Dec)
            .sortedByDescending { it.month }

        // The year's bars come straight from its sessions, the same set that its months hold
        // between them.
        val yearBars = yearSessions.flatMap { s ->
            s.attemptBars
        }
        SessionYearNode(
            year             = year,
            months           = months,
            totalAttempts    = months.sumOf { it.totalAttempts },
            totalWins        = months.sumOf { it.totalWins },
            geomEarlyMs      = geomEarlyMsOf(yearBars),
            geomLateMs       = geomLateMsOf(yearBars),
            trueThreeWins    = trueThreeWinsOf(yearBars),
            luckyIndex       = luckyIndexOf(yearBars)
        )
    }.sortedByDescending { it.year }
}
