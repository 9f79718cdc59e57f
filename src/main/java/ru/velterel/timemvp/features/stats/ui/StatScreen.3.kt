/*
 * Provides two item composables for a lazy stats list: one turns a SessionDayNode into an
 * expandable day row with a combined thumb verdict, the other draws an accent-colored
 * call-to-action pill, and both keep their click lambdas in remember.
 */
package ru.velterel.timemvp.features.stats.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velterel.timemvp.ui_theme.getAccentColor

@Composable
private fun LazyItemScope.DayTreeItem(
    dayNode: SessionDayNode,
    expandedDays: Set<String>,
    dayKey: String,
    onToggleDay: (String) -> Unit
) {
    // A day gets a thumb only if some of its sessions were judged; it is "up"
    // when more than half of the judged sessions completed the quest.
    val judged = dayNode.sessions.filter { it.thumbUp != null }
    // No judged sessions gives null, which means no thumb, not a down thumb.
    val dayThumb: Boolean? = if (judged.isEmpty()) {
        null
    } else {
        // This is "more than half" in integers: 2 of 3 complete gives 4 > 3, so up; 1 of 2 gives 2
        // > 2, false, so a tie counts as down.
        judged.count { it.isQuestComplete } * 2 > judged.size
    }
    // Expansion is looked up by dayKey in the caller's set, and toggling goes back to the caller,
    // which owns that set.
    TreeDayRow(
        dayNode.label,
        dayNode.totalAttempts,
        dayNode.geomEarlyMs,
        dayNode.geomLateMs,
        dayNode.trueThreeWins,
        dayNode.luckyIndex,
        expandedDays.contains(dayKey),
        dayThumb,
        remember(onToggleDay, dayKey) { { onToggleDay(dayKey) } }
    )
}

@Composable
private fun LazyItemScope.EarnMoreItem(onEarnMore: () -> Unit) {
    val accent = MaterialTheme.colorScheme.getAccentColor()
    // Clip comes before background and clickable so the fill and ripple follow the 28dp shape, and
    // padding comes last so the padded area also takes taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(accent)
            .clickable(onClick = remember(onEarnMore) { { onEarnMore() } })
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        BasicText(
            "EARN MORE SERENITY",
            style = metricStyle(14.sp, FontWeight.Bold, Color.Black)
        )
    }
}
