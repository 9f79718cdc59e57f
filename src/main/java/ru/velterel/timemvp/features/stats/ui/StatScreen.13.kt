/*
 * Draws one collapsible session entry in a stats tree. It is a tappable column whose first row
 * pairs the session label with fixed-width metric columns. A second, indented row shows active
 * time and win percentage, followed by optional quest lines and, when expanded, per-attempt bars
 * and a mini histogram. The caller owns the expansion state: the row only reads `expanded` and
 * reports taps through onToggle, so the caller must flip the flag for the view to change.
 */
package ru.velterel.timemvp.features.stats.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import ru.velterel.timemvp.R
import ru.velterel.timemvp.features.stats.domain.entity.SessionTreeData
import ru.velterel.timemvp.ui_lib.Icon
import ru.velterel.timemvp.ui_theme.getBaseTextColor
import ru.velterel.timemvp.ui_theme.resultBlueColor
import ru.velterel.timemvp.ui_theme.resultGreenColor
import ru.velterel.timemvp.ui_theme.resultRedColor

// Alpha for de-emphasised text
private val subtleText = 0.55f

// --- Session row column widths ---
private val TREE_COL_LUCKY = 87.dp
/**
 * Left, slash and right widths of the early/late cell, 156.dp together; with the 87.dp lucky and
 * 52.dp attempts-per-win columns they keep metric cells aligned from one session row to the next.
 */
private val TREE_EL_LEFT_W = 81.dp
private val TREE_EL_SLASH_W = 15.dp
private val TREE_EL_RIGHT_W = 60.dp
private val TREE_COL_ATT4WIN = 52.dp

// --- Session row ---

@Composable
private fun TreeSessionRow(
    session: SessionTreeData,
    expanded: Boolean,
    toleranceMs: Double = 0.0,
    onToggle: () -> Unit
) {
    val textColor = getBaseTextColor(MaterialTheme.colorScheme)
    // remember keeps one formatter across recompositions; Date reads startTime as epoch
    // milliseconds, rendered in the default locale and time zone, e.g. "Session #3  14:05".
    val dateFmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    val startLabel = "Session #${session.sessionNumber}  ${dateFmt.format(Date(session.startTime))}"
    val activeMs = session.activeTimeMs

    // Zero attempts yields 0 instead of dividing by zero; 2 wins in 3 attempts gives 66.67,
    // rounded to 67.
    val winPct = if (session.attempts > 0) {
        ((session.wins.toDouble() / session.attempts) * 100).roundToInt()
    } else 0

    // clickable comes before padding, so taps anywhere inside the padded area toggle the row; the
    // 36.dp start inset indents sessions under their parent level.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onToggle() }
            .padding(start = 36.dp, end = 0.dp, top = 4.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Row 1: expand arrow, start label, thumb and metric columns
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // weight(1f) gives the label group whatever width the fixed metric columns leave,
            // pushing those columns to the right edge.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The arrow glyph mirrors the expanded flag the caller passed in.
                BasicText(
                    text = if (expanded) "▾ " else "▸ ",
                    style = labelStyle(9.sp, color = textColor.copy(alpha = 0.38f))
                )
                // The label is composed once per recomposition from the session number and
                // formatted start time.
                BasicText(
                    text = startLabel,
                    style = metricStyle(11.sp, FontWeight.Medium, textColor.copy(alpha = 0.83f))
                )
                // Thumb rating next to the start label
                if (session.thumbUp != null) {
                    // A single thumb-up drawable serves both ratings: false rotates it 180 degrees
                    // and tints it grey, while true keeps it upright and green; null hides the
                    // icon entirely.
                    Icon(
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .size(11.dp)
                            .graphicsLayer { rotationZ = if (session.thumbUp == true) 0f else 180f },
                        painter = painterResource(R.drawable.ic_thumb_up),
                        tint = if (session.thumbUp == true) resultGreenColor else Color(0xFFB8B8B8)
                    )
                }
            }
            // Lucky index column
            val luckyIdx = session.luckyIndex()
            // Any index of zero or below counts as no luck and is shown as a smaller, fainter text
            // instead of a number.
            val luckyNone = luckyIdx <= 0.0
            // maxLines = 1 keeps the text inside the fixed column width so neighbouring columns do
            // not shift.
            BasicText(
                modifier = Modifier.width(TREE_COL_LUCKY),
                text = if (luckyNone) "no luck" else formatLucky(luckyIdx),
                style = metricStyle(
                    if (luckyNone) 8.sp else 11.sp, FontWeight.Normal,
                    if (luckyNone) textColor.copy(alpha = subtleText) else textColor,
                ).copy(textAlign = TextAlign.Center),
                maxLines = 1
            )
            // Geometry [early / late]
            SlashCell(
                earlyText = formatGeomMs(geomEarlyMs(session), early = true),
                lateText = formatGeomMs(geomLateMs(session), early = false),
                earlyStyle = metricStyle(11.sp, FontWeight.Normal, resultRedColor.copy(alpha = 0.9f)),
                slashStyle = metricStyle(11.sp, FontWeight.Normal, textColor.copy(alpha = 0.48f)),
                lateStyle = metricStyle(11.sp, FontWeight.Normal, resultBlueColor.copy(alpha = 0.9f)),
                leftW = TREE_EL_LEFT_W, slashW = TREE_EL_SLASH_W, rightW = TREE_EL_RIGHT_W
            )
            // Attempts per win
            BasicText(
                modifier = Modifier.width(TREE_COL_ATT4WIN),
                text = formatAttemptsPerWin(session.attempts, trueThreeWins(session)),
                style = labelStyle(11.sp, color = textColor.copy(alpha = 0.58f))
                    .copy(textAlign = TextAlign.Center)
            )
        }

        // Row 2: duration + win% (indent under date)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shows the session's active time, not the span measured from its start time.
            BasicText(
                text = formatDuration(activeMs),
                style = metricStyle(10.sp, FontWeight.Normal, textColor.copy(alpha = 0.48f))
            )
            // Uses the rounded percentage from above, so a session with no attempts reads "0% ✓".
            BasicText(
                text = "$winPct% ✓",
                style = metricStyle(10.sp, FontWeight.Medium, resultGreenColor.copy(alpha = 0.85f))
            )
        }

        // Row 3: quest context: compact quest progress
        if (session.questLevelId > 0 || session.questTaskId > 0) {
            // Shown when either id is positive, so the other may print as 0.
            BasicText(
                text = "LVL ${session.questLevelId}  •  task ${session.questTaskId}",
                style = labelStyle(9.sp, color = textColor.copy(alpha = 0.43f))
            )
        }

        // The completion banner is independent of the quest line above and can appear without it.
        if (session.isQuestComplete) {
            BasicText(
                text = "👑 Done! Level up",
                style = labelStyle(10.sp, FontWeight.SemiBold, Color(0xFFFFD700))
            )
        }

        // Expanded: individual attempt bars
        if (expanded && session.attemptBars.isNotEmpty()) {
            // Bars and histogram are composed only when expanded and there is at least one bar, so
            // collapsed rows skip that work.
            Spacer(Modifier.height(4.dp))
            AttemptBarsSection(session.attemptBars)
            // Mini-histogram
            Spacer(Modifier.height(8.dp))
            // toleranceMs defaults to 0.0 when the caller supplies none and is forwarded
            // unchanged.
            MiniHistogram(session.attemptBars, toleranceMs)
            Spacer(Modifier.height(4.dp))
        }
    }
}
