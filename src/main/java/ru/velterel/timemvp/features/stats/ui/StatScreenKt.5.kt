/*
 * Places and draws the coloured deviation labels under a range bar. Each mode's errorMs is mapped
 * to a fraction of the range, coloured red when negative and blue otherwise, and its text is
 * measured. The label is centred over its point and kept inside the edge padding. If neighbouring
 * labels overlap, two labels are pushed apart around their shared centre, and three or more are
 * spread evenly across the width. The resulting items feed both the connector canvas and the label
 * canvas, so connectors and text use the same x positions.
 */
package ru.velterel.timemvp.features.stats.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.velterel.timemvp.features.stats.domain.entity.TopDeviation
import ru.velterel.timemvp.ui_theme.baseTextColor
import ru.velterel.timemvp.ui_theme.resultBlueColor
import ru.velterel.timemvp.ui_theme.resultRedColor

// Body of the range bar: lays out the mode labels along the bar, then draws the connectors,
// the floor box and the labels.
@Composable
private fun BoxWithConstraintsScope.rangeBarContent(
    sortedModes: List<Pair<String, TopDeviation>>,
    floorFormatting: (TopDeviation) -> String,
    textMeasurer: TextMeasurer,
    modeLabelStyle: TextStyle,
    rangeStart: Double,
    span: Double,
    floorHeightDp: Dp,
    captionStyle: TextStyle
    ) {
        // maxWidth comes from the BoxWithConstraints scope, and every layout value below is in
        // pixels, so the dp constants are converted with the same density.
        val contentMaxWidthPx = with(LocalDensity.current) { maxWidth.toPx() }
        val leftEdgePadPx = with(LocalDensity.current) { 42.dp.toPx() }
        val rowPaddingPx = with(LocalDensity.current) { 6.dp.toPx() }
        val twoLabelGapPx = with(LocalDensity.current) { 30.dp.toPx() }
        // With a zero gap, labels count as overlapping only when one actually runs past the start
        // of the next.
        val labelGapPx = 0f

        // Only a change to the mode list or the width recomputes the layout; the other parameters
        // are read inside the block but are not keys.
        val labelItems = remember(sortedModes, contentMaxWidthPx) {
            sortedModes.map { (_, dev) ->
                val isNegative = dev.errorMs < 0.0
                val label = floorFormatting(dev)
                val lineColor = if (isNegative) resultRedColor else resultBlueColor
                val finalStyle = modeLabelStyle.copy(color = lineColor)
                val measurer = textMeasurer.measure(text = label, style = finalStyle)
                // For example, with rangeStart -100, span 400 and errorMs 100 this gives 0.5;
                // values outside the range are clamped to the bar ends.
                val stripFraction =
                    ((dev.errorMs - rangeStart) / span).toFloat().coerceIn(0f, 1f)
                Triple(dev, measurer, lineColor to label)
                // The item starts at x 0 and is not marked as spread; its real x is set in the
                // next map.
                LayoutItem(
                    dev,
                    0f,
                    measurer.size.width.toFloat(),
                    lineColor,
                    label,
                    stripFraction,
                    false
                )
            }.map { item ->
                val stripX = item.stripFrac * contentMaxWidthPx
                // For example, a 300px width, fraction 0.5 and a 40px label give 150 - 20 = 130.
                // That is then kept between the left pad and the width minus the label and the
                // right padding.
                val labelX = (stripX - item.labelW / 2f)
                    .coerceIn(leftEdgePadPx, contentMaxWidthPx - item.labelW - rowPaddingPx)
                item.copy(labelX = labelX)
            }.let { layout ->
                val overlapsBySmart  = layout.zipWithNext().any { (current, next) ->
                    val padding = labelGapPx
                    (current.labelX + current.labelW + padding) > next.labelX
                }
                // Only neighbours in list order are compared, so the check relies on the list
                // already running left to right; a single label can never overlap.
                if (!overlapsBySmart) layout // Нет пересечений — возвращаем как есть
                else if (layout.size == 2) {
                    val first = layout[0]
                    val second = layout[1]

                    // 1. Базовый центр (среднее между центрами обоих лейблов)
                    val centerFirst = first.labelX + first.labelW / 2f
                    val centerSecond = second.labelX + second.labelW / 2f
                    // For example, centres at 100 and 110 give a base of 105. With a 30px gap the
                    // first label ends at 90 and the second starts at 120.
                    var baseCenter = (centerFirst + centerSecond) / 2f

                    // 2. Раздвигаем лейблы: фиксированный зазор между левым и правым
                    val simpleGap = twoLabelGapPx

                    // Левая X позиция первого лейбла (центрированный вокруг центра)
                    val finalLabelX1 = (baseCenter - simpleGap / 2f - first.labelW)
                    // Правая X позиция второго лейбла (центрированный вокруг центра)
                    val finalLabelX2 = (baseCenter + simpleGap / 2f)

                    // 3. Жёсткие клампы границ
                    val minLeft = leftEdgePadPx
                    // The right limit uses the second label's width, because only that label can
                    // run past the right edge.
                    val maxRight = contentMaxWidthPx - second.labelW - rowPaddingPx

                    var correctedFinalLabelX1 = finalLabelX1
                    var correctedFinalLabelX2 = finalLabelX2

                    // Both labels shift together so the fixed gap is kept. The right-edge check
                    // runs last, so it wins if both limits cannot be met at once.
                    if (correctedFinalLabelX1 < minLeft) {
                        val shift = minLeft - correctedFinalLabelX1
                        correctedFinalLabelX1 += shift
                        correctedFinalLabelX2 += shift
                    }
                    if (correctedFinalLabelX2 > maxRight) {
                        val shift = correctedFinalLabelX2 - maxRight
                        correctedFinalLabelX1 -= shift
                        correctedFinalLabelX2 -= shift
                    }

                    // Both labels are marked as spread, which makes the connector strip taller and
                    // tells drawConnectors to route the lines.
                    listOf(
                        first.copy(labelX = correctedFinalLabelX1, spread = true),
                        second.copy(labelX = correctedFinalLabelX2, spread = true)
                    )
                } else {
                    // Only three or more labels reach this branch, so numLabels - 1 is at least 2
                    // and never zero.
                    val numLabels = layout.size
                    val usableWidth = contentMaxWidthPx - leftEdgePadPx - rowPaddingPx
                    layout.mapIndexed { idx, item ->
                        val spacing = usableWidth * (idx.toFloat() / (numLabels - 1))
                        val spreadX = (leftEdgePadPx + spacing - item.labelW / 2f)
                            .coerceIn(leftEdgePadPx, contentMaxWidthPx - item.labelW - rowPaddingPx)
                        item.copy(labelX = spreadX, spread = true)
                    }
                }
            }
        }

        // A single spread item is enough to switch the whole bar to spread drawing.
        val useSpread = labelItems.any { it.spread }
        // Spread labels can sit far from their bar point, so the strip is taller to leave room for
        // the connector lines.
        val lineGap = if (useSpread) 14.dp else 10.dp

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Canvas с коннекторами
            run {
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(lineGap)
                ) {
                    // The connectors are drawn in this canvas's DrawScope from the same items that
                    // drawLabels uses.
                    drawConnectors(labelItems, useSpread, this)
                }
            }

            // Контейнер с границей
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(floorHeightDp)
                    .border(
                        width = 1.dp,
                        color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.08f),
                        shape = RoundedCornerShape(4.dp)
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                // Лейбл "Modes" (слева по центру)
                BasicText(
                    text = "Modes",
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .padding(start = 6.dp),
                    style = captionStyle,
                )

                // Текстовые лейблы под баром
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // The labels are drawn at each item's labelX inside the bordered box, which
                    // has the same width as the connector strip above it.
                    drawLabels(labelItems, textMeasurer, modeLabelStyle, this)
                }
            }
        }
}
