/*
 * Draws one row of a collapsible stats table in Jetpack Compose. A label group on the left takes
 * whatever width is left, and fixed-width metric cells follow it: the lucky index, early and late
 * values split by a slash, and attempts per win. Because those widths come from shared constants,
 * rows of any indent line up as columns. The row keeps no state, so the caller owns the expanded
 * flag and the click handling.
 */
package ru.velterel.timemvp.features.stats.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velterel.timemvp.ui_lib.Icon
import ru.velterel.timemvp.ui_theme.baseTextColor
import ru.velterel.timemvp.ui_theme.resultBlueColor
import ru.velterel.timemvp.ui_theme.resultGreenColor
import ru.velterel.timemvp.ui_theme.resultRedColor

// TreeRow draws one row of the stats tree: an indented, clickable label with an expand
// marker, an optional thumb icon, and the lucky index and attempt metric cells.

@Composable
private fun TreeRow(
    indent: Dp,
    label: String,
    attempts: Int,
    geomEarlyMs: Double,
    geomLateMs: Double,
    trueThreeWins: Int,
    luckyIndex: Double,
    expanded: Boolean,
    labelStyle: TextStyle,
    onClick: () -> Unit,
    thumbUp: Boolean? = null
) {
    // This base color is reused at different alphas: dimmed for the slash and the attempts cell,
    // and kept full for the lucky cell.
    val base = MaterialTheme.colorScheme.baseTextColor
    // Only the lucky cell uses this color; a luckyIndex of 0.0 or below dims it by subtleText,
    // while 0.01 keeps the full base color.
    val textMain = if (luckyIndex <= 0.0) base.copy(alpha = subtleText) else base
    // Because clickable comes before padding, the tap area also covers the indent and the vertical
    // padding; the start indent is how tree depth shows on screen.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(start = indent, top = 4.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight is applied after the fixed-width cells are measured, so a long label shrinks
        // here instead of pushing the metric columns out of line.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // The marker only reflects the expanded value passed in, so onClick must change that
            // value in the caller for the row to toggle; it uses the label color at 60% alpha.
            BasicText(text = if (expanded) "\u25be " else "\u25b8 ", style = labelStyle.copy(color = labelStyle.color.copy(alpha = 0.6f)))
            BasicText(text = label, style = labelStyle)
            // A null thumbUp draws no icon; true gives a green thumb, and false gives a grey one
            // rotated 180 degrees.
            if (thumbUp != null) {
                // Thumb-down is the same icon rotated upside down
                Icon(
                    painter = painterResource(id = ru.velterel.timemvp.R.drawable.ic_thumb_up),
                    tint = if (thumbUp) resultGreenColor else Color(0xFFB8B8B8),
                    modifier = Modifier.padding(start = 6.dp).size(11.dp).graphicsLayer { if (!thumbUp) rotationZ = 180f }
                )
            }
        }
        // Lucky
        BasicText(
            text = formatLucky(luckyIndex),
            modifier = Modifier.width(TREE_COL_LUCKY),
            style = metricStyle(11.sp, FontWeight.Normal, textMain).copy(textAlign = TextAlign.Center)
        )
        // Geom early / late
        SlashCell(
            leftText = formatGeomMs(geomEarlyMs, early = true),
            rightText = formatGeomMs(geomLateMs, early = false),
            leftStyle = metricStyle(11.sp, FontWeight.Normal, resultRedColor.copy(alpha = 0.9f)),
            slashStyle = metricStyle(11.sp, FontWeight.Normal, base.copy(alpha = 0.48f)),
            rightStyle = metricStyle(11.sp, FontWeight.Normal, resultBlueColor.copy(alpha = 0.9f)),
            leftW = TREE_EL_LEFT_W, slashW = TREE_EL_SLASH_W, rightW = TREE_EL_RIGHT_W
        )
        // Attempts per win
        BasicText(
            text = formatAttemptsPerWin(attempts, trueThreeWins),
            modifier = Modifier.width(TREE_COL_ATT4WIN),
            style = metricStyle(11.sp, FontWeight.Normal, base.copy(alpha = 0.58f)).copy(textAlign = TextAlign.Center)
        )
    }
}
