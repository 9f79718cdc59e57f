package online.milalia.features.stats.domain.entity

import online.milalia.core.utils.PeriodFilter

/** Everything the analytics screen needs. */
data class AnalyticsData(
    val period: PeriodFilter = PeriodFilter.ALL_TIME,
    /** Attempts in the selected period. */
    val periodAttempts: Long = 0,
    /** SCM for the selected period. */
    val periodScm: Double = 0.0,

    /** 0 = the selected (most recent) period; 1 = one period older; 2 = two older... */
    val periodOffset: Int = 0,
    val hasOlderPeriod: Boolean = false,
    val hasNewerPeriod: Boolean = false,

    /** Session the analytics panel is scoped to. Null = period / ALL_TIME mode. */
    val selectedSessionNumber: Int? = null,
    val totalScm: Double,
    val sessionsCount: Long,
    val totalPlayTimeMs: Long,
    val totalAttempts: Long,
    val totalWins: Long,
    val daysSinceStart: Long,
    val startDateStr: String,

    /** Signed hit deviations over all attempts. */
    val deviationAll: DeviationProfile,
    val deviationEarly: DeviationProfile,
    val deviationLate: DeviationProfile,
    val rangeEarlyMs: Double,
    val rangeLateMs: Double,

    /** Success rate in percent. */
    val trueThreeHitRatePct: Double,
    /** Attempts per success. */
    val attemptsPerWin: Double,
    val luckyIndex: Double,

    val topEarly: List<TopDeviation>,
    val topLate: List<TopDeviation>,

    /** Pace of play = attempts per minute of play time. */
    val paceOfPlayPerMin: Double,
    val paceOfLearning: Double,
    /** Practice density = play minutes per day. */
    val practiceDensityMinPerDay: Double,

    // Selected-period totals.
    val periodPlayTimeMs: Long = 0,
    val periodWins: Long = 0,
    val periodPrecise: Long = 0,
    val periodFromMs: Long = 0,
    val periodToMs: Long = 0,
    /** Sessions covered by the period. */
    val periodSessionsCount: Long = 0,
    /** Split counts backing the Early/Late gauge. */
    val earlyCount: Long = 0,
    val lateCount: Long = 0,

    /** Per-session trend series for the stat-card sparklines; index-aligned. */
    val sparklinePaceOfLearning: List<Float> = emptyList(),
    val sparklineChanceOfWin: List<Float> = emptyList(),
    val sparklineSessionDates: List<Long> = emptyList(),
    /** Bar series for the Pace-of-learning chart. */
    val paceChartValues: List<Float> = emptyList(),
    val paceChartLabels: List<String> = emptyList(),
    /** SCM tolerance in ms. */
    val toleranceMs: Double = 0.0,

    val sessions: List<SessionTreeData>
)
