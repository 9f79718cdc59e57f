/*
 * Holds one session's summary as a data class: time span, active time, attempts and wins, quest
 * fields and attemptBars; several fields have defaults, and thumbUp is nullable.
 */
package ru.velterel.timemvp.features.stats.domain.entity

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
    val thumbUp: Boolean? = false,
)
