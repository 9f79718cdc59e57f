/*
 * Draws one row of a collapsible stats tree: a label with a caret and an optional thumb marker,
 * followed by three fixed-width metric columns for the lucky index, the early/late millisecond
 * pair and attempts per win. The row holds no state of its own. The caller supplies `expanded` and
 * reacts to `onClick`, so toggling only shows up after the caller recomposes with a new value.
 * `indent` shifts only the start of the row, which means deeper rows lose label space while their
 * metric columns stay aligned with shallower ones.
 */
package online.milalia.features.stats.ui

import androidx.compose.foundation.clickable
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
import online.milalia.R
import online.milalia.ui_lib.Icon
import online.milalia.ui_theme.getBaseTextColor
import online.milalia.ui_theme.resultBlueColor
import online.milalia.ui_theme.resultGreenColor
import online.milalia.ui_theme.resultRedColor

/**
 * A null `thumbUp` hides the marker. `true` gives a green upright thumb and `false` a grey,
 * inverted one.
 */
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
    labelStyle2: TextStyle,
    onClick: () -> Unit,
    thumbUp: Boolean? = null,
    helpMode: Boolean = false,
) {
    // A triangle glyph in the label cell shows the expanded state; the row is clickable
    // except in help mode.
    val textColor = MaterialTheme.colorScheme.getBaseTextColor()
    // `clickable` comes before `padding`, so the indent and the vertical padding are part of the
    // touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !helpMode, onClick = { onClick() })
            .padding(start = indent, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the label all width left over after the fixed-width cells, so the metric
        // columns line up across rows whatever the label length.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val caret = if (expanded) "▾ " else "▸ "
            // The caret reuses the label style with its colour at 60% alpha, so it reads dimmer
            // than the label text.
            BasicText(text = caret, style = labelStyle2.copy(color = labelStyle2.color.copy(alpha = 0.6f)))
            BasicText(text = label, style = labelStyle2)
            if (thumbUp != null) {
                Icon(
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .size(11.dp)
                        // Thumbs-down is the thumb-up icon turned upside down.
                        .graphicsLayer { if (!thumbUp) this.rotationZ = 180f },
                    painter = painterResource(R.drawable.ic_thumb_up),
                    tint = if (thumbUp) resultGreenColor else Color(0xFFB8B8B8),
                )
            }
        }
        // Values of zero or below are dimmed to `subtleText` alpha. For example, 0.0 is dimmed
        // while 0.1 uses the full text colour.
        val luckyColor = if (luckyIndex <= 0.0) textColor.copy(alpha = subtleText) else textColor
        BasicText(
            text = formatLucky(luckyIndex),
            modifier = Modifier.width(TREE_COL_LUCKY),
            style = metricStyle(11.sp, FontWeight.Normal, luckyColor).copy(textAlign = TextAlign.Center),
        )
        // Each part of the pair has its own fixed width, so the slashes sit in one vertical line
        // across rows. Early is shown in red and late in blue.
        SlashCell(
            leftText = formatGeomMs(geomEarlyMs, early = true),
            rightText = formatGeomMs(geomLateMs, early = false),
            leftStyle = metricStyle(11.sp, FontWeight.Normal, resultRedColor.copy(alpha = 0.9f)),
            slashStyle = metricStyle(11.sp, FontWeight.Normal, textColor.copy(alpha = 0.48f)),
            rightStyle = metricStyle(11.sp, FontWeight.Normal, resultBlueColor.copy(alpha = 0.9f)),
            leftW = TREE_EL_LEFT_W, slashW = TREE_EL_SLASH_W, rightW = TREE_EL_RIGHT_W,
        )
        BasicText(
            text = formatAttemptsPerWin(attempts, trueThreeWins),
            modifier = Modifier.width(TREE_COL_ATT4WIN),
            style = metricStyle(11.sp, FontWeight.Normal, textColor.copy(alpha = 0.58f)).copy(textAlign = TextAlign.Center),
        )
    }
}
