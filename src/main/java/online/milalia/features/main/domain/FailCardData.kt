package online.milalia.features.main.domain

import online.milalia.core.utils.CheerUpTrigger

/**
 * Snapshot of the attempt statistics and phase change shown for a cheer-up trigger.
 */
data class FailCardData(
    val trigger: CheerUpTrigger,
    val attempts: Int,
    val wins: Int,
    val prevPhaseDescription: String,
    val newPhaseDescription: String,
    val levelId: Int,
    /** Lower offset bound (ms). */
    val fromMs: Long = 0L,
    /** Upper offset bound (ms). */
    val toMs: Long = 0L,
)
