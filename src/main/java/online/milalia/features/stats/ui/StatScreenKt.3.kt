/*
 * Renders the stats screen's list of attempt rows, each showing the attempt number, its duration
 * and a canvas bar scaled against the largest absolute error in the list. AttemptBarsSection
 * computes that shared scale once and passes it to every AttemptBarRow. Each row picks a result
 * color, formats the duration and the signed error text, measures that text and hands it all to
 * drawAttemptBar inside the canvas. Two small helpers forward a toggle callback and flip a
 * graphics layer for sessions marked thumbs-down.
 */
package online.milalia.features.stats.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import online.milalia.features.stats.domain.entity.AttemptBarData
import online.milalia.features.stats.domain.entity.SessionTreeData
import online.milalia.ui_theme.getBaseBackgroundColor
import online.milalia.ui_theme.getBaseTextColor
import online.milalia.ui_theme.resultBlueColor
import online.milalia.ui_theme.resultGreenColor
import online.milalia.ui_theme.resultRedColor

// ── Attempt bars ──────────────────────────────────────────────────────────────

@Composable
private fun AttemptBarsSection(bars: List<AttemptBarData>) {
    // The list must be non-empty because maxOf throws otherwise; errors of -300 and 150 give 300,
    // while all-zero errors are lifted to 1.0 so the shared scale stays positive.
    val maxAbs = bars.maxOf { abs(it.errorMs) }.coerceAtLeast(1.0)
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        bars.forEach { bar ->
            AttemptBarRow(bar, maxAbs)
        }
    }
}

@Composable
private fun AttemptBarRow(
    bar: AttemptBarData,
    maxAbsMs: Double,
) {
    // Win takes priority over sign; a non-win with an error of exactly zero falls to blue, the
    // same as positive errors.
    val barColor =
        when {
            bar.isWin -> resultGreenColor
            bar.errorMs < 0 -> resultRedColor
            else -> resultBlueColor
        }
    val textColor = getBaseTextColor(MaterialTheme.colorScheme)
    val bgColor = getBaseBackgroundColor(MaterialTheme.colorScheme)
    val textMeasurer = rememberTextMeasurer()
    // Accuracy sets the decimal count directly in the pattern, so 12340 ms at accuracy 2 shows
    // "12.34"; zero or negative durations leave the column blank.
    val timeStr =
        if (bar.durationMs > 0) {
            val sec = bar.durationMs / 1000.0
            "%.${bar.accuracy}f".format(sec)
        } else ""
    // Pre-measure diff text for drawing inside canvas
    val diffStr =
        if (!bar.isWin) {
            val absVal = abs(bar.errorMs / 1000.0)
            // Accuracies other than 0, 1 and 3 fall back to two decimals.
            val raw =
                when (bar.accuracy) {
                    0 -> "%.0f".format(absVal)
                    1 -> "%.1f".format(absVal)
                    3 -> "%.3f".format(absVal)
                    else -> "%.2f".format(absVal)
                }
            // Strips one leading zero, so -250 ms at accuracy 2 goes from "0.25" to ".25" and then
            // "-.25"; values of a second or more, such as "1.50", keep all their digits.
            val cleaned = raw.removePrefix("0")
            if (bar.errorMs < 0) "-$cleaned" else cleaned
        } else ""

    val diffTextStyle =
        TextStyle(
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Normal,
            fontSize = 9.sp,
            color = barColor,
        )
    // Wins have no diff text, so drawAttemptBar receives null for them.
    val measuredDiffText =
        if (diffStr.isNotEmpty()) {
            textMeasurer.measure(diffStr, diffTextStyle)
        } else {
            null
        }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 1.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Label
        BasicText(
            text = bar.number.toString(),
            modifier = Modifier.width(20.dp),
            style = labelStyle(9.sp, color = textColor.copy(alpha = 0.43f)),
        )

        // Time value
        BasicText(
            text = timeStr,
            modifier = Modifier.width(44.dp),
            style = TextStyle(
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Normal,
                fontSize = 11.sp,
                color = barColor,
            ),
        )

        // Canvas fills all remaining width — bar starts right after time value
        Canvas(
            modifier = Modifier
                .weight(1f)
                .height(20.dp),
        ) {
            // Every row receives the same maxAbsMs from AttemptBarsSection, so bar lengths are
            // comparable across rows.
            drawAttemptBar(
                maxAbsMs = maxAbsMs,
                bar = bar,
                textColor = textColor,
                measuredText = measuredDiffText,
                bgColor = bgColor,
                drawScope = this,
            )
        }
    }
}

/**
 * Calls the callback at once and returns its Unit result.
 */
internal fun invokeToggle(onToggle: () -> Unit) = onToggle()

internal fun rotateIfThumbDown(session: SessionTreeData, graphicsLayer: GraphicsLayerScope) {
    // Only an explicit false rotates the layer; true or null leave rotationZ as it was.
    if (session.thumbUp == false) graphicsLayer.rotationZ = 180f
}
