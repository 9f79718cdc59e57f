/*
 * Computes timing statistics over attempt bars and folds sessions into a year→month→day tree in
 * which every node carries attempt and win totals plus the same statistics recomputed over all of
 * its attempts. Errors are signed: negative means early, positive means late. buildTree shares one
 * Calendar between reading session dates and producing day and month names, so each cal.set must
 * come before the display-name read that depends on it.
 */
package ru.velterel.timemvp.features.stats.ui

import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import ru.velterel.timemvp.features.stats.domain.entity.AttemptBarData
import ru.velterel.timemvp.features.stats.domain.entity.SessionTreeData

/**
 * Only lost attempts with negative error count; their absolute values are passed on, so the mean
 * is taken over positive magnitudes.
 */
private fun geomEarlyMsOf(bars: List<AttemptBarData>): Double =
    geometricMean(bars.filter { !it.isWin && it.errorMs < 0.0 }.map { abs(it.errorMs) })

private fun geomLateMsOf(bars: List<AttemptBarData>): Double =
    geometricMean(bars.filter { !it.isWin && it.errorMs > 0.0 }.map { it.errorMs })

/** Попытки, попавшие в половину шага точности (точность 2 → 10 мс, 3 → 1 мс, иначе 100 мс). */
private fun trueThreeWinsOf(bars: List<AttemptBarData>): Int =
    bars.count {
        // Example: at accuracy 2 the step is 10 ms, so an error of 4.9 ms counts and 5.0 ms does
        // not.
        val step = when (it.accuracy) {
            2 -> 10.0
            3 -> 1.0
            else -> 100.0
        }
        abs(it.errorMs) < step / 2.0
    }

/**
 * Отношение доли попаданий в пределах 0.5 мс к вероятности попасть в один слот
 * из разброса ошибок между 3-м и 97-м перцентилями.
 */
private fun luckyIndexOf(bars: List<AttemptBarData>): Double {
    if (bars.isEmpty()) return 0.0
    val errs = bars.map { it.errorMs }.sorted()
    // For 100 errors loIdx is 3 and hiIdx is 97; for a single error both are 0, which coerceIn
    // keeps inside the list.
    val loIdx = (errs.size * 0.03).toInt().coerceIn(0, errs.size - 1)
    val hiIdx = (errs.size * 0.97).toInt().coerceIn(0, errs.size - 1)
    val range = errs[hiIdx] - errs[loIdx]
    val slotMs = 1.0
    // Example: a range of 12.4 ms gives 12 + 1 = 13 slots and a dispersion of 1/13. If 5 of 100
    // errors fall within 0.5 ms, the index is 0.05 × 13 = 0.65. outcomeSlots is never below 2.
    val outcomeSlots = (range / slotMs).toLong().coerceAtLeast(1L) + 1L
    val dispersion = 1.0 / outcomeSlots
    val luckyWins = bars.count { abs(it.errorMs) < 0.5 }
    val empirical = luckyWins.toDouble() / bars.size
    return if (dispersion > 0.0) empirical / dispersion else 0.0
}

private fun SessionTreeData.geomEarlyMs(): Double =
    geomEarlyMsOf(attemptBars)

private fun SessionTreeData.geomLateMs(): Double =
    geomLateMsOf(attemptBars)

private fun SessionTreeData.trueThreeWins(): Int =
    trueThreeWinsOf(attemptBars)

private fun SessionTreeData.luckyIndex(): Double =
    luckyIndexOf(attemptBars)

/** Строит дерево год→месяц→день из плоского списка сессий. */
private fun buildTree(sessions: List<SessionTreeData>): List<SessionYearNode> {
    // Calendar uses the default time zone and locale, so grouping follows local dates.
    val cal = Calendar.getInstance()
    fun SessionTreeData.fieldOf(field: Int): Int {
        cal.timeInMillis = startTime; return cal.get(field)
    }

    return sessions
        .groupBy { it.fieldOf(Calendar.YEAR) }
        .map { (year, yS) ->
            val months = yS.groupBy { it.fieldOf(Calendar.MONTH) }
                .map { (month, mS) ->
                    val days = mS.groupBy { it.fieldOf(Calendar.DAY_OF_MONTH) }
                        .map { (day, dS) ->
                            cal.set(year, month, day)
                            val dow   = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH)
                            val dName = "$dow ${"%02d".format(day)}"
                            // Day statistics are recomputed from the pooled bars of all sessions
                            // that day rather than combined from per-session values; months and
                            // years do the same.
                            val db = dS.flatMap { it.attemptBars }
                            SessionDayNode(day, dName, dS, dS.sumOf { it.attempts }, dS.sumOf { it.wins },
                                geomEarlyMsOf(db), geomLateMsOf(db), trueThreeWinsOf(db), luckyIndexOf(db))
                        }.sortedByDescending { it.day }

                    cal.set(year, month, 1)
                    val mb = mS.flatMap { it.attemptBars }
                    // Calendar.MONTH is zero-based, so January is 0 both in the node and in the
                    // fallback label.
                    SessionMonthNode(month, cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) ?: "Month $month",
                        days, days.sumOf { it.totalAttempts }, days.sumOf { it.totalWins },
                        geomEarlyMsOf(mb), geomLateMsOf(mb), trueThreeWinsOf(mb), luckyIndexOf(mb))
                }.sortedByDescending { it.month }

            val yb = yS.flatMap { it.attemptBars }
            // Year totals are sums of the month nodes, which are in turn sums of the day nodes.
            SessionYearNode(year, months, months.sumOf { it.totalAttempts }, months.sumOf { it.totalWins },
                geomEarlyMsOf(yb), geomLateMsOf(yb), trueThreeWinsOf(yb), luckyIndexOf(yb))
        }
        .sortedByDescending { it.year }
}
