/*
 * Draws one session entry of a collapsible stats tree as a clickable column of rows. The top row
 * holds the expand marker, the session number and start time, an optional thumb icon, the lucky
 * label, the early/late average pair and the attempts-per-three-wins figure. Below that sit the
 * play time and win percentage, then an optional quest label and completion badge. When the caller
 * passes expanded as true and the session has attempt bars, the attempt bar section and mini
 * histogram are added. The caller owns the expanded state, and a tap only reports itself through
 * onToggle.
 */
package online.milalia.features.stats.ui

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
import online.milalia.R
import online.milalia.features.stats.domain.entity.SessionTreeData
import online.milalia.ui_lib.Icon
import online.milalia.ui_theme.baseTextColor
import online.milalia.ui_theme.resultBlueColor
import online.milalia.ui_theme.resultGreenColor
import online.milalia.ui_theme.resultRedColor

// ── TreeSessionRow ────────────────────────────────────────────────────────────
// Detail layer: PlayTime + result %, quest label; when expanded, AttemptBars and MiniHistogram.

@Composable
private fun TreeSessionRow(
    session: SessionTreeData,
    expanded: Boolean,
    toleranceMs: Double = 0.0,
    onToggle: () -> Unit,
    helpMode: Boolean = false,
) {
    // The base text colour is read once, and most labels below use it at reduced alpha to set how
    // much each one stands out.
    val textColor = MaterialTheme.colorScheme.baseTextColor

    // remember keeps a single SimpleDateFormat across recompositions, so a new formatter is not
    // built on every redraw. startTime is read as epoch milliseconds through Date(Long) and shown
    // as HH:mm in the device locale.
    val startTimeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    val startTimeStr =
        "Session #${session.sessionNumber}  ${startTimeFormat.format(Date(session.startTime))}"

    // Active time, not wall-clock span, feeds the duration text in the second row.
    val playTimeMs = session.activeTimeMs
    // With zero attempts the percentage is 0, which avoids a division by zero. For example, 2 wins
    // in 3 attempts gives 66.67, which roundToInt turns into 67.
    val winPct = if (session.attempts > 0)
        (session.wins.toDouble() / session.attempts * 100).roundToInt() else 0

    // Clicks are disabled in helpMode, so taps there never call onToggle and never change the
    // expansion.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !helpMode, onClick = { onToggle() })
            .padding(start = 36.dp, top = 4.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Row 1: time + lucky | geometry (slash + attempt averages) | attempts per win
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this group all the leftover width, so the fixed-width columns to
            // its right stay aligned from one session row to the next.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The marker only mirrors the expanded parameter and holds no state of its own.
                BasicText(
                    text = if (expanded) "▾ " else "▸ ",
                    style = labelStyle(9.sp, color = textColor.copy(alpha = 0.38f))
                )
                BasicText(
                    text = startTimeStr,
                    style = metricStyle(11.sp, FontWeight.Medium, textColor.copy(alpha = 0.83f))
                )
                // thumbUp is a nullable Boolean. Null hides the icon, true shows it upright in
                // green, and false turns it 180 degrees and tints it grey.
                if (session.thumbUp != null) {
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
            // Any lucky index of zero or less is shown as a small, faded "no luck" instead of a
            // number. Only positive values go through formatLucky at full size and colour.
            val luckyVal = luckyIndex(session)
            val noLucky  = luckyVal <= 0.0
            val luckyLabel = if (noLucky) "no luck" else formatLucky(luckyVal)
            val luckyColor = if (noLucky) textColor.copy(alpha = subtleText) else textColor
            val luckySize  = if (noLucky) 8.sp else 11.sp
            BasicText(
                text = luckyLabel,
                modifier = Modifier.width(TREE_COL_LUCKY),
                style = metricStyle(luckySize, FontWeight.Normal, luckyColor)
                    .copy(textAlign = TextAlign.Center),
                maxLines = 1
            )
            // Геометрия средних: раздельная ширина левого/правого сегмента.
            SlashCell(
                leftText    = formatGeomMs(geomEarlyMs(session), early = true),
                rightText   = formatGeomMs(geomLateMs(session),  early = false),
                leftStyle   = metricStyle(11.sp, FontWeight.Normal,
                                  resultRedColor.copy(alpha = 0.90f)),
                slashStyle  = metricStyle(11.sp, FontWeight.Normal,
                                  textColor.copy(alpha = 0.48f)),
                rightStyle  = metricStyle(11.sp, FontWeight.Normal,
                                  resultBlueColor.copy(alpha = 0.90f)),
                leftWidth   = TREE_EL_LEFT_W,
                slashWidth  = TREE_EL_SLASH_W,
                rightWidth  = TREE_EL_RIGHT_W,
            )
            // Attempts-per-3-win: число попыток на тройку
            val attPerWinLabel = formatAttemptsPerWin(session.attempts, trueThreeWins(session))
            // The fixed width TREE_COL_ATT4WIN keeps this value centred in the same column on
            // every row. The figure counts all attempts against the wins that trueThreeWins
            // reports.
            BasicText(
                text = attPerWinLabel,
                modifier = Modifier.width(TREE_COL_ATT4WIN),
                style = labelStyle(11.sp, color = textColor.copy(alpha = 0.58f))
                    .copy(textAlign = TextAlign.Center)
            )
        }

        // Row 2: PlayTime + result
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The time comes from activeTimeMs and is formatted by formatDuration.
            BasicText(
                text = formatDuration(playTimeMs),
                style = metricStyle(10.sp, FontWeight.Normal, textColor.copy(alpha = 0.48f))
            )
            // The percentage comes from winPct above, so a session with no attempts shows 0%.
            BasicText(
                text = "${winPct}% ✓",
                style = metricStyle(10.sp, FontWeight.Medium, resultGreenColor.copy(alpha = 0.85f))
            )
        }

        // Row 3: quest label — только если не 0/0
        if (session.questLevelId > 0 || session.questTaskId > 0) {
            // The label appears when either id is positive. It shows both ids even when one of
            // them is zero.
            BasicText(
                text = "LVL ${session.questLevelId}  •  task ${session.questTaskId}",
                style = labelStyle(9.sp, color = textColor.copy(alpha = 0.43f))
            )
        }

        // Row 4: quest completion badge
        if (session.isQuestComplete) {
            // The badge depends only on isQuestComplete, not on the quest ids shown above it.
            BasicText(
                text = "👑 Done! Level up",
                style = labelStyle(10.sp, FontWeight.SemiBold, Color(0xFFFFD700))
            )
        }

        // AttemptBars and MiniHistogram — only when the session is expanded.
        if (expanded && session.attemptBars.isNotEmpty()) {
            // Details need both expanded and a non-empty attemptBars list. An expanded session
            // with no bars shows no extra content.
            Spacer(modifier = Modifier.height(4.dp))
            AttemptBarsSection(session.attemptBars)
            Spacer(modifier = Modifier.height(8.dp))
            // The histogram draws from the same bar list as the section above, along with
            // toleranceMs, which defaults to 0.0 when the caller does not pass one.
            MiniHistogram(
                session.attemptBars,
                toleranceMs
            )
            Spacer(modifier = Modifier.height(4.dp))
        }
    }
}
