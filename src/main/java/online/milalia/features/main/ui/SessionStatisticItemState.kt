/*
 * Holds the values for one row of session statistics; header and label fields default to empty or
 * false, so ordinary rows can leave them out.
 */
package online.milalia.features.main.ui

import online.milalia.core.utils.Accuracy

/**
 * Only isMaximum and isMinimum are var, so they can be set after construction.
 */
data class SessionStatisticItemState(
    val number: Long,
    val time: String,
    val error: Double,
    val deflection: Int?,
    var isMaximum: Boolean?,
    var isMinimum: Boolean?,
    val hand: String = "",
    val isWin: Boolean = false,
    val startTimestamp: Long = 0,
    val endTimestamp: Long = 0,
    val isSessionHeader: Boolean = false,
    val sessionLabel: String = "",
    val sessionDateLabel: String = "",
    val scm: Double? = null,
    val twinShot: Boolean = false,
    val neighborShot: Boolean = false,
    val accuracy: Accuracy? = null,
    val sessionThumbUp: Boolean? = null,
)
