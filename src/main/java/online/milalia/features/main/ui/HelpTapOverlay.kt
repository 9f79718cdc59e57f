package online.milalia.features.main.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import online.milalia.core.utils.tidyLineBreaks

private val HelpBubbleBg = Color(0xF2F5C02E)
private val HelpBubbleBorder = Color(0xFFFFD35E)
private val HelpTextColor = Color(0xFF2A1E00)

/** Tooltip text for each help topic (shown on tap in Help mode). */
fun helpText(topic: HelpTopic): String = when (topic) {
    // Each topic maps to exactly one string. Since the when is exhaustive over HelpTopic, adding a
    // topic will not compile until it gets text here.
    HelpTopic.QUEST_PANEL -> "Quest. One target per hit the quest requires; a check = landed. Targets standing apart — hits may come anywhere in the series; overlapping — they must come in a row. Arrows are attempts left. This is your current mission: land the threes before the arrows run out."
    HelpTopic.STOPWATCH -> "Stopwatch. Tap RUN, feel the aim time pass, tap STOP. Green result = hit, red = stopped early, blue = late; a win shows HOORAY!, then RESET arms the next attempt. The bar above the digits zooms on the aim (scale set in Settings). The face smiles when the attempt was no worse than the previous one."
    HelpTopic.LOG -> "Attempt log. One row per attempt: number, stopped time, an error bar — side shows the direction, length the size — and the coins earned. A green hand-drawn oval rings two attempts with the same miss (twins); a yellow one, misses one step apart. Read it like a diary: watch your errors shrink and change side attempt by attempt."
    HelpTopic.DISTRIBUTION -> "Distribution. Columns pile up your errors: red left = early stops, blue right = late. The single green center column is your clean threes — only exactly 3.000, even in eased subquests. Σtries counts the attempts shown and the coin total sums their Serenity. A tall green center with a narrow pile means mastery."
    HelpTopic.GEOM_MEAN -> "Geom. mean. Three markers on the scale: your typical early error (red, left), typical late error (blue, right), and the overall bias (white) — left of centre = leaning early, right = late. The bias near zero means you have found the serenity point."
    HelpTopic.STAT_PERIOD -> "Period. Sets what every card below covers: the current session, today, this month, or all time. Switch periods to compare today's form with your whole journey."
    HelpTopic.STAT_SUMMARY -> "Totals. Your whole journey in one card: Serenity coins earned, pure play time, sessions, attempts and clean-three wins, plus your pace of play and daily practice."
    HelpTopic.STAT_CHANCE -> "Chance of win. Hit rate is the share of attempts that landed a clean three; attempts per win says how many tries one three costs you. Lucky Index compares your hits with pure chance — above 1 means it is skill, not luck."
    HelpTopic.STAT_GEOM -> "Geometric mean of your timing errors, with the extreme 3% trimmed on each side. Early = your typical early miss, Late = typical late miss, Absolute = the overall bias (negative = leaning early, positive = late). The spread factor works both ways: a typical attempt lands between mean ÷ factor and mean × factor — the smaller the factor, the steadier your hand."
    HelpTopic.STAT_RANGE -> "Range of deviations. The strip spans where 97% of your results fall: red = early side, blue = late. The counters split your attempts into early / clean / late, and Top-frequency error shows your most repeated miss on each side."
    HelpTopic.STAT_PACE -> "Pace of learning. How fast your Serenity income grows per attempt. A positive number means every next attempt earns you more than the last — you are learning."
    HelpTopic.STAT_SESSIONS -> "Sessions. Your history as a tree: year, month, day, session — tap any row to unfold it. Columns: lucky (skill vs chance, «no luck» if no clean three yet), mean (typical early / late error, ms), att4win (attempts per clean three). A thumb marks success: on a session — the quest was taken (even an eased one); on a day — most sessions that day succeeded."
    HelpTopic.RANKS_NAME -> "Your name. Shown next to your rank in the table below. Leave it blank and keep the auto-assigned name, or type your own and tap Save."
    HelpTopic.RANKS_TABLE -> "Leaderboard. Every player, ranked. Tap a column header to sort by it — Lvl (quest progress), the coin (Serenity Coins), Acc% (hit rate), or Luck (your hits compared with pure chance — above 1 means it's skill, not luck). The highlighted column is the current sort; your own row is picked out in orange."
}

/**
 * Registers the element's bounds in root coordinates under [topic], so that Help mode
 * can hit-test the element and describe it.
 */
fun Modifier.helpZone(zones: MutableMap<HelpTopic, Rect>, topic: HelpTopic): Modifier =
    this.onGloballyPositioned { zones[topic] = it.boundsInRoot() }

/**
 * Same measuring as [helpZone], but lifecycle-aware: the zone registered via this
 * modifier is removed from [zones] on dispose. Use where an element can leave the
 * tree — a stale rectangle would otherwise keep stealing overlay taps at its old spot.
 */
@Composable
fun Modifier.helpZoneDisposable(zones: MutableMap<HelpTopic, Rect>, topic: HelpTopic): Modifier {
    // Keyed on zones and topic: if either changes, the old entry is removed before the new effect
    // starts.
    DisposableEffect(zones, topic) {
        onDispose { zones.remove(topic) }
    }
    // Bounds are rewritten on every global position change, so a scrolled element's rect follows
    // it.
    return this.onGloballyPositioned { zones[topic] = it.boundsInRoot() }
}

/**
 * Help-mode sub-element of a [topic] zone: registers this modifier's rect under
 * [partKey] and publishes the **union** of all active parts under [topic] in [zones] —
 * so a topic bundling several widgets becomes one hit-testable area that contains all
 * of them. Disposes the part on exit and drops the topic once its last part is gone.
 */
@Composable
fun Modifier.helpZonePartDisposable(
    zones: MutableMap<HelpTopic, Rect>,
    topic: HelpTopic,
    parts: MutableMap<Any, Rect>,
    partKey: Any,
): Modifier {
    DisposableEffect(parts, partKey) {
        onDispose {
            parts.remove(partKey)
            // The union is recomputed after removal, so the topic shrinks to its surviving parts
            // or disappears.
            recomputeZone(parts, zones, topic)
        }
    }
    return this.onGloballyPositioned {
        // This runs on every layout pass, keeping the union in step with scrolling and resizing.
        parts[partKey] = it.boundsInRoot()
        recomputeZone(parts, zones, topic)
    }
}

/**
 * Rebuilds the topic's rect as the bounding box of every remaining part. For example, parts
 * (0,0,10,10) and (20,5,30,40) give (0,0,30,40). An empty parts map removes the topic, so no zero
 * or infinite rect is ever stored.
 */
private fun recomputeZone(parts: MutableMap<Any, Rect>, zones: MutableMap<HelpTopic, Rect>, topic: HelpTopic) {
    val all = parts.values
    if (all.isEmpty()) {
        zones.remove(topic)
    } else {
        // These start at the opposite infinities so the first rect always replaces them. This is
        // reached only when parts is non-empty.
        var l = Float.POSITIVE_INFINITY; var t = Float.POSITIVE_INFINITY
        var r = Float.NEGATIVE_INFINITY; var b = Float.NEGATIVE_INFINITY
        for (rect in all) {
            if (rect.left < l) l = rect.left
            if (rect.top < t) t = rect.top
            if (rect.right > r) r = rect.right
            if (rect.bottom > b) b = rect.bottom
        }
        zones[topic] = Rect(l, t, r, b)
    }
}

/** Captures taps while Help mode is on.
 *  A touch that moves past the touch slop is treated as a drag (scroll), not a tap. */
fun Modifier.helpTapGestures(
    zones: Map<HelpTopic, Rect>,
    questionRect: Rect?,
    origin: () -> Offset,
    onSelect: (HelpTopic?) -> Unit,
    onExit: () -> Unit,
): Modifier = this.pointerInput(zones, questionRect) {
    val slop = viewConfiguration.touchSlop
    awaitEachGesture {
        // Initial pass with requireUnconsumed = false sees the down before any child, so a button
        // under the overlay cannot claim it first.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        var isTap = true
        while (true) {
            val ev = awaitPointerEvent(PointerEventPass.Initial)
            // Events for other pointers are skipped; only the first finger decides between tap and
            // drag.
            val ch = ev.changes.firstOrNull { it.id == down.id } ?: continue
            // Once the finger drifts past touch slop the gesture is left unconsumed, so a
            // scrollable underneath still scrolls.
            if ((ch.position - down.position).getDistance() > slop) {
                isTap = false
                break
            }
            // Release within the slop ends the loop with isTap still true. The up is consumed
            // here, before any child sees it, so a button beneath never gets a whole click.
            if (!ch.pressed) {
                ch.consume()
                break
            }
        }
        if (!isTap) return@awaitEachGesture
        // The moves of a tap stay visible to children behind; only its down and up are consumed.
        down.consume()
        // Tap positions are local to the input layer, while zones are in root coordinates.
        // origin() is read at tap time so a moved overlay is accounted for.
        val pos = origin() + down.position
        // The ? badge is tested before the zones, so a zone that overlaps it can never block
        // exiting Help mode.
        if (questionRect?.contains(pos) == true) {
            onExit()
            return@awaitEachGesture
        }
        // Smallest-area zone containing the tap wins, so a nested element beats its container.
        val hit = zones.entries
            .filter { it.value.contains(pos) }
            .minByOrNull { it.value.width * it.value.height }
        // A tap outside every zone passes null, which clears the selection.
        onSelect(hit?.key)
    }
}

/**
 * Tooltip overlay for Help mode. Zone rects are in root coordinates; [origin] is this
 * overlay's position in that space and is subtracted to get local coordinates.
 *
 * - [selected] with a known zone → gold frame around the element + a bubble under/over it.
 * - otherwise, if [questionRect] is known → a plain instruction bubble under the ? badge.
 */
@Composable
fun HelpTapOverlayVisual(
    zones: Map<HelpTopic, Rect>,
    questionRect: Rect?,
    selected: HelpTopic?,
    onSelect: (HelpTopic?) -> Unit,
    origin: Offset,
    overlaySize: Size,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier) {
        val sel = selected?.let { zones[it] }
        when {
            // Selected element: gold frame around it plus a tooltip bubble.
            sel != null -> {
                // Zone rects are in root space; shifting by -origin puts them in this Box's
                // drawing space.
                val rect = sel.translate(-origin)
                Canvas(modifier = Modifier.matchParentSize()) {
                    // The frame is inflated by pad on each side, so it grows by 2 × pad in each
                    // dimension.
                    val pad = 4.dp.toPx()
                    drawRoundRect(
                        color = HelpBubbleBorder,
                        topLeft = Offset(rect.left - pad, rect.top - pad),
                        size = Size(rect.width + pad * 2f, rect.height + 2f * pad),
                        cornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx()),
                        style = Stroke(width = 1.5.dp.toPx()),
                    )
                }
                // Bubble height, measured after layout; needed to place the bubble above
                // the element. Reset for each topic.
                var bubbleH by remember(selected) { mutableStateOf(0) }
                val bubbleGap = with(LocalDensity.current) { 8.dp.toPx() }
                // Bubble goes below an element in the upper half, above one in the lower half.
                val fitsBelow = rect.center.y < overlaySize.height / 2f
                // Above placement subtracts the measured bubble height. While bubbleH is still 0
                // on the first frame, the bubble sits too low and is hidden by the alpha below.
                val py = if (fitsBelow) rect.bottom + bubbleGap else rect.top - bubbleGap - bubbleH
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .offset { IntOffset(0, py.roundToInt()) }
                        .padding(horizontal = 12.dp)
                        .onSizeChanged { bubbleH = it.height }
                        // Hidden above the element until its height is known.
                        .alpha(if (fitsBelow || bubbleH != 0) 1f else 0f),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    val beakInsetPx = with(LocalDensity.current) { 12.dp.toPx() }
                    // anchorX is shifted by the same 12 dp as the Column's horizontal padding,
                    // turning overlay X into beak-canvas X.
                    if (fitsBelow) HelpBeak(up = true, anchorX = rect.center.x - beakInsetPx)
                    // This branch runs only when selected mapped to a zone, so selected is
                    // non-null here.
                    HelpBubbleCard(text = helpText(selected), onDismiss = { onSelect(null) })
                    if (!fitsBelow) HelpBeak(up = false, anchorX = rect.center.x - beakInsetPx)
                }
            }
            // No selection: plain instruction bubble right under the ? badge.
            questionRect != null -> {
                val localQ = questionRect.translate(-origin)
                val bubbleGap = with(LocalDensity.current) { 8.dp.toPx() }
                // The instruction bubble always goes below the ? badge, with no above placement.
                val qy = localQ.bottom + bubbleGap
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .offset { IntOffset(0, qy.roundToInt()) }
                        .padding(horizontal = 12.dp),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    val beakInsetPx = with(LocalDensity.current) { 12.dp.toPx() }
                    HelpBeak(up = true, anchorX = localQ.center.x - beakInsetPx)
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(HelpBubbleBg)
                            .border(2.dp, HelpBubbleBorder, RoundedCornerShape(12.dp))
                            .padding(horizontal = 14.dp, vertical = 9.dp),
                    ) {
                        BasicText(
                            text = tidyLineBreaks("Tap any element to see what it does. Tap ? again to exit."),
                            style = TextStyle(
                                color = HelpTextColor,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                            ),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Help-mode layer over a whole screen: remembers its own root position and size, takes the
 * taps with [helpTapGestures] and draws [HelpTapOverlayVisual].
 */
@Composable
fun HelpTapOverlay(
    zones: MutableMap<HelpTopic, Rect>,
    questionRect: Rect?,
    selected: HelpTopic?,
    onSelect: (HelpTopic?) -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var origin by remember { mutableStateOf(Offset.Zero) }
    var overlaySize by remember { mutableStateOf(Size.Zero) }
    Box(
        modifier = modifier
            .onGloballyPositioned { origin = it.boundsInRoot().topLeft }
            .onSizeChanged { overlaySize = Size(it.width.toFloat(), it.height.toFloat()) },
    ) {
        // The tap layer lies beside the visual, not around it: the tip's bubble sits on top and
        // keeps its own taps, so its «×» still closes the tip although a tap's up is consumed.
        Box(Modifier.matchParentSize().helpTapGestures(zones, questionRect, { origin }, onSelect, onExit))
        HelpTapOverlayVisual(
            zones = zones,
            questionRect = questionRect,
            selected = selected,
            onSelect = onSelect,
            origin = origin,
            overlaySize = overlaySize,
            modifier = Modifier.matchParentSize(),
        )
    }
}

// Beak triangle pointing at the «?»/element. up=true → apex at top (below element),
// up=false → apex at bottom (above element). Filled in HelpBubbleBorder.
// anchorX is the desired beak centre X in the overlay's coordinates.
@Composable
private fun HelpBeak(up: Boolean, anchorX: Float) {
    Canvas(modifier = Modifier.fillMaxWidth().height(7.dp)) {
        val beakHalfW = 7.dp.toPx()
        // The triangle spans cx ± beakHalfW, so it is 14 dp wide and 7 dp tall.
        val left = 12.dp.toPx() + beakHalfW
        val right = size.width - beakHalfW
        // The apex is clamped so the whole triangle stays clear of the bubble's rounded corners.
        // The range runs from 12 dp plus the half-width to the canvas width minus the half-width
        // minus 12 dp. On a canvas narrower than that range, coerceIn throws.
        val cx = anchorX.coerceIn(left, right - 12.dp.toPx())
        val path = Path()
        if (up) {
            path.moveTo(cx, 0f)
            path.lineTo(cx - beakHalfW, size.height)
            path.lineTo(cx + beakHalfW, size.height)
        } else {
            path.moveTo(cx, size.height)
            path.lineTo(cx - beakHalfW, 0f)
            path.lineTo(cx + beakHalfW, 0f)
        }
        path.close()
        drawPath(path, HelpBubbleBorder)
    }
}

/** Tooltip bubble: tidied text + a small «×» dismiss. Taps inside never reach the
 *  input layer behind (pointerInput with empty handler), so the user can read freely. */
@Composable
private fun HelpBubbleCard(text: String, onDismiss: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(HelpBubbleBg)
            .border(2.dp, HelpBubbleBorder, RoundedCornerShape(12.dp))
            .pointerInput(Unit) { detectTapGestures { } }
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            BasicText(
                text = tidyLineBreaks(text),
                modifier = Modifier.weight(1f),
                style = TextStyle(
                    color = HelpTextColor,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                ),
            )
            Box(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(22.dp)
                    .border(1.dp, HelpTextColor, CircleShape)
                    .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(
                    text = "×",
                    style = TextStyle(
                        color = HelpTextColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
        }
    }
}
