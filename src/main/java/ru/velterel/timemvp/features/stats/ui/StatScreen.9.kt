/*
 * Builds the pieces of a statistics card with a range bar: a dark rounded card with a header row,
 * and canvas helpers that draw the bar's connector lines and labels. Both drawing helpers read the
 * same list of layout items, so lines and labels line up only when they are given the same list.
 * Each item carries a tick position as a fraction of the canvas width and a label position in
 * pixels. A separate helper reduces the early and late deviation lists to at most one entry each.
 */
package ru.velterel.timemvp.features.stats.ui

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
import ru.velterel.timemvp.features.stats.domain.entity.TopDeviation
import ru.velterel.timemvp.ui_theme.getBaseTextColor

/**
 * Opaque near-black fill behind every StatCard.
 */
private val cardBg = Color(0xFF1A1A1A)

/**
 * Alpha applied to the theme text color for the dimmed card header.
 */
private val subtleText = 0.4f

/**
 * stripFrac is a 0..1 share of the canvas width, while labelX and labelW are pixels, so the tick
 * and the label centre are computed in different units.
 */
private data class RangeBarLayoutItem(val stripFrac: Float, val labelX: Float, val labelW: Float, val text: String, val color: Color)

// Connects each strip tick to its label: a straight line when they line up, otherwise an elbow through mid-height.
private fun DrawScope.drawRangeBarLines(layout: List<RangeBarLayoutItem>, useSpread: Boolean) {
    val lineColor = Color.White.copy(alpha = 0.85f)
    /**
     * Kept to at least one pixel so the line stays visible on low-density screens.
     */
    val lineW     = 1.dp.toPx().coerceAtLeast(1f)
    val elbowY    = size.height * 0.5f

    layout.forEach { item ->
        val tickX  = size.width * item.stripFrac
        // Lines aim at the label centre, e.g. labelX 40 and labelW 20 give 50.
        val labelX = item.labelX + item.labelW / 2f
        // A gap under one pixel counts as aligned, but useSpread forces the elbow even then.
        val isStraight = !useSpread && abs(labelX - tickX) < 1f
        if (isStraight) {
            drawLine(lineColor, Offset(tickX, 0f), Offset(tickX, size.height), lineW)
        } else {
            drawLine(lineColor, Offset(tickX, 0f),     Offset(tickX, elbowY),      lineW)
            drawLine(lineColor, Offset(tickX, elbowY), Offset(labelX, elbowY),     lineW)
            drawLine(lineColor, Offset(labelX, elbowY), Offset(labelX, size.height), lineW)
        }
    }
}

private fun DrawScope.drawRangeBarLabels(layout: List<RangeBarLayoutItem>, textMeasurer: TextMeasurer, modeLabelStyle: TextStyle) {
    layout.forEach { item ->
        val result = textMeasurer.measure(item.text, modeLabelStyle.copy(color = item.color))
        // Centres each label vertically; x comes unchanged from the layout.
        val y      = (size.height - result.size.height) / 2f
        drawText(result, topLeft = Offset(item.labelX, y))
    }
}

// Picks the most frequent early and late deviation and puts both on floor 0.
private fun assignModesToFloors(topEarly: List<TopDeviation>, topLate: List<TopDeviation>): List<Pair<Int, TopDeviation>> {
    // maxByOrNull gives null for an empty list and keeps the first entry on ties, e.g. counts
    // 3,5,5 pick the second.
    val bestEarly = topEarly.maxByOrNull { it.count }
    val bestLate  = topLate.maxByOrNull { it.count }
    // listOfNotNull drops a missing side, so the result holds zero, one or two pairs.
    return listOfNotNull(bestEarly, bestLate).map { 0 to it }
}

// ── StatCard ────────────────────────────────────────────────────────

@Composable
private fun StatCard(
    title: String, period: String = "", content: @Composable () -> Unit
) {
    val textColor = getBaseTextColor(MaterialTheme.colorScheme)

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(cardBg)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            BasicText(title, style = labelStyle(10.sp, FontWeight.SemiBold, textColor.copy(subtleText)))
            // An empty period hides the right-hand label and leaves the title alone.
            if (period.isNotEmpty()) {
                BasicText(period, style = labelStyle(10.sp, color = textColor.copy(subtleText)))
            }
        }
        // Content goes below the header with the column's 10dp spacing.
        content()
    }
}
