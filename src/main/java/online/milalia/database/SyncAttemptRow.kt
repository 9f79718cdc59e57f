package online.milalia.database

/**
 * One attempt row used for sync.
 */
data class SyncAttemptRow(
    val id: Int,
    val sessionId: Int,
    val startTime: Long,
    val endTime: Long,
    val accuracy: Int,
    val toleranceMs: Int,
    val scm: Double?,
    val questLevelId: Int?,
    val questTaskId: Int?,
)
