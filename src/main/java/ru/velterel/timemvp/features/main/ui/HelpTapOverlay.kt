/*
 * Provides the help mode for the main screen. Elements register their root-space bounds under a
 * HelpTopic in a shared map through helpZone or helpZoneDisposable. HelpTapOverlay reads that map
 * when a tap arrives and when it draws. It converts each tap from its own coordinates to root
 * coordinates and either exits on the question rect or picks the smallest zone under the finger.
 * For the selected topic it outlines the element and places a bubble holding helpText beside it,
 * with a beak pointing at it. With nothing selected it shows a starting hint under the question
 * rect.
 */
package ru.velterel.timemvp.features.main.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velterel.timemvp.core.utils.tidyLineBreaks
import kotlin.math.roundToInt

/**
 * Shared by the topic bubble and the starting hint so both cards look the same.
 */
private val HelpBubbleBg = Color(0xF2F5C02E)         // тёплый жёлтый фон всплывашки
/**
 * Also fills the beak and strokes the highlight outline, so all three read as one shape.
 */
private val HelpBubbleBorder = Color(0xFFFFD35E)     // жёлтый
/**
 * Also draws the ring and glyph of the close button.
 */
private val HelpTextColor = Color(0xFF2A1E00)        // почти чёрный — читается на фоне

/** Текст всплывашки для каждого элемента. */
fun helpText(topic: HelpTopic): String = when (topic) {
    // The when has no else branch, so it compiles only while every HelpTopic has a case here; a
    // new topic needs its text added. Each fragment ends in a space so concatenated sentences do
    // not run together.
    HelpTopic.QUEST_PANEL ->
        "Quest. One target per hit the quest requires; a check = landed. " +
            "Targets standing apart — hits may come anywhere in the series; " +
            "overlapping — they must come in a row. Arrows are attempts left. " +
            "This is your current mission: land the threes before the arrows run out."
    HelpTopic.STOPWATCH ->
        "Stopwatch. Tap RUN, feel the aim time pass, tap STOP. " +
            "Green result = hit, red = stopped early, blue = late; a win shows " +
            "HOORAY!, then RESET arms the next attempt. The bar above the digits " +
            "zooms on the aim (scale set in Settings). The face smiles when the " +
            "attempt was no worse than the previous one."
    HelpTopic.LOG ->
        "Attempt log. One row per attempt: number, stopped time, an error bar — " +
            "side shows the direction, length the size — and the coins earned. " +
            "A green hand-drawn oval rings two attempts with the same miss (twins); " +
            "a yellow one, misses one step apart. Read it like a diary: watch your " +
            "errors shrink and change side attempt by attempt."
    HelpTopic.DISTRIBUTION ->
        "Distribution. Columns pile up your errors: red left = early stops, " +
            "blue right = late. The single green center column is your clean threes " +
            "— only exactly 3.000, even in eased subquests. Σtries counts the " +
            "attempts shown and the coin total sums their Serenity. " +
            "A tall green center with a narrow pile means mastery."
    HelpTopic.GEOM_MEAN ->
        "Geom. mean. Three markers on the scale: your typical early error (red, left), " +
            "typical late error (blue, right), and the overall bias (white) — " +
            "left of centre = leaning early, right = late. " +
            "The bias near zero means you have found the serenity point."
    // Раздел «Статистика».
    HelpTopic.STAT_PERIOD ->
        "Period. Sets what every card below covers: the current session, today, " +
            "this month, or all time. Switch periods to compare today's form with " +
            "your whole journey."
    HelpTopic.STAT_SUMMARY ->
        "Totals. Your whole journey in one card: Serenity coins earned, pure " +
            "play time, sessions, attempts and clean-three wins, plus your pace " +
            "of play and daily practice."
    HelpTopic.STAT_CHANCE ->
        "Chance of win. Hit rate is the share of attempts that landed a clean three; " +
            "attempts per win says how many tries one three costs you. Lucky Index compares " +
            "your hits with pure chance — above 1 means it is skill, not luck."
    HelpTopic.STAT_GEOM ->
        "Geometric mean of your timing errors, with the extreme 3% trimmed on each side. " +
            "Early = your typical early miss, Late = typical late miss, Absolute = the " +
            "overall bias (negative = leaning early, positive = late). " +
            "The spread factor works both ways: a typical attempt lands between " +
            "mean ÷ factor and mean × factor — the smaller the factor, the steadier your hand."
    HelpTopic.STAT_RANGE ->
        "Range of deviations. The strip spans where 97% of your results fall: " +
            "red = early side, blue = late. The counters split your attempts into " +
            "early / clean / late, and Modes show your most repeated miss on each side."
    HelpTopic.STAT_PACE ->
        "Pace of learning. How fast your Serenity income grows per attempt. " +
            "A positive number means every next attempt earns you more than the " +
            "last — you are learning."
    HelpTopic.STAT_SESSIONS ->
        "Sessions. Your history as a tree: year, month, day, session — tap any " +
            "row to unfold it. Columns: lucky (skill vs chance, «no luck» if no " +
            "clean three yet), mean (typical early / late error, ms), att4win " +
            "(attempts per clean three). A thumb marks success: on a session — the " +
            "quest was taken (even an eased one); on a day — most sessions that day " +
            "succeeded."
}

// ─── Регистрация элементов ────────────────────────────────────────────────────

/** Запомнить границы элемента (в root-системе) под его темой — для подсветки/всплывашки. */
fun Modifier.helpZone(zones: MutableMap<HelpTopic, Rect>, topic: HelpTopic): Modifier =
    onGloballyPositioned { zones[topic] = it.boundsInRoot() }

/**
 * Версия [helpZone] с авто-снятием при выходе из композиции.
 */
@Composable
fun Modifier.helpZoneDisposable(
    zones: MutableMap<HelpTopic, Rect>,
    topic: HelpTopic,
): Modifier {
    // Keyed on zones and topic: when either changes or the element leaves composition, onDispose
    // removes the topic captured by that effect, so stale bounds no longer catch taps.
    DisposableEffect(zones, topic) {
        onDispose { zones.remove(topic) }
    }
    // Runs again on every layout change, so the stored bounds follow scrolling or movement; if two
    // elements register one topic, the last one positioned wins.
    return onGloballyPositioned { zones[topic] = it.boundsInRoot() }
}

// ─── Оверлей режима «?» ───────────────────────────────────────────────────────

/**
 * Слой перехвата тапов в помощь-режиме. Запоминает своё положение в root и
 * свой размер, чтобы размещать подсказку над или под выбранным элементом.
 *
 * Тап по [questionRect] — выход из режима; тап по зонам из [zones] выбирает
 * самую маленькую зону под пальцем (или снимает выбор, если зоны нет).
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
    // The overlay's own top-left in root space. It is added to local tap positions to compare them
    // with root-space zones, and subtracted from zone rects to draw in local space.
    var origin by remember { mutableStateOf(Offset.Zero) }
    // Only its height is used, to decide which side of the element the bubble goes.
    var overlaySize by remember { mutableStateOf(IntSize.Zero) }
    Box(
        modifier = modifier
            .onGloballyPositioned { origin = it.boundsInRoot().topLeft }
            .onSizeChanged { overlaySize = it }
            .pointerInput(zones, questionRect) {
                // origin is read through its state delegate when the tap arrives, so the current
                // position is used even though origin is not a pointerInput key.
                detectTapGestures { pos ->
                    val p = pos + origin
                    // Checked before the zones, so tapping ? exits even when ? lies inside a
                    // registered zone.
                    if (questionRect != null && questionRect.contains(p)) {
                        onExit(); return@detectTapGestures
                    }
                    // The smallest area wins among nested zones: a 100×40 row (4000) inside a
                    // 300×400 panel (120000) selects the row. On equal areas minByOrNull keeps the
                    // first entry in iteration order. No match gives null, which clears the
                    // selection.
                    val hit = zones.entries
                        .filter { (_, r) -> r.contains(p) }
                        .minByOrNull { (_, r) -> r.width * r.height }?.key
                    onSelect(hit)
                }
            },
    ) {
        // A selected topic whose zone has been removed has no rect, so the code falls through to
        // the starting hint branch.
        val selectedRect = selected?.let { zones[it] }
        if (selected != null && selectedRect != null) {
            // Back to overlay-local coordinates, since the Canvas and the offsets below are laid
            // out inside this Box.
            val rect = selectedRect.translate(-origin)
            Canvas(Modifier.matchParentSize()) {
                // The outline sits 4dp outside the element on every side, so width and height each
                // grow by 2·pad.
                val pad = 4.dp.toPx()
                drawRoundRect(
                    color = HelpBubbleBorder,
                    topLeft = Offset(rect.left - pad, rect.top - pad),
                    size = Size(rect.width + pad * 2, rect.height + pad * 2),
                    cornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx()),
                    style = Stroke(width = 1.5.dp.toPx()),
                )
            }

            // Реальную высоту всплывашки измеряем после первичного размещения, и
            // пока она не измерена (=0) — всплывашку над элементом скрываем через alpha.
            var bubbleH by remember(selected) { mutableStateOf(0) }
            val density = LocalDensity.current
            val gap = with(density) { 8.dp.toPx() }
            // True when the element's centre is in the upper half; the bubble then goes below it.
            // Example: overlay 800px tall, centre y 300 → bubble top at rect.bottom + gap.
            val above = rect.center.y < overlaySize.height / 2f
            // Below-half case: the bubble's bottom must sit gap above the element, which needs its
            // height. Until bubbleH is measured, y is rect.top − gap and the bubble would cover
            // the element, so the alpha below hides it.
            val y = if (above) rect.bottom + gap else rect.top - gap - bubbleH

            // offset takes a lambda, so y is read at placement after each remeasure without
            // recomposing the whole Column.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset { IntOffset(0, y.roundToInt()) }
                    .padding(horizontal = 12.dp)
                    .onSizeChanged { bubbleH = it.height }
                    .alpha(if (!above && bubbleH == 0) 0f else 1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The Column's 12dp side padding shifts the beak canvas right, so this converts
                // the element's centre into canvas x. Example: centre x 200px at density 2 gives
                // anchorX 200 − 24 = 176.
                val sidePad = with(density) { 12.dp.toPx() }
                // The beak goes before the card pointing up when the bubble is below the element,
                // and after it pointing down when the bubble is above.
                if (above) HelpBeak(pointUp = true, anchorX = rect.center.x - sidePad)
                // Closing the bubble only clears the selection; help mode stays on until ? is
                // tapped.
                HelpBubbleCard(text = helpText(selected), onDismiss = { onSelect(null) })
                if (!above) HelpBeak(pointUp = false, anchorX = rect.center.x - sidePad)
            }
        } else if (questionRect != null) {
            // Стартовая подсказка «Tap any element…» — под самим вопросиком.
            val rect = questionRect.translate(-origin)
            val density = LocalDensity.current
            val gap = with(density) { 8.dp.toPx() }
            // The starting hint is always placed gap below the ? rect, so it needs no measuring or
            // alpha step.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset { IntOffset(0, (rect.bottom + gap).roundToInt()) }
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                val sidePad = with(density) { 12.dp.toPx() }
                // Always points up because this hint always sits under ?.
                HelpBeak(pointUp = true, anchorX = rect.center.x - sidePad)
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(HelpBubbleBg)
                        .border(2.dp, HelpBubbleBorder, RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                ) {
                    // Goes through tidyLineBreaks like the topic texts, so both bubbles are
                    // formatted alike.
                    BasicText(
                        text = "Tap any element to see what it does. Tap ? again to exit.".tidyLineBreaks(),
                        style = TextStyle(color = HelpTextColor, fontSize = 12.sp, fontWeight = FontWeight.Medium),
                    )
                }
            }
        }
    }
}

// ─── Визуал подсказки ─────────────────────────────────────────────────────────

/** Клювик-треугольник над/под всплывашкой, указывающий на выбранный элемент. */
@Composable
private fun HelpBeak(pointUp: Boolean, anchorX: Float) {
    // Canvas height and the half-width w are both 7dp, so the triangle is 14dp wide and 7dp tall.
    Canvas(Modifier.fillMaxWidth().height(7.dp)) {
        val w = 7.dp.toPx()
        val leftMin = 12.dp.toPx() + w
        val rightMax = size.width - w - 12.dp.toPx()
        // Keeps the whole triangle clear of the card's 12dp rounded corners. Example: canvas 300px
        // at density 1 clamps cx to 19…281.
        val cx = anchorX.coerceIn(leftMin, rightMax)
        val path = Path().apply {
            // Pointing up puts the apex on the top edge and the base on the bottom edge; pointing
            // down reverses this.
            if (pointUp) { moveTo(cx, 0f); lineTo(cx - w, size.height); lineTo(cx + w, size.height) }
            else { moveTo(cx, size.height); lineTo(cx - w, 0f); lineTo(cx + w, 0f) }
            close()
        }
        // Filled in the border colour so the beak joins the card's 2dp border.
        drawPath(path, HelpBubbleBorder)
    }
}

/**
 * Draws the rounded yellow card with the topic text and a round × button that calls onDismiss. The
 * card swallows other taps so they do not reach the overlay underneath.
 */
@Composable
private fun HelpBubbleCard(text: String, onDismiss: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(HelpBubbleBg)
            .border(2.dp, HelpBubbleBorder, RoundedCornerShape(12.dp))
            // Поглощаем тапы по всплывашке, чтобы они не уходили в оверлей
            // под ней и не выбирали другую зону.
            .pointerInput(Unit) { detectTapGestures { } }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // weight(1f) gives the text all the width left after the 8dp gap and the 22dp button, so
        // long text wraps instead of pushing the button off the card.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            BasicText(
                text = text.tidyLineBreaks(),
                modifier = Modifier.weight(1f),
                style = TextStyle(color = HelpTextColor, fontSize = 12.sp, lineHeight = 17.sp),
            )
            // Крестик — круглая кнопка закрытия с отступом от текста.
            Box(
                Modifier
                    .padding(start = 8.dp)
                    .size(22.dp)
                    .border(1.dp, HelpTextColor, CircleShape)
                    .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                // The glyph is centred in the 22dp circle and shares the text colour with the ring
                // around it.
                BasicText("×", style = TextStyle(color = HelpTextColor, fontSize = 13.sp, fontWeight = FontWeight.Bold))
            }
        }
    }
}
