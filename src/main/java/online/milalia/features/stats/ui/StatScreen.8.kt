/*
 * Renders two kinds of entry for a lazy statistics list: a collapsible day row and a full-width
 * "earn more" button. The day entry derives a verdict from the day's sessions, registers its box
 * as a part of the sessions help zone, and passes display data to TreeDayRow. Expansion state and
 * click handling stay with the caller through expandedDays and the callbacks.
 */
package online.milalia.features.stats.ui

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
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.milalia.features.main.ui.HelpTopic
import online.milalia.features.main.ui.helpZonePartDisposable
import online.milalia.ui_theme.getAccentColor

// One day item in the analytics list and the earn-more item, both in a LazyItemScope.
@Composable
private fun LazyItemScope.DayItem(
    dayNode: SessionDayNode,
    sessionsTreeParts: SnapshotStateMap<String, TreeMaskPart>,
    helpZones: MutableMap<HelpTopic, HelpZoneBinding>,
    dayKey: String,
    expandedDays: Set<String>,
    onToggleDay: (String) -> Unit,
    helpMode: Boolean,
) {
    val allSessions = dayNode.sessions
    // Only sessions with a non-null thumbUp count toward the verdict. For example, 3 complete out
    // of 5 judged gives 6 > 5, which is true, while 2 out of 4 gives 4 > 4, which is false, so a
    // tie counts as a down verdict.
    val judged = allSessions.filter { it.thumbUp != null }
    // Day verdict: none without judged sessions, otherwise whether more than half of them completed the quest.
    val dayThumb: Boolean? = if (judged.isEmpty()) null else judged.count { it.isQuestComplete } * 2 > judged.size
    Box(
        modifier = Modifier.helpZonePartDisposable(helpZones, HelpTopic.STAT_SESSIONS, sessionsTreeParts, "day-$dayKey"),
    ) {
        TreeDayRow(
            label = dayNode.label,
            totalAttempts = dayNode.totalAttempts,
            geomEarlyMs = dayNode.geomEarlyMs,
            geomLateMs = dayNode.geomLateMs,
            trueThreeWins = dayNode.trueThreeWins,
            luckyIndex = dayNode.luckyIndex,
            expanded = expandedDays.contains(dayKey),
            thumbUp = dayThumb,
            onToggle = { onToggleDay(dayKey) },
            helpMode = helpMode,
        )
    }
}

@Composable
private fun LazyItemScope.EarnMoreItem(onEarnMore: () -> Unit) {
    val accent = getAccentColor(MaterialTheme.colorScheme)
    // Modifiers apply from the outside in. Clipping before the background rounds the fill, and
    // putting padding after clickable keeps the padded area tappable.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(accent)
            .clickable(onClick = { onEarnMore() })
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label is drawn in black on the accent fill.
        BasicText(
            "EARN MORE SERENITY",
            style = metricStyle(14.sp, FontWeight.Bold, Color.Black),
        )
    }
}
