package ru.velterel.timemvp.features.main.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.math.abs
import ru.velterel.timemvp.ui_theme.accentColor

/**
 * All screen events go through the view model's setEvent.
 */
private fun sendEvent(viewModel: MainViewModel, event: MainContract.Event) {
    viewModel.setEvent(event)
}

// helpMode
private fun readHelpMode(helpMode: MutableState<Boolean>) = helpMode.value

// helpMode
private fun writeHelpMode(helpMode: MutableState<Boolean>, value: Boolean) {
    // Writing the state triggers recomposition of every reader of help mode.
    helpMode.value = value
}

// ─── Help overlay ─────────────────────────────────────────────────────────

private fun readHelpTopic(helpTopic: MutableState<HelpTopic?>) = helpTopic.value


/**
 * A null topic means no help topic is selected.
 */
private fun writeHelpTopic(helpTopic: MutableState<HelpTopic?>, topic: HelpTopic?) {
    helpTopic.value = topic
}

// Bounds of the `?` icon in root coordinates.
private fun readHelpQuestionRect(helpQuestionRect: MutableState<Rect?>) =
    helpQuestionRect.value


private fun writeHelpQuestionRect(helpQuestionRect: MutableState<Rect?>, rect: Rect?) {
    helpQuestionRect.value = rect
}

@Composable
private fun observeScreenLifecycle(
    lifecycleOwner: LifecycleOwner,
    setEvent: (MainContract.Event) -> Unit
) {
    // Keyed on lifecycleOwner so that a new owner removes the old observer and registers a fresh
    // one, and leaving the composition always unregisters it.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Only resume and pause are forwarded; every other lifecycle event is ignored, so
                // the screen is marked active or inactive in step with pause and resume.
                Lifecycle.Event.ON_RESUME -> setEvent(MainContract.Event.OnScreenActive)
                Lifecycle.Event.ON_PAUSE -> setEvent(MainContract.Event.OnScreenInactive)
                else -> Unit
            }
        }
        // Registering on an owner that is already resumed replays the events up to its current
        // state, so OnScreenActive arrives without waiting for the next resume.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}

private fun dismissWelcome(setEvent: (MainContract.Event) -> Unit) =
    setEvent(MainContract.Event.DismissWelcome)

private fun closeGreetingView(setEvent: (MainContract.Event) -> Unit) =
    setEvent(MainContract.Event.GreetingView.Close)

private fun closeFailCard(setEvent: (MainContract.Event) -> Unit) =
    setEvent(MainContract.Event.FailCard.Close)

// ─── Helpers ─────────────────────────────────────────────────────────────

// Recompute the scale max from the currently visible attempts.
private fun readDynamicScaleMaxMs(dynamicScaleMaxMs: State<Double>) = dynamicScaleMaxMs.value

/**
 * Takes the largest absolute error among the visible attempt rows, in milliseconds, to size the
 * chart scale. Example: visible errors of -0.004 s and 0.012 s give 12.0 ms; errors of only 0.002
 * s give 2.0 ms, which is raised to 10.0 ms.
 */
private fun computeScaleMaxMs(
    listState: LazyListState,
    state: MainContract.State
): Double {
    // Visible indices are matched to displayedAttempts by position; an index past the end of that
    // list yields null and is dropped rather than throwing.
    val visible = listState.layoutInfo.visibleItemsInfo.mapNotNull { info ->
        state.displayedAttempts.getOrNull(info.index)
    }
    // Session headers are skipped so only real attempts set the scale; the sign of the error is
    // discarded so early and late misses count alike.
    val maxVisible = visible
        .filter { !it.isSessionHeader }
        .maxOfOrNull { abs(it.error) * 1000.0 }
    // Floor at 10ms; fall back to the committed scaleMaxMs when no
    // non-header rows are visible.
    return (maxVisible ?: state.scaleMaxMs).coerceAtLeast(10.0)
}

/**
 * Null when no drop is in progress.
 */
private fun readActiveDropErrorMs(activeDropErrorMs: MutableState<Double?>) =
    activeDropErrorMs.value

private fun writeActiveDropErrorMs(activeDropErrorMs: MutableState<Double?>, d: Double?) {
    activeDropErrorMs.value = d
}

private fun readActiveDropIsWin(activeDropIsWin: MutableState<Boolean>) = activeDropIsWin.value

private fun writeActiveDropIsWin(activeDropIsWin: MutableState<Boolean>, value: Boolean) {
    activeDropIsWin.value = value
}

private fun readNewestRowBounds(newestRowBounds: MutableState<Rect?>) = newestRowBounds.value

private fun writeNewestRowBounds(newestRowBounds: MutableState<Rect?>, rect: Rect?) {
    newestRowBounds.value = rect
}

private fun readChartBounds(chartBounds: MutableState<Rect?>) = chartBounds.value

private fun writeChartBounds(chartBounds: MutableState<Rect?>, rect: Rect?) {
    chartBounds.value = rect
}

private fun readOverlayBounds(overlayBounds: MutableState<Rect?>) = overlayBounds.value

private fun writeOverlayBounds(overlayBounds: MutableState<Rect?>, rect: Rect?) {
    overlayBounds.value = rect
}

private fun readPrevAttemptCount(prevAttemptCount: MutableState<Int>) = prevAttemptCount.value

private fun writePrevAttemptCount(prevAttemptCount: MutableState<Int>, i: Int) {
    prevAttemptCount.value = i
}

private fun readActiveDropStart(activeDropStart: MutableState<Offset?>) = activeDropStart.value

private fun writeActiveDropStart(activeDropStart: MutableState<Offset?>, offset: Offset?) {
    activeDropStart.value = offset
}

private fun readActiveDropSegStart(activeDropSegStart: MutableState<Float?>) =
    activeDropSegStart.value

private fun writeActiveDropSegStart(activeDropSegStart: MutableState<Float?>, f: Float?) {
    activeDropSegStart.value = f
}

// Capture the overlay Box's bounds in root coordinates.
private fun trackOverlayBounds(
    overlayBounds: MutableState<Rect?>,
    coordinates: LayoutCoordinates
) {
    // Root coordinates let these bounds be compared directly with the other rects recorded in root
    // space, such as the chart and newest-row bounds.
    writeOverlayBounds(overlayBounds, coordinates.boundsInRoot())
}

private fun readHighlightDeflate(highlightDeflate: MutableState<Boolean>) =
    highlightDeflate.value

private fun writeHighlightDeflate(highlightDeflate: MutableState<Boolean>, value: Boolean) {
    highlightDeflate.value = value
}

private fun dismissCheerUp(setEvent: (MainContract.Event) -> Unit) =
    setEvent(MainContract.Event.DismissCheerUp)

@Composable
private fun helpIcon(
    helpMode: MutableState<Boolean>,
    helpQuestionRect: MutableState<Rect?>,
    helpTopic: MutableState<HelpTopic?>,
) {
    // Read here so that both the border and the glyph use the same theme accent.
    val accentColor = MaterialTheme.colorScheme.accentColor

    // Circular `?` icon; shows × while help mode is on.
    Box(
        modifier = Modifier
            .padding(start = 8.dp)
            .size(26.dp)
            .border(
                1.5.dp,
                accentColor.copy(alpha = if (readHelpMode(helpMode)) 1f else 0.75f),
                CircleShape
            )
            .onGloballyPositioned { trackHelpQuestionRect(helpQuestionRect, it) }
            .clickable { onHelpIconClick(helpTopic, helpMode) },
        contentAlignment = Alignment.Center
    ) {
        // The glyph and the border alpha both follow help mode, so the icon reads as a close
        // control while help is showing.
        BasicText(
            text = if (readHelpMode(helpMode)) "×" else "?",
            style = TextStyle(
                color = accentColor.copy(alpha = 0.95f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        )
    }
}

private fun trackHelpQuestionRect(
    helpQuestionRect: MutableState<Rect?>,
    coordinates: LayoutCoordinates
) {
    // Updated on every layout pass, so the stored rect follows the icon when it moves; it stays
    // null until the first layout.
    writeHelpQuestionRect(helpQuestionRect, coordinates.boundsInRoot())
}
