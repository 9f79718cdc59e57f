/*
 * Renders a day-level entry of the stats tree by passing its values to the shared TreeRow with a
 * fixed compact size and a 12sp label style.
 */
package ru.velterel.timemvp.features.stats.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velterel.timemvp.ui_theme.getBaseTextColor

// Draws one day row of the stats tree, with the label in a faded base text colour.
@Composable
private fun TreeDayRow(label: String, attempts: Int, geomEarlyMs: Double, geomLateMs: Double, trueThreeWins: Int, luckyIndex: Double, expanded: Boolean, thumbUp: Boolean?, onClick: () -> Unit) {
    // Every statistic, the expanded flag, the click handler and the nullable thumbUp reach TreeRow
    // unchanged. Only the 24dp height and the label style are set here, and the label colour
    // follows the current colour scheme at 0.78 alpha.
    TreeRow(
        height     = 24.dp,
        label      = label,
        attempts   = attempts,
        geomEarlyMs  = geomEarlyMs,
        geomLateMs   = geomLateMs,
        trueThreeWins = trueThreeWins,
        luckyIndex = luckyIndex,
        expanded   = expanded,
        labelStyle = labelStyle(12.sp, color = MaterialTheme.colorScheme.getBaseTextColor().copy(alpha = 0.78f)),
        onClick    = onClick,
        thumbUp    = thumbUp)
}
