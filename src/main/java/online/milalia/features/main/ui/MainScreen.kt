/*
 * Renders the main practice page. It reads one view-model state snapshot, and a welcome, greeting
 * or fail-card overlay can replace the whole page. Otherwise it stacks the quest panel, cheer-up
 * and update notices, the stopwatch button with its mood face, a hint line, the attempt log and
 * the distribution chart. User actions go back only through setEvent, which forwards to
 * MainViewModel. Children report their root bounds into shared MutableState holders for the
 * overlay, chart, newest log row, stopwatch bar and help zones. The drop-animation canvas and the
 * help overlay read these holders to draw across the whole page, and each new attempt starts one
 * drop that flies into its chart bucket.
 */
package online.milalia.features.main.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import online.milalia.core.appModule
import online.milalia.core.data.LocalStorageService
import online.milalia.core.utils.Accuracy
import online.milalia.core.utils.CheerUpTrigger
import online.milalia.core.utils.ErrorPattern
import online.milalia.core.utils.PeriodFilter
import online.milalia.core.utils.StopWatchCycle
import online.milalia.core.utils.VictoryCondition
import online.milalia.ui_lib.CheerUpBubble
import online.milalia.ui_lib.FailCard
import online.milalia.ui_lib.GreetingView
import online.milalia.ui_lib.SessionSummaryOverlay
import online.milalia.ui_lib.WelcomeOverlay
import online.milalia.ui_lib.stop_watch.StopWatchButton
import online.milalia.ui_theme.Dimens
import online.milalia.ui_theme.accentColor
import online.milalia.ui_theme.baseBackgroundColor
import online.milalia.ui_theme.baseTextColor
import online.milalia.ui_theme.baseTextStyle
import online.milalia.ui_theme.getBaseTextColor
import online.milalia.ui_theme.resultBlueColor
import online.milalia.ui_theme.resultGreenColor
import online.milalia.ui_theme.resultRedColor
import online.milalia.ui_theme.resultYellowColor
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.KoinApplication
import org.koin.compose.koinInject

/**
 * Inside this body, currentPage is read only as the remember key for the display preferences, so
 * switching pages makes them load again.
 */
@Composable
fun MainScreen(
    currentPage: Int,
    onSelectPage: (Int) -> Unit
) {
    val viewModel = koinViewModel<MainViewModel>()
    // Every branch below works from this single snapshot of the view state, taken once per
    // composition.
    val state = viewModel.viewState.value
    // Children get this lambda instead of the view model, so they can only send MainContract
    // events.
    val setEvent: (MainContract.Event) -> Unit = { event -> viewModel.setEvent(event) }

    // Help state is kept as MutableState holders, not only as delegates, because helpIcon and the
    // tap overlay need the holder objects to read and write the same values.
    val helpModeState = remember { mutableStateOf(false) }
    var helpMode by helpModeState
    val helpTopicState = remember { mutableStateOf<HelpTopic?>(null) }
    var helpTopic by helpTopicState
    // Maps each help topic to its area in root coordinates. The map is passed to every helpZone
    // call and to HelpTapOverlay, so the overlay can match a tap to a topic.
    val helpZones = remember { mutableStateMapOf<HelpTopic, Rect>() }
    val helpQuestionRectState = remember { mutableStateOf<Rect?>(null) }
    val helpQuestionRect by helpQuestionRectState
    // The update notice closes for as long as the page stays composed.
    var updateNoticeClosed by remember { mutableStateOf(false) }
    val context = LocalContext.current

    val lifecycleOwner = LocalLifecycleOwner.current

    // This call is placed before the early returns, so the lifecycle observer stays registered
    // while a welcome, greeting or fail overlay covers the page.
    observeScreenLifecycle(lifecycleOwner, setEvent)

    // The welcome, greeting and fail-card overlays are checked in this order. The first one that
    // applies is the only thing composed, and none of the page state below is set up.
    if (state.showWelcome) {
        WelcomeOverlay({ setEvent(MainContract.Event.DismissWelcome) })
        return
    }

    if (state.displayGreetingView) {
        GreetingView(
            state.greetingViewText,
            state.questCompletionStats,
            { setEvent(MainContract.Event.GreetingView.Close) }
        )
        return
    }

    // The card needs both the flag and its data. With the flag set but failCardData null, the
    // normal page is shown.
    if (state.displayFailCard && state.failCardData != null) {
        FailCard(
            state.failCardData,
            { setEvent(MainContract.Event.FailCard.Close) }
        )
        return
    }

    val sessionStats = state.sessionComparisonStats

    // This list state is shared by the LazyColumn, the scrollbar and the chart scale, so scrolling
    // the log can rescale the charts.
    val listState = rememberLazyListState()
    // Scale of the charts follows the largest error among the visible log rows
    val dynamicScaleMaxMsState = remember(state.displayedAttempts, state.scaleMaxMs) {
        derivedStateOf { computeScaleMaxMs(listState, state) }
    }
    val dynamicScaleMaxMs by dynamicScaleMaxMsState

    // A non-null value marks a drop in flight. It holds the newest attempt's error in milliseconds
    // and is cleared when the animation ends.
    var activeDropErrorMs by remember { mutableStateOf<Double?>(null) }
    val activeDropIsWinState = remember { mutableStateOf(false) }
    var activeDropIsWin by activeDropIsWinState
    // Animation progress for the active drop
    val dropProgress = remember { Animatable(0f) }
    val newestRowBoundsState = remember { mutableStateOf<Rect?>(null) }
    val newestRowBounds by newestRowBoundsState
    val chartBoundsState = remember { mutableStateOf<Rect?>(null) }
    var chartBounds by chartBoundsState
    val overlayBoundsState = remember { mutableStateOf<Rect?>(null) }
    var overlayBounds by overlayBoundsState

    // Starts at -1 so the first run of the attempt effect below sees no previous count and starts
    // no drop for attempts already loaded.
    var prevAttemptCount by remember { mutableStateOf(-1) }

    val displayPrefs = koinInject<LocalStorageService>()
    // Both flags are remembered, so a change to the stored preference only shows after currentPage
    // changes or the screen is composed again.
    val showProgressBar = remember(currentPage) { displayPrefs.getShowProgressBar() }
    val showNumericRun = remember(currentPage) { displayPrefs.getShowNumericRun() }
    // Unlike the two flags above, the bar scale is read on every composition, so the target can
    // follow state.autoBarHalfMs whenever auto scaling is on.
    val targetBarHalfMs = if (displayPrefs.getBarScaleAuto()) {
        state.autoBarHalfMs
    } else {
        displayPrefs.getBarHalfWindowMs()
    }
    // Starts at the first target, so nothing animates on entry. Later target changes glide over
    // one second.
    val animBarHalf = remember { Animatable(targetBarHalfMs.toFloat()) }
    LaunchedEffect(targetBarHalfMs) {
        animBarHalf.animateTo(
            targetBarHalfMs.toFloat(),
            tween(durationMillis = 1000, easing = FastOutSlowInEasing)
        )
    }
    // The floor keeps the bar window at 5 ms or more. For example, an animated value of 4.4 rounds
    // to 4 and is raised to 5.
    val barHalfWindowMs = animBarHalf.value.roundToInt().coerceAtLeast(5)

    // Geometry of the stopwatch progress bar, reported by the button: [0] width, [1] x, [2] y
    val barGeom = remember { FloatArray(3) }
    // The flag stays false until the button reports its geometry once. Until then a drop cannot
    // start from the bar.
    val barGeomValid = remember { booleanArrayOf(false) }

    val activeDropStartState = remember { mutableStateOf<Offset?>(null) }
    var activeDropStart by activeDropStartState
    val activeDropSegStartState = remember { mutableStateOf<Float?>(null) }
    var activeDropSegStart by activeDropSegStartState

    // Detect a newly added attempt and start the drop animation for it
    LaunchedEffect(state.attempts.size) {
        val size = state.attempts.size
        val appeared = prevAttemptCount in 0..<size
        prevAttemptCount = state.attempts.size
        // The first non-header entry is taken as the newest, which means the attempts list is
        // ordered newest first.
        val newest = state.attempts.firstOrNull { !it.isSessionHeader }
        if (appeared && newest != null) {
            // The error is stored in seconds, so a 0.042 s error becomes a 42 ms drop.
            activeDropErrorMs = newest.error * 1000.0
            activeDropIsWin = newest.isWin
            // The start point comes from the bar only when the bar is shown and has reported its
            // geometry. Otherwise the draw code starts from the newest log row.
            activeDropStart = if (showProgressBar && barGeomValid[0]) {
                Offset(barGeom[1], barGeom[2])
            } else {
                null
            }
            activeDropSegStart = null
            // Snapping to 0.3 skips the segment-growth phase. The 600 ms linear run then covers
            // only the fall, with fall fraction t going from 0 to 1.
            dropProgress.snapTo(0.3f)
            // If another attempt arrives during this call, the effect is cancelled here and the
            // cleanup below is skipped. The new run then overwrites all the drop fields anyway.
            dropProgress.animateTo(1f, tween(600, easing = LinearEasing))
            activeDropErrorMs = null
            activeDropStart = null
            activeDropSegStart = null
        }
    }

    // Bucket of the distribution chart the drop lands in
    val dropTarget = activeDropErrorMs?.let { errorMs ->
        val buckets = state.distribBuckets
        // With no buckets the drop aims at the error itself, at zero height, so it ends on the
        // axis.
        if (buckets.isEmpty()) {
            DropTarget(0f, errorMs)
        } else {
            val bucket = buckets.firstOrNull { errorMs >= it.startMs && errorMs < it.endMs }
                ?: buckets.minByOrNull { abs(it.centerMs - errorMs) }
            if (bucket == null) {
                DropTarget(0f, errorMs)
            } else {
                val maxCount = maxOf(buckets.maxOf { it.count }, 5)
                DropTarget(bucket.count.toFloat() / maxCount, bucket.centerMs)
            }
        }
    }

    // The outer box records its root bounds. The drop canvas subtracts this top-left corner to
    // turn the root bounds of the chart, row and bar into its own coordinates.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { coords ->
                overlayBounds = coords.boundsInRoot()
            }
    ) {
        Column {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.baseBackgroundColor),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Spacer(Modifier.height(10.dp))

                // The green highlight behind the quest panel shows whenever a cheer-up trigger is
                // active.
                val highlightActive = state.cheerUpTrigger != CheerUpTrigger.NONE
                // Makes the cheer-up highlight fade out slowly once the user starts
                var highlightDeflate by remember { mutableStateOf(false) }
                // Each new activation resets the slow fade, so a later dismissal by the close
                // button uses the short 160 ms fade.
                LaunchedEffect(highlightActive) {
                    if (highlightActive) {
                        highlightDeflate = false
                    }
                }
                // Starting the stopwatch while the highlight is on and there are no attempts
                // dismisses the cheer-up and picks the 1500 ms fade, so the highlight fades out
                // slowly instead of snapping off.
                LaunchedEffect(state.stopWatchState) {
                    if (state.stopWatchState == StopWatchCycle.IS_RUNNING && highlightActive &&
                        state.attempts.isEmpty()
                    ) {
                        highlightDeflate = true
                        setEvent(MainContract.Event.DismissCheerUp)
                    }
                }

                // A pending session summary takes the quest panel's place. While
                // awaitingSessionResult is set, the quest panel stays instead.
                if (sessionStats != null && !state.awaitingSessionResult) {
                    SessionSummaryOverlay(
                        sessionStats,
                        { setEvent(MainContract.Event.DismissSessionSummary) },
                        Modifier.padding(horizontal = Dimens.horizontalPadding)
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = Dimens.horizontalPadding)
                            .helpZone(helpZones, HelpTopic.QUEST_PANEL)
                    ) {
                        androidx.compose.animation.AnimatedVisibility(
                            visible = highlightActive,
                            modifier = Modifier.matchParentSize(),
                            enter = fadeIn(tween(220)),
                            exit = if (highlightDeflate) {
                                fadeOut(tween(1500, easing = FastOutSlowInEasing))
                            } else {
                                fadeOut(tween(160))
                            },
                        ) {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(resultGreenColor.copy(alpha = 0.15f), RoundedCornerShape(12.dp))
                            )
                        }

                        val currentQuest = state.currentQuest
                        val isRowVictory = currentQuest.victory.victoryCondition == VictoryCondition.ROW
                        // Row quests count only the unbroken run of wins from the newest attempt
                        val achievedCount = if (isRowVictory) {
                            state.attempts.takeWhile { it.isWin }.size
                                .coerceAtMost(currentQuest.victory.victoryCount)
                        } else {
                            state.attempts.count { it.isWin }
                                .coerceAtMost(currentQuest.victory.victoryCount)
                        }
                        // Reversed so the dots run from oldest to newest. Headers are dropped;
                        // wins are green, negative (early) errors red, and others blue.
                        val resultColors = state.attempts.asReversed()
                            .filter { !it.isSessionHeader }
                            .map {
                                if (it.isWin) {
                                    resultGreenColor
                                } else if (it.error < 0.0) {
                                    resultRedColor
                                } else {
                                    resultBlueColor
                                }
                            }
                        QuestProgress(
                            currentQuest.levelId,
                            currentQuest.taskId,
                            state.questSubStep,
                            state.questAimStr,
                            state.questToleranceStr,
                            currentQuest.victory.victoryCount,
                            isRowVictory,
                            achievedCount,
                            state.questWindowLimit,
                            resultColors,
                            state.awaitingHurray,
                        ) {
                            // The help toggle is placed inside the quest panel's trailing slot, so
                            // its bounds are recorded from there.
                            helpIcon(helpModeState, helpQuestionRectState, helpTopicState)
                        }
                    }
                }

                // The cheer-up text the view model composes, shown while its trigger is set.
                if (state.cheerUpTrigger != CheerUpTrigger.NONE && state.cheerUpSpecificText.isNotEmpty()) {
                    CheerUpBubble(
                        state.cheerUpSpecificText,
                        state.cheerUpGeneralText,
                        { setEvent(MainContract.Event.DismissCheerUp) },
                        Modifier.padding(horizontal = Dimens.horizontalPadding),
                    )
                }

                // A newer version found by the update check at start: a tap opens its link.
                val updateApkUrl = state.updateApkUrl
                if (updateApkUrl != null && !updateNoticeClosed) {
                    CheerUpBubble(
                        "A new version is available. Tap here to download it.",
                        updateApkUrl,
                        { updateNoticeClosed = true },
                        Modifier
                            .padding(horizontal = Dimens.horizontalPadding)
                            .clickable {
                                // NEW_TASK is added because the start uses the composition's
                                // context, which may not be an activity.
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(updateApkUrl))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            },
                    )
                }

                Spacer(Modifier.height(10.dp))

                // Sorting by number makes last() the newest attempt whatever the list order. A tie
                // in absolute error counts as nice. For example, -0.020 followed by 0.015 gives
                // 0.015 ≤ 0.020, so the face is NICE.
                val sortedAttempts = state.attempts.sortedBy { it.number }
                // Sad face when the latest attempt is worse than the one before it
                val faceKind = if (sortedAttempts.isEmpty()) {
                    FaceKind.NICE
                } else if (sortedAttempts.size == 1) {
                    FaceKind.NICE
                } else if (abs(sortedAttempts.last().error) <= abs(sortedAttempts[sortedAttempts.size - 2].error)) {
                    FaceKind.NICE
                } else {
                    FaceKind.SAD
                }

                val density = LocalDensity.current
                // The bar width matches the chart's plot width: chart width minus 12 dp of padding
                // on each side, the label column and the scale padding. drawDropAnimation uses the
                // same layout. The width stays null until the chart has been measured, and it is
                // never negative.
                val progressBarWidth = chartBounds?.let { rect ->
                    (with(density) { rect.width.toDp() } - 24.dp - CHART_LABEL_WIDTH - CHART_SC_PAD)
                        .coerceAtLeast(0.dp)
                }

                Box(modifier = Modifier.helpZone(helpZones, HelpTopic.STOPWATCH)) {
                    // The same press callback passes both timestamps to the view model. Accuracy's
                    // ordinal is passed as the bar's decimal count, so the order in which the
                    // Accuracy values are declared matters.
                    StopWatchButton(
                        Modifier
                            .align(Alignment.Center)
                            .padding(horizontal = Dimens.horizontalPadding),
                        state.stopWatchState,
                        viewModel.stopwatchTime,
                        { startMs, stopMs -> viewModel.onStopwatchPress(startMs, stopMs) },
                        true,
                        resultType = state.buttonResultType,
                        showHurray = state.awaitingHurray,
                        showProgressBar = showProgressBar,
                        showNumericRun = showNumericRun,
                        barHalfWindowMs = barHalfWindowMs,
                        barDecimals = state.accuracy.ordinal,
                        barToleranceMs = state.questToleranceMs,
                        onBarGeometry = { width, x, y ->
                            barGeom[0] = width
                            barGeom[1] = x
                            barGeom[2] = y
                            barGeomValid[0] = true
                        },
                        progressBarWidth = progressBarWidth,
                    )

                    val attemptsCount = state.attempts.size
                    // The face's remembered animation state exists only while this condition
                    // holds. Hiding it during the hurray, or clearing all attempts, resets its
                    // position and history.
                    if (attemptsCount >= 1 && !state.awaitingHurray) {
                        // NICE sits 10 dp from the top of the button, and SAD sits 10 dp above its
                        // bottom after the 28 dp face height. Values are dp numbers applied as top
                        // padding.
                        val targetY = if (faceKind == FaceKind.NICE) {
                            10f
                        } else {
                            Dimens.mainButtonHeight.value - 28f - 10f
                        }
                        val posY = remember { Animatable(targetY) }
                        val winkAnim = remember { Animatable(0f) }
                        val stretchAnim = remember { Animatable(0f) }
                        val prevKind = remember { mutableStateOf(faceKind) }
                        // Initialized to the current count, so the face's first appearance plays
                        // no wink or slide.
                        val prevCount = remember { mutableStateOf(attemptsCount) }
                        val shownKind = remember { mutableStateOf(faceKind) }
                        val faceAppeared = remember { mutableStateOf(false) }
                        // The face only shows 500 ms after this block first enters the
                        // composition.
                        LaunchedEffect(Unit) {
                            delay(500L)
                            faceAppeared.value = true
                        }
                        // When the count grows, the new mood shows after a 500 ms pause. The same
                        // mood plays a wink (nice) or a mouth stretch (sad), and a change slides
                        // the face to its new height. When the count falls, everything jumps to
                        // the current mood without animation. An unchanged count does nothing.
                        LaunchedEffect(attemptsCount, faceKind) {
                            if (attemptsCount > prevCount.value) {
                                delay(500L)
                                shownKind.value = faceKind
                                if (faceKind == prevKind.value) {
                                    // Same mood again: wink when nice, stretch when sad
                                    if (faceKind == FaceKind.NICE) {
                                        winkAnim.animateTo(1f, tween(120))
                                        winkAnim.animateTo(0f, tween(220))
                                    } else {
                                        stretchAnim.animateTo(1f, tween(220))
                                        stretchAnim.animateTo(0f, tween(420))
                                    }
                                } else {
                                    posY.animateTo(targetY, tween(650, easing = FastOutSlowInEasing))
                                }
                                prevKind.value = faceKind
                                prevCount.value = attemptsCount
                            } else if (attemptsCount < prevCount.value) {
                                posY.snapTo(targetY)
                                winkAnim.snapTo(0f)
                                stretchAnim.snapTo(0f)
                                shownKind.value = faceKind
                                prevKind.value = faceKind
                                prevCount.value = attemptsCount
                            }
                        }
                        if (faceAppeared.value) {
                            FaceIcon(
                                shownKind.value,
                                Modifier
                                    .align(Alignment.TopStart)
                                    .padding(
                                        start = Dimens.horizontalPadding + 12.dp,
                                        top = posY.value.dp
                                    ),
                                28.dp,
                                winkFactor = winkAnim.value,
                                mouthStretch = stretchAnim.value,
                            )
                        }
                    }
                }

                // Only one hint shows, taken in this order: twin, neighbour and near-miss notices
                // first, then the error patterns. The first match wins.
                val hint = if (state.twinShotVisible) {
                    "\u2726 wow, twins!" to resultGreenColor
                } else if (state.neighborShotVisible) {
                    "\u2726 wow, neighbors!" to resultYellowColor
                } else if (state.itWasCloseVisible) {
                    "\u2726 it was close!" to resultYellowColor
                } else if (state.errorPattern == ErrorPattern.SYSTEMATIC_EARLY) {
                    "\u2190 too tense \u2014 try to relax" to resultRedColor
                } else if (state.errorPattern == ErrorPattern.SYSTEMATIC_LATE) {
                    "\u2192 too relaxed \u2014 try to focus" to resultBlueColor
                } else if (state.errorPattern == ErrorPattern.INCREASING_DRIFT) {
                    "\u2197 errors growing \u2014 breathe and refocus" to resultYellowColor
                } else if (state.errorPattern == ErrorPattern.TRIPLE_IDENTICAL) {
                    "\u2726 three identical \u2014 now improve accuracy" to resultGreenColor
                } else if (state.errorPattern == ErrorPattern.PAUSE_SHORT) {
                    "\u2190 too tense \u2014 lengthen the pause" to resultRedColor
                } else if (state.errorPattern == ErrorPattern.PAUSE_LONG) {
                    "\u2192 too relaxed \u2014 shorten the pause" to resultBlueColor
                } else if (state.errorPattern == ErrorPattern.JAGGED_RHYTHM) {
                    "\u21af approaching to the balance" to resultYellowColor
                } else if (state.errorPattern == ErrorPattern.RED_GROWING) {
                    "\u2190 easy, easy\u2026" to resultRedColor
                } else if (state.errorPattern == ErrorPattern.BLUE_GROWING) {
                    "\u2192 wake up!!!" to resultBlueColor
                } else {
                    null
                }

                if (hint != null) {
                    val (text, color) = hint
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = Dimens.horizontalPadding, vertical = 2.dp)
                            .background(color.copy(alpha = 0.15f), RoundedCornerShape(8.dp))
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        BasicText(
                            text,
                            style = TextStyle(
                                color = color,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Normal
                            )
                        )
                    }
                }

                // Each LazyColumn item stands for one displayedAttempts entry at the same index.
                // computeScaleMaxMs relies on this when it maps visible item indexes back to
                // attempts.
                if (state.displayedAttempts.isNotEmpty()) {
                    Box(modifier = Modifier.weight(1f)) {
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(vertical = Dimens.smallPadding)
                                .helpZone(helpZones, HelpTopic.LOG),
                            state = listState,
                        ) {
                            // The newest non-header row reports its bounds, the drop's fallback
                            // start.
                            sessionList(state, dynamicScaleMaxMsState, newestRowBoundsState)
                        }
                        AttemptLogScrollbar(
                            listState,
                            Modifier
                                .align(Alignment.CenterEnd)
                                .fillMaxHeight()
                                .padding(vertical = Dimens.smallPadding),
                        )
                    }
                } else {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .helpZone(helpZones, HelpTopic.LOG),
                        contentAlignment = Alignment.Center,
                    ) {
                        BasicText(
                            "No data for this period",
                            style = baseTextStyle.copy(
                                color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.38f),
                                textAlign = TextAlign.Center
                            )
                        )
                    }
                }
            }

            // The chart area appears only when there are both buckets and displayed entries. Its
            // bounds are recorded only while it is shown.
            if (state.distribBuckets.isNotEmpty() && state.displayedAttempts.isNotEmpty()) {
                val attemptsOnly = state.displayedAttempts.filter { !it.isSessionHeader }
                Box(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Box(
                            modifier = Modifier
                                .helpZone(helpZones, HelpTopic.DISTRIBUTION)
                                .onGloballyPositioned { coords ->
                                    chartBounds = coords.boundsInRoot()
                                }
                        ) {
                            DistribChart(
                                state.distribBuckets,
                                dynamicScaleMaxMs,
                                state.geomMeanEarlyMs,
                                state.geomMeanLateMs,
                                state.geomMeanAbsoluteOffsetMs,
                                state.accuracy,
                                suppressErrorMs = activeDropErrorMs,
                                suppressReleaseFrac = ((dropProgress.value - 0.3f) / 0.7f).coerceIn(0f, 1f),
                            )
                        }
                        Box(modifier = Modifier.helpZone(helpZones, HelpTopic.GEOM_MEAN)) {
                            GeomMeanRow(
                                state.geomMeanEarlyMs,
                                state.geomMeanAbsoluteOffsetMs,
                                state.geomMeanLateMs,
                                dynamicScaleMaxMs,
                                state.accuracy,
                            )
                        }
                    }
                    // The totals count only attempt rows and sum their scm values, with a missing
                    // value counted as 0.
                    DiagramTotalsRow(
                        attemptsOnly.size,
                        attemptsOnly.sumOf { it.scm ?: 0.0 },
                        Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 8.dp),
                    )
                }
            }
        }

        // The drop is drawn only while its error, its target bucket, and the overlay and chart
        // bounds are all known, and there is either a bar start point or newest-row bounds.
        // drawDropAnimation needs these non-null values.
        val dropErrorMs = activeDropErrorMs
        if (dropErrorMs != null && dropTarget != null && chartBounds != null && overlayBounds != null &&
            (activeDropStart != null || newestRowBounds != null)
        ) {
            // The new attempt flies from the stopwatch bar (or the newest log row) into its chart bucket
            Canvas(modifier = Modifier.matchParentSize()) {
                // The state holders are passed in, not their values, so the draw phase reads the
                // current progress and bounds on each frame.
                drawDropAnimation(
                    dropTarget,
                    dropErrorMs,
                    dropProgress,
                    overlayBoundsState,
                    chartBoundsState,
                    { dynamicScaleMaxMs },
                    activeDropIsWinState,
                    activeDropStartState,
                    newestRowBoundsState,
                    activeDropSegStartState,
                )
            }
        }

        // The overlay covers the whole page while help mode is on. Choosing a topic only sets it,
        // and dismissing clears both the mode and the topic.
        if (helpMode) {
            HelpTapOverlay(
                helpZones,
                helpQuestionRect,
                helpTopic,
                { topic -> helpTopic = topic },
                {
                    helpMode = false
                    helpTopic = null
                },
                Modifier.matchParentSize(),
            )
        }
    }

}

// Bucket of the distribution chart the drop lands in, and its centre
private data class DropTarget(val heightFrac: Float, val centerMs: Double)

/**
 * This forwards the event to the view model unchanged.
 */
private fun sendEvent(viewModel: MainViewModel, event: MainContract.Event) {
    viewModel.setEvent(event)
}

// helpMode
private fun readHelpMode(helpMode: MutableState<Boolean>) = helpMode.value

// helpMode
private fun writeHelpMode(helpMode: MutableState<Boolean>, value: Boolean) {
    helpMode.value = value
}

// ─── Help overlay ─────────────────────────────────────────────────────────

private fun readHelpTopic(helpTopic: MutableState<HelpTopic?>) = helpTopic.value


/**
 * Writing this holder updates both the overlay's selected topic and the icon's state, because they
 * share the same holder.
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

/**
 * This keeps the view model told whether the page is in the foreground. It is keyed on the
 * lifecycle owner, so a new owner removes the old observer and registers a new one.
 */
@Composable
private fun observeScreenLifecycle(
    lifecycleOwner: LifecycleOwner,
    setEvent: (MainContract.Event) -> Unit
) {
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> setEvent(MainContract.Event.OnScreenActive)
                Lifecycle.Event.ON_PAUSE -> setEvent(MainContract.Event.OnScreenInactive)
                else -> Unit
            }
        }
        // A lifecycle registry replays events to a newly added observer until it reaches the
        // current state. If the page is already resumed, OnScreenActive is sent straight away.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Leaving the composition counts as inactive too, as the compiled forms of this block show.
        onDispose {
            setEvent(MainContract.Event.OnScreenInactive)
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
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
 * The result in milliseconds is the largest absolute error among the visible non-header rows, with
 * a floor of 10. For example, visible errors of 0.012 s and -0.030 s give 30. A single 0.004 s row
 * gives 4, raised to 10. Only headers visible gives state.scaleMaxMs, also floored at 10.
 */
private fun computeScaleMaxMs(
    listState: LazyListState,
    state: MainContract.State
): Double {
    // Item indexes beyond displayedAttempts are dropped by getOrNull, so an item count that
    // briefly differs does not throw.
    val visible = listState.layoutInfo.visibleItemsInfo.mapNotNull { info ->
        state.displayedAttempts.getOrNull(info.index)
    }
    val maxVisible = visible
        .filter { !it.isSessionHeader }
        .maxOfOrNull { abs(it.error) * 1000.0 }
    // Floor at 10ms; fall back to the committed scaleMaxMs when no
    // non-header rows are visible.
    return (maxVisible ?: state.scaleMaxMs).coerceAtLeast(10.0)
}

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
    // Bounds are in root coordinates, the same space as the chart and row bounds the drop canvas
    // subtracts them from.
    writeOverlayBounds(overlayBounds, coordinates.boundsInRoot())
}

private fun readHighlightDeflate(highlightDeflate: MutableState<Boolean>) =
    highlightDeflate.value

private fun writeHighlightDeflate(highlightDeflate: MutableState<Boolean>, value: Boolean) {
    highlightDeflate.value = value
}

private fun dismissCheerUp(setEvent: (MainContract.Event) -> Unit) =
    setEvent(MainContract.Event.DismissCheerUp)

/**
 * The border is drawn at full accent opacity while help is on and at 0.75 opacity otherwise. The
 * recorded bounds are what HelpTapOverlay gets as helpQuestionRect.
 */
@Composable
private fun helpIcon(
    helpMode: MutableState<Boolean>,
    helpQuestionRect: MutableState<Rect?>,
    helpTopic: MutableState<HelpTopic?>,
) {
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
            .clickable { toggleHelpMode(helpTopic, helpMode) },
        contentAlignment = Alignment.Center
    ) {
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
    writeHelpQuestionRect(helpQuestionRect, coordinates.boundsInRoot())
}

/**
 * Сбрасывает выбранную тему справки и переключает режим справки.
 */
private fun toggleHelpMode(
    helpTopicDelegate: MutableState<HelpTopic?>,
    helpModeDelegate: MutableState<Boolean>
) {
    // The topic is cleared before the mode flips, so help opens with no topic chosen and closes
    // without one left behind.
    writeHelpTopic(helpTopicDelegate, null)
    writeHelpMode(helpModeDelegate, !readHelpMode(helpModeDelegate))
}

/**
 * Both timestamps are passed to the view model unchanged and in the same order.
 */
private fun onStopwatchPressed(viewModel: MainViewModel, wall: Long, uptime: Long) {
    viewModel.onStopwatchPress(wall, uptime)
}

/**
 * Записывает геометрию полоски секундомера в кэш и помечает кэш действительным.
 */
private fun updateBarGeom(
    barGeom: FloatArray,
    barGeomValid: Ref.ObjectRef<BooleanArray>,
    t3: Float,
    head: Float,
    y: Float
) {
    // The t3 argument fills the width slot and head fills the x slot, matching the [width, x, y]
    // layout the attempt effect reads.
    barGeom[0] = t3
    barGeom[1] = head
    barGeom[2] = y
    barGeomValid.element[0] = true
}

/**
 * Emits one lazy item per displayedAttempts entry, so item index and list index stay equal. Keys
 * are built from the position, as "hdr" or "row" plus the index. Headers stick to the top while
 * scrolling.
 */
private fun LazyListScope.sessionList(
    state: MainContract.State,
    scaleMaxMsDelegate: androidx.compose.runtime.State<Double>,
    newestRowBounds: MutableState<Rect?>,
) {
    val n = state.displayedAttempts.size
    // Индекс первого элемента, не являющегося заголовком сессии (-1, если таких нет).
    val firstAttemptIdx = state.displayedAttempts.indexOfFirst { !it.isSessionHeader }
    // This tracks whether a header has already been emitted, so only the first one is marked as
    // the session start.
    var firstHeaderShown = false
    state.displayedAttempts.forEachIndexed { idx, item ->
        if (item.isSessionHeader) {
            val isSessionStart = !firstHeaderShown
            firstHeaderShown = true
            stickyHeader(key = "hdr$idx") {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.baseBackgroundColor)
                ) {
                    // The scale is read inside the item content, so a scale change recomposes
                    // these items without rebuilding the list.
                    SessionStatisticItem(
                        // дату показывает только первый заголовок
                        state = if (isSessionStart) item else item.copy(sessionDateLabel = ""),
                        scaleMaxMs = readDynamicScaleMaxMs(scaleMaxMsDelegate),
                        earlyMeanMs = state.geomMeanEarlyMs,
                        lateMeanMs = state.geomMeanLateMs,
                        absoluteMeanMs = state.geomMeanAbsoluteOffsetMs,
                        accuracy = state.accuracy,
                        false,
                        false,
                    )
                }
            }
        } else {
            // Rows get a provider instead of a number, so the scale is read only when the row
            // composes.
            item(key = "row$idx") {
                sessionStatisticRow(
                    item,
                    state,
                    idx,
                    firstAttemptIdx,
                    newestRowBounds,
                    n,
                    { readDynamicScaleMaxMs(scaleMaxMsDelegate) },
                )
            }
        }
    }
}

/**
 * Works out the row's group sizes. A row at the top of a twin group gets its twin group height,
 * and a row at the top of a neighbour chain gets its neighbour chain length. All other rows get 0.
 * Only the first non-header row reports its bounds, which serve as the drop's fallback start.
 */
@Composable
fun LazyItemScope.sessionStatisticRow(
    item: SessionStatisticItemState,
    state: MainContract.State,
    idx: Int,
    firstAttemptIdx: Int,
    newestRowBoundsState: MutableState<Rect?>,
    listSize: Int,
    dynamicScaleMaxMsProvider: () -> Double
) {
    // Errors are in seconds, so the 0.0005 tolerance used below is 0.5 ms.
    val itemAbsErr = abs(item.error)
    // isTwinTop — первый в mirror-группе (сверху): предыдущий в списке не является
    // twin-шотом с тем же |error| (с точностью до 0,5 мс).
    val prevItemInList = state.displayedAttempts.getOrNull(idx - 1)
    val prevMatchesErr = prevItemInList != null &&
        !prevItemInList.isSessionHeader &&
        prevItemInList.twinShot &&
        abs(abs(prevItemInList.error) - itemAbsErr) < 0.0005
    val isTwinTop = item.twinShot && !prevMatchesErr
    // Считаем СТРОКИ (а не атт), идущие подряд снизу, у которых |error| совпадает
    // с текущим с точностью до 0,5 мс.
    val twinChildren = if (isTwinTop) {
        // The count starts at 1 for this row and adds each following twin row within tolerance,
        // stopping at the first header or mismatch. For example, |error| values 0.123, 0.1232 and
        // 0.123 give 3 on the top row.
        var n = 1
        var idx2 = idx + 1
        while (idx2 <= state.displayedAttempts.lastIndex) {
            val nxt = state.displayedAttempts[idx2]
            if (!nxt.isSessionHeader &&
                nxt.twinShot &&
                abs(abs(nxt.error) - itemAbsErr) < 0.0005
            ) {
                n++
                idx2++
            } else {
                break
            }
        }
        n
    } else 0
    // Соседние числа: |E| шотов двух соседних строк отличаются ровно на один шаг
    // точности (с допуском 0,5 мс). Шаг зависит от точности экрана.
    val neighborStepSec = when (state.accuracy) {
        Accuracy.DECISECONDS -> 0.1
        Accuracy.CENTISECONDS -> 0.01
        Accuracy.MILLISECONDS -> 0.001
        else -> Double.MAX_VALUE
    }
    // Является ли пара (lower, upper) "соседними числами" на текущей шкале.
    val isNeighborPair: (SessionStatisticItemState?, SessionStatisticItemState?) -> Boolean = remember(neighborStepSec) {
        lambda@{ lower: SessionStatisticItemState?, upper: SessionStatisticItemState? ->
            if (lower == null || upper == null) return@lambda false
            if (lower.isSessionHeader || upper.isSessionHeader) return@lambda false
            if (!lower.neighborShot || !upper.neighborShot) return@lambda false
            val absLower = abs(lower.error)
            val absUpper = abs(upper.error)
            abs(abs(absLower - absUpper) - neighborStepSec) < 0.0005
        }
    }
    val nextItem = state.displayedAttempts.getOrNull(idx + 1)
    // A chain top pairs with the row after it but not with the row before it, so each chain is
    // counted once, on its first row.
    val isNeighborTop = isNeighborPair(item, nextItem) && !isNeighborPair(prevItemInList, item)
    val neighborChildren = if (isNeighborTop) {
        // Every matching pair adds one row. For example, three rows linked by two pairs give 3.
        var n = 1
        var lowIdx = idx
        while (lowIdx + 1 <= state.displayedAttempts.lastIndex &&
            isNeighborPair(state.displayedAttempts[lowIdx], state.displayedAttempts[lowIdx + 1])) {
            n++
            lowIdx++
        }
        n
    } else 0
    // Only the first non-header row, which is the newest, reports its bounds. The lambda is
    // remembered so the modifier is not rebuilt on every recomposition.
    val rowModifier = if (idx == firstAttemptIdx) {
        Modifier.onGloballyPositioned(
            remember { { coords: LayoutCoordinates -> updateNewestRowBounds(newestRowBoundsState, coords) } }
        )
    } else Modifier

    Box(modifier = rowModifier) {
        SessionStatisticItem(
            state = item,
            scaleMaxMs = dynamicScaleMaxMsProvider(),
            earlyMeanMs = state.geomMeanEarlyMs,
            lateMeanMs = state.geomMeanLateMs,
            absoluteMeanMs = state.geomMeanAbsoluteOffsetMs,
            accuracy = state.accuracy,
            twinGroupHeight = twinChildren,
            neighborGroupHeight = neighborChildren
        )
    }
}

private fun updateNewestRowBounds(
    newestRowBoundsState: MutableState<Rect?>,
    coords: LayoutCoordinates
) {
    newestRowBoundsState.value = coords.boundsInRoot()
}

private fun updateChartBounds(
    chartBoundsState: MutableState<Rect?>,
    coords: LayoutCoordinates
) {
    chartBoundsState.value = coords.boundsInRoot()
}

/**
 * Draws the drop in overlay-canvas coordinates. Root bounds are shifted by the overlay's top-left
 * corner, and the bucket centre is mapped to x the same way the chart lays out its plot. It relies
 * on the caller having checked the overlay and chart bounds, and a start point, for null.
 */
private fun DrawScope.drawDropAnimation(
    tgt: DropTarget,
    e: Double,
    dropProgress: Animatable<Float, AnimationVector1D>,
    overlayBoundsState: MutableState<Rect?>,
    chartBoundsState: MutableState<Rect?>,
    dynamicScaleMaxMsProvider: () -> Double,
    activeDropIsWinState: MutableState<Boolean>,
    activeDropStartState: MutableState<Offset?>,
    newestRowBoundsState: MutableState<Rect?>,
    activeDropSegStartState: MutableState<Float?>
) {
    val overlay = readOverlayBounds(overlayBoundsState)!!
    val overlayOffset = overlay.topLeft
    val cb = readChartBounds(chartBoundsState)!!

    // Переводим centerMs цели в X на canvas по той же разметке, что и у графика.
    val labelW = CHART_LABEL_WIDTH.toPx()
    val scPadPx = CHART_SC_PAD.toPx()
    val leftPad = 12.dp.toPx()
    val rightPad = 12.dp.toPx()
    // plotLeft..plotRight: cb.left + 12.dp + labelW .. cb.right - 12.dp - SC_PAD
    val canvasCbLeft = cb.left - overlayOffset.x
    val plotLeft = canvasCbLeft + leftPad + labelW
    val plotRight = cb.right - overlayOffset.x - rightPad - scPadPx
    val plotWidth = (plotRight - plotLeft).coerceAtLeast(1f)
    // The scale floor of 1 ms avoids dividing by zero.
    val currentScaleMax = dynamicScaleMaxMsProvider().coerceAtLeast(1.0)
    // This maps -scale..+scale onto 0..1, with values outside clamped to the edges. For example, a
    // 40 ms scale and a -10 ms centre give (-0.25 + 1) / 2 = 0.375 of the plot width.
    val linearT = ((tgt.centerMs / currentScaleMax + 1.0) / 2.0).toFloat().coerceIn(0f, 1f)
    val tickCanvasX = plotLeft + plotWidth * linearT
    // Ось — на 48.dp - 2.dp от верха графика, высота области баров 48.dp - 2.dp - 6.dp.
    val canvasCbTop = cb.top - overlayOffset.y
    // The axis sits 46 dp below the chart top, and bars can rise 40 dp above it. For example, a
    // height fraction of 0.6 ends the drop 24 dp above the axis.
    val axisY = canvasCbTop + 48.dp.toPx() - 2.dp.toPx()
    val barMaxH = (48.dp.toPx() - 2.dp.toPx() - 6.dp.toPx())
    val endY = axisY - (tgt.heightFrac * barMaxH)

    // A win is green whatever its sign. Otherwise the sign of the millisecond error picks red
    // (early) or blue.
    val color = when {
        readActiveDropIsWin(activeDropIsWinState) -> resultGreenColor
        e < 0.0 -> resultRedColor
        else -> resultBlueColor
    }

    val prog = dropProgress.value
    // Старт падения: от точки бара, если она задана, иначе от центра свежей строки над целью.
    val startFromBarStart = readActiveDropStart(activeDropStartState) != null
    // Without a bar start point, the drop begins at the target's x and at the vertical centre of
    // the newest log row. The caller draws only when one of the two exists.
    val barCenterX = readActiveDropStart(activeDropStartState)?.x?.minus(overlayOffset.x) ?: tickCanvasX
    val startY = readActiveDropStart(activeDropStartState)?.y?.minus(overlayOffset.y)
        ?: (readNewestRowBounds(newestRowBoundsState)!!.center.y - overlayOffset.y)

    val travelEndX = barCenterX
    val growDur = 0.3f
    // Отрезок растёт от activeDropSegStart к точке старта падения
    if (startFromBarStart && readActiveDropSegStart(activeDropSegStartState) != null) {
        val segT = (prog / growDur).coerceIn(0f, 1f)
        val segFrom = readActiveDropSegStart(activeDropSegStartState)!! - overlayOffset.x
        val segTo = segFrom + (travelEndX - segFrom) * segT
        drawLine(
            color = color,
            start = Offset(segFrom, startY),
            end = Offset(segTo, startY),
            strokeWidth = 5.dp.toPx(),
            cap = StrokeCap.Round
        )
    }
    val fallDur = 0.7f
    val t = ((prog - growDur) / fallDur).coerceIn(0f, 1f)
    // Nothing is drawn before the fall phase, or when the target is not below the start point.
    if (prog > growDur && endY > startY) {
        // Квадратичное падение (ускорение вниз), без bounce
        val easeIn = t * t
        val arcX = barCenterX + (tickCanvasX - barCenterX) * t
        val arcY = startY + (endY - startY) * easeIn

        // 2 шлейфа: поменьше — дальше и бледнее
        val trailOffsets = listOf(Triple(9f, 0.2f, 1.8f), Triple(4.5f, 0.45f, 2.4f))
        for ((dpOffset, alphaMult, radiusDp) in trailOffsets) {
            val tOff = dpOffset.dp.toPx() * t
            drawCircle(
                color = color.copy(alpha = alphaMult),
                radius = radiusDp.dp.toPx(),
                center = Offset(arcX, arcY - tOff)
            )
        }

        // Капля — вытягивается при ускорении (squash-and-stretch).
        val stretch = 1f + t * 0.50f
        withTransform({
            scale(1f, stretch, Offset(arcX, arcY))
        }) {
            drawCircle(
                color = color,
                radius = 3.dp.toPx(),
                center = Offset(arcX, arcY)
            )
        }
    }
}

/**
 * Shows the attempt count on the left and the summed scm under a coin icon on the right.
 */
@Composable
private fun DiagramTotalsRow(
    totalCount: Int,
    totalScm: Double,
    modifier: Modifier = Modifier,
) {
    val textColor = getBaseTextColor(MaterialTheme.colorScheme)
    val seriesLabelColor = textColor.copy(alpha = 0.63f)
    val seriesValueColor = textColor.copy(alpha = 0.90f)
    val seriesLabelStyle = TextStyle(
        color = seriesLabelColor,
        fontSize = 11.sp,
        textAlign = TextAlign.Center
    )
    val seriesValueStyle = TextStyle(
        color = seriesValueColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    val cnt = totalCount.toString()
    // Values of 100 or more drop their decimals, and smaller ones keep two. For example, 123.456
    // shows "123" and 12.345 shows "12.35". String.format uses the default locale, so the decimal
    // separator can vary.
    val scm = if (totalScm >= 100.0) {
        String.format("%.0f", totalScm)
    } else {
        String.format("%.2f", totalScm)
    }
    Row(
        modifier = modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            BasicText("Total tries", style = seriesLabelStyle)
            BasicText(cnt, style = seriesValueStyle)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CoinIcon(modifier = Modifier.size(9.dp))
            BasicText(scm, style = seriesValueStyle)
        }
    }
}

@Composable
private fun CoinIcon(
    modifier: Modifier = Modifier,
) {
    val gold = Color(0xFFE0B341)
    val goldEdge = Color(0xFFB8901F)
    Canvas(modifier = modifier) {
        drawCoinIcon(gold, goldEdge)
    }
}

/**
 * Sets the help topic, leaving help mode as it is.
 */
private fun mainScreenHelpTopicSet(helpTopic: MutableState<HelpTopic?>, topic: HelpTopic) {
    writeHelpTopic(helpTopic, topic)
}

/**
 * Turns help off and clears the topic together, so the overlay never keeps a topic while hidden.
 */
private fun mainScreenHelpOff(
    helpMode: MutableState<Boolean>,
    helpTopic: MutableState<HelpTopic?>,
) {
    writeHelpMode(helpMode, false)
    writeHelpTopic(helpTopic, null)
}

private fun mainScreenGreetingClose(onEvent: (MainContract.Event) -> Unit) {
    onEvent(MainContract.Event.GreetingView.Close)
}

/** Золотистая монета с ободком и бликом — как иконка валюты. */
private fun DrawScope.drawCoinIcon(gold: Color, goldEdge: Color) {
    // The radius is half the smaller side, so the coin fits non-square bounds while staying
    // centred.
    val r = size.minDimension / 2f
    val c = Offset(size.width / 2f, size.height / 2f)
    drawCircle(color = gold, radius = r, center = c)
    drawCircle(
        color = goldEdge,
        radius = r,
        center = c,
        style = Stroke(width = 0.8.dp.toPx()),
    )
    // Блик
    drawCircle(
        color = Color.White.copy(alpha = 0.35f),
        radius = r * 0.35f,
        center = Offset(c.x - r * 0.28f, c.y - r * 0.28f),
    )
}

/**
 * Тонкий индикатор прокрутки: появляется при скролле, через ~0.6с автоматом исчезает.
 * Рисуется Canvas-ом.
 */
@Composable
private fun AttemptLogScrollbar(
    listState: androidx.compose.foundation.lazy.LazyListState,
    modifier: Modifier = Modifier,
) {
    val scrolling = listState.isScrollInProgress
    var visible by remember { mutableStateOf(false) }
    // A new scroll cancels the pending hide. Only 600 ms without scrolling hides the bar again.
    LaunchedEffect(scrolling) {
        if (scrolling) visible = true
        else {
            delay(600)
            visible = false
        }
    }
    // The bar fades in over 80 ms to 0.55 opacity and fades out over 400 ms.
    val alpha by animateFloatAsState(
        targetValue = if (visible) 0.55f else 0f,
        animationSpec = tween(durationMillis = if (visible) 80 else 400),
        label = "attemptLogScrollbarAlpha",
    )
    // Once the bar is fully faded, no canvas is composed.
    if (alpha <= 0f) return
    val thumbColor = MaterialTheme.colorScheme.accentColor
    Canvas(modifier = modifier.width(4.dp)) {
        val info = listState.layoutInfo
        val visibleItems = info.visibleItemsInfo
        val totalItems = info.totalItemsCount
        if (visibleItems.isEmpty() || totalItems == 0) return@Canvas

        val firstVisible = visibleItems.first()
        // This is the item index plus the part of the first item scrolled out of view. For
        // example, index 10 with offset -30 on a 60 px item gives 10.5, and with 50 items the
        // offset fraction is 0.21.
        val scrolledItemsFraction = firstVisible.index.toFloat() +
            (if (firstVisible.size > 0) (-firstVisible.offset).toFloat() / firstVisible.size else 0f)
        val offsetFraction = (scrolledItemsFraction / totalItems).coerceIn(0f, 1f)

        // Размер ползунка — пропорционально доле видимых строк от всех (клэмп, чтобы
        // ползунок не вырождался в точку на сильно длинных списках).
        val sizeFraction = (visibleItems.size.toFloat() / totalItems).coerceIn(0.08f, 1f)
        // The thumb height is the visible share of items, clamped to 0.08..1 of the track and
        // never less than 24 dp. thumbTop moves it through the space left over.
        val thumbHeight = (size.height * sizeFraction).coerceAtLeast(24.dp.toPx())
        val trackHeight = size.height
        val thumbTop = (trackHeight - thumbHeight).coerceAtLeast(0f) * offsetFraction

        // Тонкий трек
        drawRoundRect(
            color = thumbColor.copy(alpha = alpha * 0.18f),
            topLeft = Offset(0f, 0f),
            size = Size(size.width, trackHeight),
            cornerRadius = CornerRadius(size.width / 2f),
        )
        // Сам ползунок
        drawRoundRect(
            color = thumbColor.copy(alpha = alpha),
            topLeft = Offset(0f, thumbTop),
            size = Size(size.width, thumbHeight),
            cornerRadius = CornerRadius(size.width / 2f),
        )
    }
}


@Preview(showSystemUi = true)
@Composable
fun MainScreenPreview() {
    val ctx = LocalContext.current
    // The preview starts Koin with the app module and the preview context, so koinViewModel and
    // koinInject inside MainScreen can resolve.
    KoinApplication(application = { androidContext(ctx); modules(appModule) }) {
        MainScreen(currentPage = 0, onSelectPage = {})
    }
}
