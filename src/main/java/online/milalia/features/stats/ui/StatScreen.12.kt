/*
 * Renders a compact range bar for deviation statistics. RangeBar turns early and late deviation
 * magnitudes and per-side hit counts into fractions and text styles, then stacks a caption, two
 * fixed-height canvases and a constraint-aware box, passing each helper the precomputed values and
 * its own drawing or layout scope. One remembered text measurer is shared by all three helpers.
 * The small top-level functions either do nothing or forward a click, a chosen period or a
 * rectangle to caller-supplied callbacks.
 */
package online.milalia.features.stats.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import online.milalia.core.utils.PeriodFilter
import online.milalia.features.stats.domain.entity.TopDeviation
import online.milalia.ui_theme.getBaseTextColor

/**
 * Does nothing and returns Unit.
 */
private fun PeriodPill_lambda_143_lambda_142() = Unit

private fun PeriodPill_lambda_145_lambda_144(it: Rect) = Unit

/**
 * Converts the coordinates with boundsInRoot, so the callback gets a rectangle in root space
 * rather than local space.
 */
private fun PeriodPill_lambda_155_lambda_151_lambda_150(onQuestionRect: (Rect) -> Unit, it: LayoutCoordinates) {
    onQuestionRect(it.boundsInRoot())
    return Unit
}

private fun PeriodPill_lambda_155_lambda_153_lambda_152(onHelpClick: () -> Unit) {
    onHelpClick()
    return Unit
}

/**
 * Passes the tapped period to the caller unchanged.
 */
private fun PeriodPill_lambda_155_lambda_149_lambda_147_lambda_146(onSelect: (PeriodFilter) -> Unit, period: PeriodFilter) {
    onSelect(period)
    return Unit
}

@Composable
private fun RangeBar(
    earlyMs: Double,
    lateMs: Double,
    earlyCount: Long = 0,
    greenCount: Long = 0,
    lateCount: Long = 0,
    topEarly: List<TopDeviation> = emptyList(),
    topLate: List<TopDeviation> = emptyList(),
) {
    val blackText = MaterialTheme.colorScheme.getBaseTextColor()
    val textMeasurer = rememberTextMeasurer()

    // Red center position: proportion of early deviation within total
    val totalDev = abs(earlyMs) + abs(lateMs)
    // Uses magnitudes, so signs don't matter: earlyMs -300 and lateMs 100 give 300 / 400 = 0.75. A
    // zero side is clamped to 0.02 or 0.98 so the split never sits at an edge, and with no
    // deviation at all the split is centred at 0.5.
    val centerFrac = if (totalDev > 0) (abs(earlyMs) / totalDev).toFloat().coerceIn(0.02f, 0.98f) else 0.5f

    // Hit ratio proportion bar (red/green/blue by hit count)
    val totalHit = (earlyCount + greenCount + lateCount).coerceAtLeast(1)
    val redFrac = earlyCount.toFloat() / totalHit
    val grnFrac = greenCount.toFloat() / totalHit
    val bluFrac = lateCount.toFloat() / totalHit

    val hitCountLabelStyle = TextStyle(
        color = Color.White.copy(alpha = 0.9f),
        fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = InterFamily, letterSpacing = 0.em,
    )
    // Same size and weight as the other count labels, but black instead of translucent white, for
    // the green segment's count.
    val greenHitCountLabelStyle = hitCountLabelStyle.copy(color = Color.Black)

    val captionStyle = TextStyle(
        color = blackText.copy(alpha = 0.53f),
        fontSize = 9.sp, fontWeight = FontWeight.Medium, fontFamily = InterFamily, letterSpacing = 0.05.em,
    )

    // Colour is left unspecified, so whatever draws with this style decides the final colour.
    val onGreenWhenShort = TextStyle(
        color = Color.Unspecified,
        fontSize = 9.sp, fontWeight = FontWeight.SemiBold, fontFamily = InterFamily, letterSpacing = 0.em,
    )

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Label 1: hit-ratio caption ────────────────────────────────────────
        BasicText("attempts ratio", style = captionStyle)
        Spacer(Modifier.height(2.dp))

        // ── Line 2: slim hit-ratio bar with count labels ─────────────────────
        Canvas(modifier = Modifier.fillMaxWidth().height(10.dp)) {
            // Passes this canvas's DrawScope, so the helper draws within the 10 dp full-width
            // area.
            RangeBar_lambda_197_lambda_160_lambda_159(redFrac, grnFrac, bluFrac, earlyCount, textMeasurer, hitCountLabelStyle, greenCount, greenHitCountLabelStyle, lateCount, this)
        }

        // ── Line 3: range bar with caption labels ────────────────────────────
        Canvas(modifier = Modifier.fillMaxWidth().height(27.dp)) {
            RangeBar_lambda_197_lambda_164_lambda_163(textMeasurer, captionStyle, this)
        }

        // ── Line 4: per-side top-deviation labels ─────────────────────────────
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Passes the BoxWithConstraints scope, giving the helper the available width alongside
            // centerFrac.
            RangeBar_lambda_197_lambda_196(topEarly, topLate, earlyMs, lateMs, centerFrac, textMeasurer, captionStyle, onGreenWhenShort, this)
        }
    }
}
