/*
 * Renders a tappable card that sums up a finished session from a SessionComparisonStats, comparing
 * it with the previous session when one exists. SessionSummaryOverlay picks a headline verdict. It
 * then hands each of four metrics either to SessionMetricRow, which shows the previous value, an
 * arrow and the current value, or, when there is no previous session, to SingleMetricRow, which
 * shows the current value only. Optional best-trio and personal-record lines follow, and a dismiss
 * hint closes the card. The card holds no state, so taps only call onDismiss and hiding it is left
 * to the caller.
 */
package online.milalia.ui_lib

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import online.milalia.core.utils.tidyLineBreaks
import online.milalia.features.main.domain.SessionComparisonStats
import online.milalia.ui_theme.resultGreenColor
import online.milalia.ui_theme.resultRedColor

/**
 * Both colours are shared by all three composables, and BubbleText is reused at lower alpha for
 * secondary text, the close glyph and the metric panel tint.
 */
private val BubbleBackground = Color(0xFFF5C02E)
private val BubbleText       = Color(0xFF1A1200)

@Composable
fun SessionSummaryOverlay(
    stats: SessionComparisonStats,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters here: clip comes before background so the fill gets rounded corners,
    // and clickable comes before padding so the padded border also counts as a tap on the card.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(BubbleBackground)
            .clickable { onDismiss() }
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Overall verdict
            Box(modifier = Modifier.fillMaxWidth()) {
                // The 28 dp end padding keeps long verdict text clear of the 24 dp close target
                // drawn over the TopEnd corner of the same Box.
                BasicText(
                    text = tidyLineBreaks(
                        when {
                            // Branches are tested in order, so with no previous session the
                            // better/worse flags are ignored, and if both overallBetter and
                            // overallWorse were true, BETTER would win.
                            !stats.hasPrevious   -> "Session complete!"
                            stats.overallBetter  -> "✓ Session was BETTER than previous"
                            stats.overallWorse   -> "Session was WORSE than previous"
                            else                 -> "Session was about the SAME as previous"
                        },
                    ),
                    modifier = Modifier.fillMaxWidth().padding(end = 28.dp),
                    style = TextStyle(
                        color = BubbleText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Start,
                    ),
                )
                // This close target calls the same onDismiss as the whole card, so tapping the ×
                // and tapping elsewhere behave the same.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(24.dp)
                        .clickable { onDismiss() },
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText(
                        text = "×",
                        style = TextStyle(
                            color = BubbleText.copy(alpha = 0.55f),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                }
            }

            // Per-metric comparison rows
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(BubbleText.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                if (stats.hasPrevious) {
                    // String.format uses the default locale, so 1.5 shows as "1.50 c/att" or "1,50
                    // c/att" depending on device settings.
                    val scmPrev = "%.2f c/att".format(stats.scmPacePrevious)
                    val scmCurr = "%.2f c/att".format(stats.scmPaceCurrent)
                    // Both flags also require a previous pace above 0.0, so a previous 0.0 with a
                    // current 1.2 gives a neutral grey "→" instead of a green arrow.
                    SessionMetricRow(
                        label        = "SCM pace",
                        prevText     = scmPrev,
                        currText     = scmCurr,
                        improved     = stats.scmPaceCurrent > stats.scmPacePrevious && stats.scmPacePrevious > 0.0,
                        worsened     = stats.scmPaceCurrent < stats.scmPacePrevious && stats.scmPacePrevious > 0.0,
                        higherBetter = true,
                    )
                    // For error timings lower is better. For example, previous 40.0 and current
                    // 32.6 render as "40 ms ↓ 33 ms" in green. roundToInt throws on NaN, so these
                    // values must be finite.
                    SessionMetricRow(
                        label        = "Early errors",
                        prevText     = "${stats.earlyErrPreviousMs.roundToInt()} ms",
                        currText     = "${stats.earlyErrCurrentMs.roundToInt()} ms",
                        improved     = stats.earlyErrCurrentMs < stats.earlyErrPreviousMs && stats.earlyErrPreviousMs > 0.0,
                        worsened     = stats.earlyErrCurrentMs > stats.earlyErrPreviousMs && stats.earlyErrPreviousMs > 0.0,
                        higherBetter = false,
                    )
                    // Uses the same rules as early errors: lower is better, and a previous value
                    // of 0.0 or less keeps the row neutral.
                    SessionMetricRow(
                        label        = "Late errors",
                        prevText     = "${stats.lateErrPreviousMs.roundToInt()} ms",
                        currText     = "${stats.lateErrCurrentMs.roundToInt()} ms",
                        improved     = stats.lateErrCurrentMs < stats.lateErrPreviousMs && stats.lateErrPreviousMs > 0.0,
                        worsened     = stats.lateErrCurrentMs > stats.lateErrPreviousMs && stats.lateErrPreviousMs > 0.0,
                        higherBetter = false,
                    )
                    // Unlike the other three rows, hit rate has no guard on the previous value
                    // being positive, so any difference colours the row, even when the previous
                    // value is 0.
                    SessionMetricRow(
                        label        = "Hit rate",
                        prevText     = "${stats.hitRatePrevious}%",
                        currText     = "${stats.hitRateCurrent}%",
                        improved     = stats.hitRateCurrent > stats.hitRatePrevious,
                        worsened     = stats.hitRateCurrent < stats.hitRatePrevious,
                        higherBetter = true,
                    )
                } else {
                    // Uses the same labels and formats as the comparison rows so the layout looks
                    // alike with or without a previous session.
                    SingleMetricRow("SCM pace",     "%.2f c/att".format(stats.scmPaceCurrent))
                    SingleMetricRow("Early errors", "${stats.earlyErrCurrentMs.roundToInt()} ms")
                    SingleMetricRow("Late errors",  "${stats.lateErrCurrentMs.roundToInt()} ms")
                    SingleMetricRow("Hit rate",     "${stats.hitRateCurrent}%")
                }
            }

            // Best trio
            if (stats.bestTrio.isNotEmpty()) {
                // The trio is joined with a spaced middle dot, so ["a","b","c"] reads "a  ·  b  ·
                // c". The whole block is skipped for an empty list.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    BasicText("Best trio:", style = TextStyle(color = BubbleText.copy(alpha = 0.6f), fontSize = 11.sp))
                    BasicText(
                        text = stats.bestTrio.joinToString("  ·  "),
                        modifier = Modifier.fillMaxWidth(),
                        style = TextStyle(
                            color = BubbleText,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        ),
                    )
                }
            }

            // Personal best
            if (stats.isPersonalRecord) {
                // personalRecordMs is interpolated as is, without rounding, and is only read when
                // isPersonalRecord is set.
                BasicText(
                    text = "🏆 New personal record: ${stats.personalRecordMs} ms!",
                    modifier = Modifier.fillMaxWidth(),
                    style = TextStyle(
                        color = BubbleText,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    ),
                )
            }

            // The hint has no click handler of its own and relies on the outer Box being
            // clickable.
            BasicText(
                text = "Tap anywhere to dismiss",
                modifier = Modifier.fillMaxWidth(),
                style = TextStyle(
                    color = BubbleText.copy(alpha = 0.4f),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                ),
            )
        }
    }
}

/**
 * improved and worsened choose the colour, and together with higherBetter they choose the arrow
 * direction. If a caller passes both flags as true, improved takes precedence in both choices.
 */
@Composable
private fun SessionMetricRow(
    label: String,
    prevText: String,
    currText: String,
    improved: Boolean,
    worsened: Boolean,
    higherBetter: Boolean,
) {
    val arrowColor = when {
        improved -> resultGreenColor
        worsened -> resultRedColor
        else     -> BubbleText.copy(alpha = 0.45f)
    }
    // The arrow shows which way the raw value moved
    val arrow = when {
        // For example, an improved hit rate (higherBetter true) shows a green "↑". An improved
        // error time (higherBetter false) shows a green "↓" because the raw number fell. A
        // worsened error time shows a red "↑".
        improved && higherBetter -> "↑"
        improved                 -> "↓"
        worsened && higherBetter -> "↓"
        worsened                 -> "↑"
        else                     -> "→"
    }
    // SpaceBetween pins the label to the left and the value group to the right. The current value
    // takes the arrow colour, while the previous value keeps the base text colour.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(label, style = TextStyle(color = BubbleText.copy(alpha = 0.7f), fontSize = 12.sp))
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicText(prevText, style = TextStyle(color = BubbleText, fontSize = 12.sp))
            BasicText(arrow,    style = TextStyle(color = arrowColor, fontSize = 13.sp, fontWeight = FontWeight.Bold))
            BasicText(currText, style = TextStyle(color = arrowColor, fontSize = 12.sp, fontWeight = FontWeight.Bold))
        }
    }
}

/**
 * Used when there is nothing to compare, so it draws no arrow and no green or red colour, just the
 * label and a bold value.
 */
@Composable
private fun SingleMetricRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        BasicText(label, style = TextStyle(color = BubbleText.copy(alpha = 0.7f), fontSize = 12.sp))
        BasicText(value, style = TextStyle(color = BubbleText, fontSize = 12.sp, fontWeight = FontWeight.Bold))
    }
}
