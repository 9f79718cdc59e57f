/*
 * Holds one immutable snapshot of play statistics, combining values for the selected period with
 * all-time totals, deviation profiles, top deviations, chart series and per-session trees.
 */
package ru.velterel.timemvp.features.stats.domain.entity

import ru.velterel.timemvp.core.utils.PeriodFilter

/**
 * Fields with defaults may be omitted: the period then is ALL_TIME, the counts and tolerance are
 * zero and the chart lists are empty. Every other field must be supplied, and data-class equality
 * compares all of them.
 */
data class AnalyticsData(
    val period: PeriodFilter = PeriodFilter.ALL_TIME,
    val periodAttempts: Long = 0,
    val periodScm: Double = 0.0,
    val totalScm: Double,
    val sessionsCount: Long,
    val totalPlayTimeMs: Long,
    val totalAttempts: Long,
    val totalWins: Long,
    val daysSinceStart: Long,
    val startDateStr: String,

    val deviationAll: DeviationProfile,
    val deviationEarly: DeviationProfile,
    val deviationLate: DeviationProfile,

    val rangeEarlyMs: Double,
    val rangeLateMs: Double,

    val trueThreeHitRatePct: Double,
    val attemptsPerWin: Double,
    val luckyIndex: Double,

    val topEarly: List<TopDeviation>,
    val topLate: List<TopDeviation>,

    val paceOfPlayPerMin: Double,
    val paceOfLearning: Double,
    val practiceDensityMinPerDay: Double,

    val periodPlayTimeMs: Long = 0,
    val periodWins: Long = 0,
    val periodSessionsCount: Long = 0,
    val earlyCount: Long = 0,
    val lateCount: Long = 0,

    val sparklinePaceOfLearning: List<Float> = emptyList(),
    val sparklineChanceOfWin: List<Float> = emptyList(),
    val sparklineSessionDates: List<Long> = emptyList(),

    val paceChartValues: List<Float> = emptyList(),
    val paceChartLabels: List<String> = emptyList(),

    val toleranceMs: Double = 0.0,

    val sessions: List<SessionTreeData>
)
