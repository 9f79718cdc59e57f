/*
 * Renders the three levels of a month → week → day stats tree as thin wrappers over TreeRow, which
 * each row hands its label, attempt count, early and late millisecond figures, win count, lucky
 * index, expanded flag, click handler and helpMode unchanged. The levels differ only in indent and
 * label style, so depth shows as steps of 6dp (12, 18, 24) with smaller, fainter text further
 * down.
 */
package online.milalia.features.stats.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.milalia.ui_theme.baseTextColor

/* ── K) TREE (month → week → day) ── */
@Composable
private fun TreeMonthRow(
    label: String, attempts: Int, geomEarlyMs: Double, geomLateMs: Double,
    trueThreeWins: Int, luckyIndex: Double, expanded: Boolean, onClick: () -> Unit,
    helpMode: Boolean = false
) = TreeRow(
    indentDp = 12.dp, label = label, attempts = attempts,
    geomEarlyMs = geomEarlyMs, geomLateMs = geomLateMs,
    trueThreeWins = trueThreeWins, luckyIndex = luckyIndex,
    expanded = expanded,
    labelStyle = metricStyle(
        size = 13.sp, weight = FontWeight.Medium,
        color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.90f)
    ),
    onClick = onClick,
    helpMode = helpMode
)

/**
 * Week level, between month and day: 18dp indent, 12.5sp Medium label at alpha 0.84, on the
 * falling 0.90 → 0.84 → 0.78 scale.
 */
@Composable
private fun TreeWeekRow(
    label: String, attempts: Int, geomEarlyMs: Double, geomLateMs: Double,
    trueThreeWins: Int, luckyIndex: Double, expanded: Boolean, onClick: () -> Unit,
    helpMode: Boolean = false
) = TreeRow(
    indentDp = 18.dp, label = label, attempts = attempts,
    geomEarlyMs = geomEarlyMs, geomLateMs = geomLateMs,
    trueThreeWins = trueThreeWins, luckyIndex = luckyIndex,
    expanded = expanded,
    labelStyle = metricStyle(
        size = 12.5.sp, weight = FontWeight.Medium,
        color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.84f)
    ),
    onClick = onClick,
    helpMode = helpMode
)

/**
 * Day level, the only one that passes thumbUp, a nullable value forwarded to TreeRow as it is. It
 * styles its label with labelStyle rather than metricStyle and sets no font weight.
 */
@Composable
private fun TreeDayRow(
    label: String, attempts: Int, geomEarlyMs: Double, geomLateMs: Double,
    trueThreeWins: Int, luckyIndex: Double, expanded: Boolean, thumbUp: Boolean?,
    onClick: () -> Unit,
    helpMode: Boolean = false
) = TreeRow(
    indentDp = 24.dp, label = label, attempts = attempts,
    geomEarlyMs = geomEarlyMs, geomLateMs = geomLateMs,
    trueThreeWins = trueThreeWins, luckyIndex = luckyIndex,
    expanded = expanded,
    labelStyle = labelStyle(
        size = 12.sp,
        color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.78f)
    ),
    onClick = onClick, thumbUp = thumbUp,
    helpMode = helpMode
)
