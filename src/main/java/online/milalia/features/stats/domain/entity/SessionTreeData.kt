/*
 * Immutable summary of one session: timing, attempt and win counts, quest progress and per-attempt
 * bars, with most extras defaulting to zero, false or empty.
 */
package online.milalia.features.stats.domain.entity

data class SessionTreeData(
    val sessionId: Int,
    val sessionNumber: Int,
    val startTime: Long,
    val endTime: Long,
    val activeTimeMs: Long = 0L,
    val attempts: Int,
    val wins: Int,
    val isQuestComplete: Boolean = false,
    val questLevelId: Int = 0,
    val questTaskId: Int = 0,
    val attemptBars: List<AttemptBarData> = emptyList(),
    val thumbUp: Boolean? = false
)
