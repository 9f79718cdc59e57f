/*
 * Draws a small percentage line chart in Compose, with bound labels on the left, up to three
 * x-axis labels below and a one-line legend. PaceSparklineChart takes the minimum, maximum and
 * range from the non-null values only. It then passes those and the full list, nulls included, to
 * drawSparkline inside a remembered Canvas draw block. Every label gets its style from labelStyle.
 * Values are read as fractions, so 0.75 is labelled "75%".
 */
package ru.velterel.timemvp.features.stats.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velterel.timemvp.ui_theme.getBaseTextColor

/**
 * Lays out three stacked parts: a row with the bound labels and the canvas, a row of x labels
 * under the canvas, and a legend row indented by the same y-axis width.
 */
@Composable
private fun PaceSparklineChart(
    values: List<Float?>,
    lineColor: androidx.compose.ui.graphics.Color,
    xLabels: List<String> = emptyList(),
) {
    // nulls are left out of the axis range
    val realValues = values.filterNotNull()
    // Both checks are needed, because a list can be long yet mostly null; for example [0.4, null,
    // null] passes the size check but has one real value, so nothing is drawn.
    if (values.size < 2 || realValues.size < 2) return

    val textColor = MaterialTheme.colorScheme.getBaseTextColor()
    val axisAlpha = 0.25f
    val yAxisWidth: Dp = 44.dp
    val chartHeight: Dp = 60.dp

    // Y-axis bounds; the range never drops to zero
    val minV = realValues.min()
    val maxV = realValues.max()
    // The floor keeps the range passed to drawSparkline above zero when all values are equal; for
    // example, all 0.5 gives a range of 0.001 instead of 0.
    val range = (maxV - minV).coerceAtLeast(0.001f)

    Column(
        verticalArrangement = Arrangement.spacedBy(0.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Chart row with left Y-axis labels
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Y‑axis labels (only bounds)
            Column(
                modifier = Modifier
                    .width(yAxisWidth)
                    .height(chartHeight),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                // The value is multiplied by 100 and printed with no decimals, so a maximum of
                // 0.837 shows as "84%". SpaceBetween in the 60dp column puts the maximum at the
                // top and the minimum at the bottom, level with the canvas edges.
                androidx.compose.foundation.text.BasicText(
                    text = "%.0f%%".format(maxV * 100f),
                    style = labelStyle(
                        fontSize = 8.sp,
                        color = textColor.copy(alpha = 0.53f),
                    ),
                )
                androidx.compose.foundation.text.BasicText(
                    text = "%.0f%%".format(minV * 100f),
                    style = labelStyle(
                        fontSize = 8.sp,
                        color = textColor.copy(alpha = 0.53f),
                    ),
                )
            }
            // Chart canvas
            val onDraw: DrawScope.() -> Unit = remember(lineColor, minV, maxV, range, textColor, values) {
                {
                    // Every captured value is a remember key, so the block is rebuilt only when
                    // one of them changes. Other recompositions reuse the same lambda. `this` is
                    // the Canvas DrawScope.
                    drawSparkline(
                        minV, maxV, range, textColor, axisAlpha, values, lineColor, this
                    )
                }
            }
            // weight(1f) gives the canvas all the row width left after the 44dp label column.
            Canvas(
                modifier = Modifier
                    .weight(1f)
                    .height(chartHeight),
                onDraw = onDraw,
            )
        }
        // X-axis labels row (start, middle, end)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This spacer has the same width as the y-axis column, so the x labels line up under
            // the canvas rather than under the bound labels.
            Spacer(modifier = Modifier.width(yAxisWidth))
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Up to three labels are shown as given. A longer list keeps only the first,
                // middle and last; for example, six labels keep indices 0, 3 and 5.
                val labels = if (xLabels.size <= 3) {
                    xLabels
                } else {
                    listOf(
                        xLabels.first(),
                        xLabels[xLabels.size / 2],
                        xLabels.last(),
                    )
                }
                if (labels.isNotEmpty()) {
                    labels.forEach { label ->
                        androidx.compose.foundation.text.BasicText(
                            text = label,
                            style = labelStyle(
                                fontSize = 8.sp,
                                color = textColor.copy(alpha = 0.43f),
                            ),
                        )
                    }
                } else {
                    // When no labels are supplied, "older" and "now" are placed at the two ends by
                    // SpaceBetween.
                    androidx.compose.foundation.text.BasicText(
                        text = "older",
                        style = labelStyle(
                            fontSize = 8.sp,
                            color = textColor.copy(alpha = 0.43f),
                        ),
                    )
                    androidx.compose.foundation.text.BasicText(
                        text = "now",
                        style = labelStyle(
                            fontSize = 8.sp,
                            color = textColor.copy(alpha = 0.43f),
                        ),
                    )
                }
            }
        }
        // Legend footnote
        Row(
            modifier = Modifier.padding(start = yAxisWidth),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 8dp legend swatch is drawn by efficiencyLine, and its block is remembered with
            // lineColor as the only key.
            val onDrawEfficiency: DrawScope.() -> Unit =
                remember(lineColor) { { efficiencyLine(lineColor, this) } }
            Canvas(
                modifier = Modifier
                    .width(8.dp)
                    .height(8.dp),
                onDraw = onDrawEfficiency,
            )
            // This caption uses the line colour at 0.7 alpha instead of the text colour, which
            // ties it visually to the swatch.
            androidx.compose.foundation.text.BasicText(
                text = "efficiency",
                style = labelStyle(
                    fontSize = 8.sp,
                    color = lineColor.copy(alpha = 0.7f),
                ),
            )
        }
    }
}
