/*
 * Lays out one stats section and the range-bar overlay drawn beneath it. drawRangeLines and
 * drawRangeLabels read the same list of precomputed RangeBarLayoutItem values, so a tick's line
 * and its label agree on position. assignModesToFloors reduces the early and late deviation lists
 * to the single most frequent entry from each side. StatCard frames any section in a rounded dark
 * card topped by a title row.
 */
package online.milalia.features.stats.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import online.milalia.features.stats.domain.entity.TopDeviation
import online.milalia.ui_theme.getBaseTextColor

/**
 * Fill colour behind every StatCard.
 */
private val cardBg = Color(0xFF1A1A1A)
/**
 * Alpha applied to both the title and the period text.
 */
private val subtleText = 0.85f


// --- Drawing helpers ---

private data class RangeBarLayoutItem(
    val stripFrac: Float,
    val text: String,
    val color: Color,
    val labelW: Float,
    val labelX: Float,
)

/**
 * Each tick sits at stripFrac of the canvas width, and each label centre is labelX + labelW / 2.
 * With width 200 and stripFrac 0.25 the tick is at 50; with labelX 60 and labelW 40 the centre is
 * at 80.
 */
private fun DrawScope.drawRangeLines(
    layout: List<RangeBarLayoutItem>,
    labelMode: Boolean,
) {
    val lineColor = Color.White.copy(alpha = 0.85f)
    /**
     * The stroke is kept at one pixel or more so it never disappears on low-density screens.
     */
    val lineW = 1.dp.toPx().coerceAtLeast(1f)
    /**
     * Every bracket turns horizontally at half the canvas height.
     */
    val midY = size.height * 0.5f

    layout.forEach { item ->
        val tickX = size.width * item.stripFrac
        val labelCx = item.labelX + item.labelW / 2f

        // A Z bracket is drawn when labelMode is set or the label centre is at least one pixel
        // from the tick, as with 80 against 50. Otherwise a single vertical line is drawn.
        if (labelMode || abs(labelCx - tickX) >= 1f) {
            // Z-shaped bracket path.
            drawLine(
                lineColor,
                Offset(tickX, 0f),
                Offset(tickX, midY),
                strokeWidth = lineW,
            )
            drawLine(
                lineColor,
                Offset(tickX, midY),
                Offset(labelCx, midY),
                strokeWidth = lineW,
            )
            drawLine(
                lineColor,
                Offset(labelCx, midY),
                Offset(labelCx, size.height),
                strokeWidth = lineW,
            )
        } else {
            // Center-aligned: just a vertical line through the full height.
            drawLine(
                lineColor,
                Offset(tickX, 0f),
                Offset(tickX, size.height),
                strokeWidth = lineW,
            )
        }
    }
}

private fun DrawScope.drawRangeLabels(
    layout: List<RangeBarLayoutItem>,
    textMeasurer: TextMeasurer,
    baseStyle: TextStyle,
) {
    layout.forEach { item ->
        val measured = textMeasurer.measure(
            text = item.text,
            style = baseStyle.copy(color = item.color),
        )
        // This centres the text vertically. If the text is taller than the canvas, labelY goes
        // negative and the text overflows both edges.
        val labelY = (size.height - measured.size.height) / 2f
        drawText(
            textLayoutResult = measured,
            topLeft = Offset(item.labelX, labelY),
        )
    }
}

// Picks the most frequent early and late deviation and places each on floor 0.
private fun assignModesToFloors(
    topEarly: List<TopDeviation>,
    topLate: List<TopDeviation>,
): List<Pair<Int, TopDeviation>> {
    // maxByOrNull returns null for an empty list. On a tie in count it keeps the first entry.
    val bestEarly = topEarly.maxByOrNull { it.count }
    val bestLate = topLate.maxByOrNull { it.count }
    // listOfNotNull drops a missing side, so the result has zero, one or two pairs, with the early
    // one first. Each pair is on floor 0.
    return listOfNotNull(bestEarly, bestLate).map { 0 to it }
}


/**
 * Shared card shell for stats sections.
 * When [period] is non-empty, shows period label on the right edge of the title row.
 */
@Composable
private fun StatCard(
    title: String,
    period: String = "",
    content: @Composable () -> Unit,
) {
    // The text colour comes from the current Material colour scheme.
    val baseTextColor = getBaseTextColor(MaterialTheme.colorScheme)
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(cardBg)
                .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(
                text = title,
                style = labelStyle(
                    10.sp, FontWeight.SemiBold,
                    baseTextColor.copy(alpha = subtleText)
                ),
            )
            // With the default empty period only the title is shown. Otherwise SpaceBetween pushes
            // the period to the right edge.
            if (period.isNotEmpty()) {
                BasicText(
                    text = period,
                    style = labelStyle(
                        10.sp,
                        color = baseTextColor.copy(alpha = subtleText)
                    ),
                )
            }
        }
        // The caller's content goes below the title row, 10 dp apart through spacedBy.
        content()
    }
}
