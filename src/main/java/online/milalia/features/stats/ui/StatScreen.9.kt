/*
 * Renders the stats summary header: a wide card of labeled metrics beside a report face card, with
 * each metric value animating to its new number. SummaryHeader pulls fields from AnalyticsData and
 * passes each to SummaryStat, which stacks a small bold label above the value composable it
 * receives. The three animated helpers all tween over 900 ms with FastOutSlowInEasing and show a
 * dash whenever the current animated value is zero or below. Values climbing from zero therefore
 * show the dash until the first frame above zero.
 */
package online.milalia.features.stats.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToInt
import online.milalia.features.stats.domain.entity.AnalyticsData
import online.milalia.ui_theme.baseTextColor

/**
 * Fixed dark fill for the summary card; unlike the text color, it does not come from the theme's
 * color scheme.
 */
private val cardBg = Color(0xFF1A1A1A)

/**
 * Built once from the default locale when the file's class loads, so a later locale change is not
 * picked up; for example, 12345 formats with grouping such as "12,345" in an English locale.
 */
val numberFmt = NumberFormat.getInstance(Locale.getDefault())

/* -- Content -------------------------------------------------------------- */

@Composable
private fun SummaryHeader(
    data: AnalyticsData,
    helpMode: Boolean = false
) {
    // Read once here and passed down so every label and value shares the theme's text color.
    val textColor = MaterialTheme.colorScheme.baseTextColor
    // The weights 2f and 1f give the stats card two thirds and the face card one third of the
    // width left after the 12 dp gap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Max),   // align card and face to same height
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Summary stats card
        Row(
            modifier = Modifier
                .weight(2f)
                .fillMaxHeight()
                .clip(RoundedCornerShape(12.dp))
                .background(cardBg)
                .padding(horizontal = 18.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Left stats column (64%)
            Column(
                modifier = Modifier.weight(0.64f),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                SummaryStat(label = "PLAY TIME", textColor = textColor) {
                    AnimatedDuration(
                        millis = data.playTimeStats.totalPlayTime,
                        textColor = textColor
                    )
                }
                SummaryStat(label = "SESSIONS", textColor = textColor) {
                    AnimatedCount(count = data.playTimeStats.numberOfPlays, textColor = textColor)
                }
                SummaryStat(label = "ATTEMPTS", textColor = textColor) {
                    AnimatedCount(count = data.winLossDistributions.attempts, textColor = textColor)
                }
                SummaryStat(label = "WINS/PRECISE", textColor = textColor) {
                    // Uses only the last zone's count; an empty zoneStats gives 0, which
                    // AnimatedCount shows as the dash.
                    val ww = data.zoneStats.lastOrNull()?.winAndPreciseCounts ?: 0
                    AnimatedCount(count = ww)
                }
            }
            // Right stats column (36%)
            Column(
                modifier = Modifier.weight(0.36f),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                SummaryStat(label = "SERENITY COINS", textColor = textColor) {
                    AnimatedCount(count = data.gameStats.totalCoins, textColor = textColor)
                }
                SummaryStat(label = "PACE OF PLAY", textColor = textColor) {
                    // The pace arrives as a Double and is animated as a Float, then rounded for
                    // display.
                    AnimatedPacePerHour(pph = data.playTimeStats.pacePlayPerHour, textColor = textColor)
                }
                SummaryStat(label = "PRACTICE", textColor = textColor) {
                    AnimatedDuration(
                        millis = data.playTimeStats.practiceDurationTotal,
                        textColor = textColor
                    )
                }
            }
        }

        // Report Face card
        ReportFaceCard(
            data = data,
            helpMode = helpMode,
            modifier = Modifier.weight(1f).fillMaxHeight()
        )
    }
}

/**
 * Shared layout for one metric: a small uppercase-style label with tight letter spacing, padded 3
 * dp above its value.
 */
@Composable
private fun SummaryStat(
    label: String,
    textColor: Color,
    value: @Composable () -> Unit
) {
    Column(horizontalAlignment = Alignment.Start) {
        Text(
            text = label,
            style = TextStyle(
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                color = textColor,
                letterSpacing = 0.12f.sp
            ),
            modifier = Modifier.padding(bottom = 3.dp)
        )
        // The caller's composable fills the slot under the label, so each stat picks its own
        // formatter.
        value()
    }
}

/* -- Animated number helpers ---------------------------------------------- */

@Composable
fun AnimatedDuration(millis: Long, textColor: Color = Color.Unspecified) {
    // Animates whole minutes rather than milliseconds, so the tween steps minute by minute; for
    // example, 125000 ms becomes 2, and anything under 60000 ms becomes 0 and shows the dash.
    val animated by animateIntAsState(
        targetValue = (millis / 60000L).toInt(),
        animationSpec = tween(900, easing = FastOutSlowInEasing),
        label = "dur"
    )
    // Scales minutes back to milliseconds for formatDuration, so 2 becomes 120000 and the dropped
    // seconds never show.
    val display = if (animated <= 0) "—" else formatDuration(animated.toLong() * 60000L)
    Text(text = display, style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = textColor))
}

@Composable
fun AnimatedCount(count: Int, textColor: Color = Color.Unspecified) {
    // Counts tween through integer steps, so the text ticks up one number per frame change.
    val animated by animateIntAsState(
        targetValue = count,
        animationSpec = tween(900, easing = FastOutSlowInEasing),
        label = "count"
    )
    // Zero and negative counts both show the dash instead of a number.
    val display = if (animated <= 0) "—" else numberFmt.format(animated)
    Text(text = display, style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = textColor))
}

@Composable
fun AnimatedPacePerHour(pph: Double, textColor: Color = Color.Unspecified) {
    // Animated as a Float so fractional paces ease smoothly before rounding.
    val animated by animateFloatAsState(
        targetValue = pph.toFloat(),
        animationSpec = tween(900, easing = FastOutSlowInEasing),
        label = "pph"
    )
    // The dash test runs before rounding, so a pace of 0.4 is above zero and shows "0", while 0.0
    // shows the dash.
    val display = if (animated <= 0f) "—" else numberFmt.format(animated.roundToInt())
    Text(text = display, style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = textColor))
}
