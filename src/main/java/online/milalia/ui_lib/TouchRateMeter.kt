package online.milalia.ui_lib

import android.os.Build
import android.view.InputDevice
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Touch-rate meter: measures how often the touch hardware delivers new
 * positions on this phone. Per-sample timing is taken from each change's
 * `historical` entries as well as its current `uptimeMillis`, so every
 * coalesced sample is counted, not only the ones visible to one
 * `awaitPointerEvent()` call.
 *
 * Shows the median rate, the peak rate (~5th percentile of the intervals)
 * and the number of collected samples.
 *  - Drag → measures the sampling rate while moving.
 *  - Press and hold still → measures the tap baseline.
 */
@Composable
fun TouchRateMeter(modifier: Modifier = Modifier) {
    // 0 means no measurement yet; the text below switches to the usage hint while it stays 0.
    var medianHz by remember { mutableStateOf(0) }
    var peakHz by remember { mutableStateOf(0) }
    var sampleCount by remember { mutableStateOf(0) }
    val view = LocalView.current

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(120.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF1E1E1E))
            .border(1.dp, Color(0xFF3A3A3A), RoundedCornerShape(12.dp))
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Timestamps are fresh for each gesture, so a tap baseline never mixes with an
                    // earlier drag.
                    val timestamps = ArrayList<Long>(512)
                    // requireUnconsumed = false lets the meter start even when another handler
                    // already consumed the down.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    down.consume()
                    // Ask the OS to deliver touchscreen events unbatched, so we
                    // see the raw panel rate.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // runCatching lets the meter keep measuring at the buffered rate if the
                        // request fails.
                        runCatching { view.requestUnbufferedDispatch(InputDevice.SOURCE_TOUCHSCREEN) }
                    }
                    timestamps.add(down.uptimeMillis)
                    var event: PointerEvent = awaitPointerEvent()
                    while (true) {
                        // An event with no changes ends the gesture without updating the stats.
                        val ch = event.changes.firstOrNull() ?: return@awaitEachGesture
                        // Historical entries precede `uptimeMillis`, so this
                        // ordering keeps `timestamps` sorted.
                        for (h in ch.historical) timestamps.add(h.uptimeMillis)
                        timestamps.add(ch.uptimeMillis)
                        ch.consume()
                        // Keeps only the newest 500 timestamps, dropping from the front, so the
                        // stats follow the recent part of a long drag and the per-event sort stays
                        // bounded.
                        if (timestamps.size > 500) repeat(timestamps.size - 500) { timestamps.removeAt(0) }
                        val intervals = ArrayList<Long>(timestamps.size)
                        for (i in 1 until timestamps.size) {
                            val dt = timestamps[i] - timestamps[i - 1]
                            // Zero intervals come from samples sharing a millisecond; dropping
                            // them keeps the median from collapsing to 0 and the rate from
                            // becoming infinite.
                            if (dt > 0) intervals.add(dt)
                        }
                        // Need at least 6 intervals before trusting the stats
                        if (intervals.size >= 6) {
                            intervals.sort()
                            val median = intervals[intervals.size / 2]
                            // Index size/20 in the ascending list is the shortest interval that is
                            // not an outlier, e.g. 40 intervals give index 2; the fastest burst is
                            // reported as peak.
                            val best = intervals[intervals.size / 20] // ~5th percentile
                            // An interval of 8 ms gives 1000 / 8 = 125 Hz after rounding.
                            if (median > 0) medianHz = (1000.0 / median).roundToInt()
                            if (best > 0) peakHz = (1000.0 / best).roundToInt()
                            // Counts the kept timestamps, not the intervals, so the shown number
                            // is at most 500.
                            sampleCount = timestamps.size
                        }
                        // Records the release event's samples before leaving, so the last movement
                        // still counts; the last shown values persist until a new gesture has 6
                        // intervals.
                        if (!ch.pressed) break
                        event = awaitPointerEvent()
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            BasicText(
                text = if (medianHz > 0) "$medianHz Hz" else "— Hz",
                style = TextStyle(
                    color = Color(0xFF3FA864),
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                ),
            )
            BasicText(
                text = if (medianHz > 0) "median · peak $peakHz Hz · $sampleCount samples"
                       else "Drag = ceiling (moving) · press & hold still = tap baseline",
                style = TextStyle(
                    color = Color(0xFFAAAAAA),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                ),
            )
            if (medianHz > 0) {
                // Converts the median rate back to seconds per sample, e.g. 125 Hz gives 0.008 s;
                // half of that is the reported precision, ±0.004 s.
                val intervalS = 1000.0 / medianHz / 1000.0
                val effPrecS = intervalS / 2.0
                BasicText(
                    text = "cell ≈ %.3f s  →  effective precision ±%.3f s".format(intervalS, effPrecS),
                    style = TextStyle(
                        color = Color(0xFF6FA8DC),
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                    ),
                )
            }
        }
    }
}
