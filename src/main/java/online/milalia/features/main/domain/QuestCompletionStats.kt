package online.milalia.features.main.domain

/**
 * Snapshot of the stats for a completed quest.
 */
data class QuestCompletionStats(
    /** Level just completed (before we transition to arrivalLevelId/TaskId). */
    val levelId: Int,
    /** Task just completed within levelId. */
    val taskId: Int,

    // ── Session performance ──────────────────────────────────────────────────
    val sessionAttempts: Int,
    val sessionWins: Int,

    val congratulationText: String,

    // ── Quest accumulation ───────────────────────────────────────────────────
    val questDays: Int = 0,
    val questPureTimeMinutes: Int = 0,
    val scmEarned: Double = 0.0,

    // ── Reaction times (ms, 0 = not yet measured) ────────────────────────────
    val questEarlyMs: Double = 0.0,
    val overallEarlyMs: Double = 0.0,
    val questLateMs: Double = 0.0,
    val overallLateMs: Double = 0.0,

    // ── HIT rates (percent) ───────────────────────────────────────────────────
    val hitRateQuestPct: Int = 0,
    val hitRateOverallPct: Int = 0,

    // ── Next destination ──────────────────────────────────────────────────────
    val arrivalLevelId: Int = 0,
    val arrivalTaskId: Int = 0,
    /** True when the player is advancing to a new level (not just a new task). */
    val isLevelComplete: Boolean = false,
    val isGameComplete: Boolean = false,

    // ── Task continuity ────────────────────────────────────────────────────────
    val nextPrecisionLabel: String = "",
    /** Total attempts done on the level. */
    val levelAttempts: Int = 0,
    /** True-3 attempts out of levelAttempts. */
    val levelTrueThrees: Int = 0,

    // ── Metric comparisons (session vs. all-time, -1 = no data) ──────────────
    val sessPrecisionMs: Double = -1.0,   val histPrecisionMs: Double = -1.0,
    val sessLucky: Double       = -1.0,   val histLucky: Double       = -1.0,
    val sessFocusPct: Int       = -1,     val histFocusPct: Int       = -1,
    val sessConsistPct: Int     = -1,     val histConsistPct: Int     = -1,
    val sessPauseMin: Int       = -1,     val histPauseMin: Int       = -1,
    val sessExcitationMs: Double= -1.0,   val histExcitationMs: Double= -1.0,
    val sessInhibitionMs: Double= -1.0,   val histInhibitionMs: Double= -1.0,
) {
    /**
     * Interpretation is unlocked from level 2, task 2 onward.
     */
    val interpretationUnlocked: Boolean
        get() = levelId >= 3 || (levelId == 2 && taskId >= 2)

    /**
     * Integer percent, truncated toward zero: 2 wins of 3 attempts gives 66, not 67. Zero attempts
     * yields 0 instead of dividing by zero.
     */
    val winRatePct: Int get() = if (sessionAttempts > 0) sessionWins * 100 / sessionAttempts else 0
    /**
     * Quest stats count as present once at least one day or any SCM is recorded;
     * questPureTimeMinutes alone does not count.
     */
    val hasQuestStats: Boolean get() = questDays > 0 || scmEarned > 0.0
    /**
     * A time of 0 means not yet measured, so both sides must be positive before comparing; lower
     * is better, so a smaller quest time counts as improved.
     */
    val earlyImproved: Boolean get() = questEarlyMs > 0 && overallEarlyMs > 0 && questEarlyMs < overallEarlyMs
    val lateImproved: Boolean  get() = questLateMs  > 0 && overallLateMs  > 0 && questLateMs  < overallLateMs
    /**
     * Unlike the timing checks, HIT rates have no unmeasured guard: two zero defaults compare
     * equal, so neither improved nor worsened is reported.
     */
    val hitImproved: Boolean   get() = hitRateQuestPct > hitRateOverallPct
    /**
     * Equal positive times are neither improved nor worsened, so earlyImproved and earlyWorsened
     * can both be false.
     */
    val earlyWorsened: Boolean get() = questEarlyMs > 0 && overallEarlyMs > 0 && questEarlyMs > overallEarlyMs
    val lateWorsened: Boolean  get() = questLateMs  > 0 && overallLateMs  > 0 && questLateMs  > overallLateMs
    val hitWorsened: Boolean   get() = hitRateQuestPct  < hitRateOverallPct
    /**
     * Needs all three to improve strictly; with any timing unmeasured (0) this is false, and
     * allWorsened below behaves the same way.
     */
    val allImproved: Boolean   get() = earlyImproved && lateImproved && hitImproved
    val allWorsened: Boolean   get() = earlyWorsened  && lateWorsened  && hitWorsened
}
