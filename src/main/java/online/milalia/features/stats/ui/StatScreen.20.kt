/*
 * Draws a compact sparkline of fractional values with the max and min shown as percentages on the
 * left, up to three x-axis labels below, and a one-entry legend. The min, max and a floored range
 * are computed once here and passed, with the raw values and the Canvas draw scope, to
 * paceSparklineAxes, which draws the chart body. The legend swatch is drawn by
 * paceSparklineEfficiency in the same line colour. Nothing is emitted when fewer than two values
 * are given.
 */
package online.milalia.features.stats.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.milalia.ui_theme.getBaseTextColor

/**
 * Mini sparkline chart for pace history (oldest→newest).
 *
 * Overlaid line: efficiency.
 * Y-axis: value range, shown as percentages.
 * X-axis: labels from [xLabels] (oldest left, newest right).
 * Y-axis ticks: max / min rendered in the base text colour at reduced opacity.
 */
@Composable
private fun PaceSparklineChart(
    values: List<Float>,
    lineColor: Color,
    xLabels: List<String> = emptyList()
) {
    val realValues = values.filterNotNull()
    // Returning early keeps min() and max() below from throwing on an empty list, and ensures
    // there are at least two points to join.
    if (values.size < 2 || realValues.size < 2) return
    val textColor = getBaseTextColor(MaterialTheme.colorScheme)
    val axisAlpha = 0.25f
    // The same width sizes the label column, the spacer in the x-axis row and the legend's start
    // padding, so all three rows line up with the chart's left edge.
    val yAxisWidth = 44.dp
    val chartHeight = 60.dp
    val vStart = realValues.min()
    val vEnd = realValues.max()
    // The floor keeps the span positive when every value is equal, e.g. [0.5, 0.5] gives 0.001
    // rather than 0.
    val range = (vEnd - vStart).coerceAtLeast(0.001f)
    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
        // Row 1: Y-axis labels + chart Canvas
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Left Y-axis labels (max top, min bottom)
            Column(
                modifier = Modifier.width(yAxisWidth).height(chartHeight),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                // Values are treated as fractions, so a max of 0.873 reads "87.3%"; String.format
                // uses the default locale, so the decimal separator can vary.
                BasicText(
                    text = String.format("%.1f%%", vEnd * 100),
                    style = labelStyle(8.sp, color = textColor.copy(alpha = 0.53f))
                )
                // SpaceBetween in the fixed-height column pins this min label to the bottom edge
                // and the max label to the top.
                BasicText(
                    text = String.format("%.1f%%", vStart * 100),
                    style = labelStyle(8.sp, color = textColor.copy(alpha = 0.53f))
                )
            }
            // Canvas: sparkline
            Canvas(modifier = Modifier.weight(1f).height(chartHeight)) {
                // The full values list and this DrawScope are handed over so that
                // paceSparklineAxes draws inside the Canvas bounds.
                paceSparklineAxes(vStart, vEnd, range, textColor, axisAlpha, values, lineColor, this)
            }
        }
        // Row 2: X-axis labels
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Spacer matching Y-axis width for alignment
            Spacer(modifier = Modifier.width(yAxisWidth))
            // X-axis labels: oldest(start=left), middle(center), newest(end=right)
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // At most three labels: first, middle, last
                val labels = if (xLabels.size <= 3) xLabels else listOf(xLabels.first(), xLabels[xLabels.size / 2], xLabels.last())
                // Longer label lists are cut to first, middle and last: five labels a..e give a, c
                // (index 5/2 = 2), e; four give indices 0, 2, 3.
                if (labels.isNotEmpty()) {
                    labels.forEach { label ->
                        BasicText(
                            text = label,
                            style = labelStyle(
                                8.sp,
                                color = textColor.copy(alpha = 0.43f)
                            )
                        )
                    }
                } else {
                    // With no labels supplied, two generic end labels mark the oldest (left) and
                    // newest (right) sides.
                    BasicText(
                        text = "older",
                        style = labelStyle(8.sp, color = textColor.copy(alpha = 0.43f))
                    )
                    BasicText(
                        text = "now",
                        style = labelStyle(8.sp, color = textColor.copy(alpha = 0.43f))
                    )
                }
            }
        }
        // Row 3: Legend
        Row(
            modifier = Modifier.padding(start = yAxisWidth),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An 8dp square swatch whose look comes from paceSparklineEfficiency, keyed to the
            // line colour.
            Canvas(modifier = Modifier.width(8.dp).height(8.dp)) {
                paceSparklineEfficiency(lineColor, this)
            }
            BasicText(
                text = "efficiency",
                style = labelStyle(8.sp, color = lineColor.copy(alpha = 0.7f))
            )
        }
    }
}
