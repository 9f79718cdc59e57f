package ru.velterel.timemvp.features.main.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject
import ru.velterel.timemvp.core.data.LocalStorageService
import ru.velterel.timemvp.core.utils.CheerUpTrigger
import ru.velterel.timemvp.core.utils.ErrorPattern
import ru.velterel.timemvp.core.utils.StopWatchCycle
import ru.velterel.timemvp.core.utils.VictoryCondition
import ru.velterel.timemvp.ui_lib.FailCard
import ru.velterel.timemvp.ui_lib.GreetingView
import ru.velterel.timemvp.ui_lib.SessionSummaryOverlay
import ru.velterel.timemvp.ui_lib.WelcomeOverlay
import ru.velterel.timemvp.ui_lib.stop_watch.StopWatchButton
import ru.velterel.timemvp.ui_theme.Dimens
import ru.velterel.timemvp.ui_theme.ResultBlueColor
import ru.velterel.timemvp.ui_theme.ResultGreenColor
import ru.velterel.timemvp.ui_theme.ResultRedColor
import ru.velterel.timemvp.ui_theme.ResultYellowColor
import ru.velterel.timemvp.ui_theme.baseBackgroundColor
import ru.velterel.timemvp.ui_theme.baseTextColor
import ru.velterel.timemvp.ui_theme.baseTextStyle
import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
fun MainScreen(
    currentPage: Int,
    onSelectPage: (Int) -> Unit
) {
    val viewModel = koinViewModel<MainViewModel>()
    val state = viewModel.viewState.value
    val setEvent: (MainContract.Event) -> Unit = { event -> viewModel.setEvent(event) }

    var helpMode by remember { mutableStateOf(false) }
    var helpTopic by remember { mutableStateOf<HelpTopic?>(null) }
    val helpZones = remember { mutableStateMapOf<HelpTopic, Rect>() }
    var helpQuestionRect by remember { mutableStateOf<Rect?>(null) }

    val lifecycleOwner = LocalLifecycleOwner.current

    // Removing the observer on dispose or owner change keeps a stale lifecycle from sending
    // AppStopped.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                setEvent(MainContract.Event.AppStopped)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Each full-screen overlay returns early, so nothing below (effects included) runs while it is
    // up.
    if (state.showWelcome) {
        WelcomeOverlay({ setEvent(MainContract.Event.DismissWelcome) })
        return
    }

    if (state.displayGreetingView) {
        GreetingView(
            state.greetingViewText,
            state.questCompletionStats,
            { setEvent(MainContract.Event.DismissGreeting) }
        )
        return
    }

    if (state.displayFailCard && state.failCardData != null) {
        FailCard(
            state.failCardData,
            { setEvent(MainContract.Event.DismissFailCard) }
        )
        return
    }

    val sessionStats = state.sessionComparisonStats

    val listState = rememberLazyListState()
    // Scale of the charts follows the largest error among the visible log rows
    val dynamicScaleMaxMs by remember(state.displayedAttempts) {
        derivedStateOf {
            val visible = listState.layoutInfo.visibleItemsInfo
                .mapNotNull { state.displayedAttempts.getOrNull(it.index) }
                .filter { !it.isSessionHeader }
            // Errors are in seconds; multiplying by 1000 gives ms, e.g. -0.042 s counts as 42 ms.
            visible.maxOfOrNull { abs(it.error) * 1000.0 } ?: 0.0
        }
    }

    var activeDropErrorMs by remember { mutableStateOf<Double?>(null) }
    var activeDropIsWin by remember { mutableStateOf(false) }
    // Animation progress for the active drop
    val dropProgress = remember { Animatable(0f) }
    var newestRowBounds by remember { mutableStateOf<Rect?>(null) }
    var chartBounds by remember { mutableStateOf<Rect?>(null) }
    var overlayBounds by remember { mutableStateOf<Rect?>(null) }

    var prevAttemptCount by remember { mutableStateOf(-1) }

    val displayPrefs = koinInject<LocalStorageService>()
    // Re-read only when the page changes, so toggling these preferences on another page takes
    // effect on returning here.
    val showProgressBar = remember(currentPage) { displayPrefs.showProgressBar }
    val showNumericRun = remember(currentPage) { displayPrefs.showNumericRun }
    val targetBarHalfMs = if (displayPrefs.barScaleAuto) {
        state.autoBarHalfMs
    } else {
        displayPrefs.barHalfWindowMs
    }
    // The start value is captured only once; later target changes animate over one second instead
    // of jumping.
    val animBarHalf = remember { Animatable(targetBarHalfMs.toFloat()) }
    LaunchedEffect(targetBarHalfMs) {
        animBarHalf.animateTo(
            targetBarHalfMs.toFloat(),
            tween(durationMillis = 1000, easing = FastOutSlowInEasing)
        )
    }
    // Floored at 5 ms so the bar's half window never collapses to zero while the animation passes
    // through small values.
    val barHalfWindowMs = animBarHalf.value.roundToInt().coerceAtLeast(5)

    // Geometry of the stopwatch progress bar, reported by the button: [0] width, [1] x, [2] y
    val barGeom = remember { FloatArray(3) }
    val barGeomValid = remember { booleanArrayOf(false) }

    var activeDropStart by remember { mutableStateOf<Offset?>(null) }
    var activeDropSegStart by remember { mutableStateOf<Float?>(null) }

    // Detect a newly added attempt and start the drop animation for it
    LaunchedEffect(state.attempts.size) {
        val size = state.attempts.size
        // Starting at -1 keeps the first run (e.g. restoring a list of 12 attempts) from
        // animating; only a later growth such as 12 -> 13 counts as a new attempt. A shrinking
        // list never animates.
        val appeared = prevAttemptCount in 0..<size
        prevAttemptCount = state.attempts.size
        val newest = state.attempts.firstOrNull { !it.isSessionHeader }
        if (appeared && newest != null) {
            activeDropErrorMs = newest.error * 1000.0
            activeDropIsWin = newest.isWin
            activeDropStart = if (showProgressBar && barGeomValid[0]) {
                // The drop starts at the bar's x/y only when the progress bar is shown and the
                // button has reported geometry at least once; otherwise it falls back to the
                // newest log row's centre.
                Offset(barGeom[1], barGeom[2])
            } else {
                null
            }
            activeDropSegStart = null
            // Progress starts at 0.3 rather than 0, so the flight segment maps 0.3..1 onto 0..1;
            // the chart and the overlay both subtract 0.3 and divide by 0.7 to get their own 0..1
            // phase.
            dropProgress.snapTo(0.3f)
            dropProgress.animateTo(1f, tween(600, easing = LinearEasing))
            // Clearing these after the animation removes the overlay circle and the chart
            // highlight; if the effect is cancelled by another new attempt, the restarted effect
            // overwrites them instead.
            activeDropErrorMs = null
            activeDropStart = null
            activeDropSegStart = null
        }
    }

    data class DropTarget(val heightFrac: Float, val centerMs: Double)

    // Bucket of the distribution chart the drop lands in
    val dropTarget = activeDropErrorMs?.let { errorMs ->
        val buckets = state.distribBuckets
        if (buckets.isEmpty()) {
            DropTarget(0f, errorMs)
        } else {
            // An error outside every [startMs, endMs) bucket snaps to the bucket with the nearest
            // centre, so a drop always lands on some bar while buckets exist.
            val bucket = buckets.firstOrNull { errorMs >= it.startMs && errorMs < it.endMs }
                ?: buckets.minByOrNull { abs(it.centerMs - errorMs) }
            if (bucket == null) {
                DropTarget(0f, errorMs)
            } else {
                // The count is floored at 5 so a sparse chart does not send a single attempt to
                // full height: 1 attempt in the tallest bucket gives heightFrac 1/5 = 0.2.
                val maxCount = maxOf(buckets.maxOf { it.count }, 5)
                DropTarget(bucket.count.toFloat() / maxCount, bucket.centerMs)
            }
        }
    }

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

                val highlightActive = state.cheerUpTrigger != CheerUpTrigger.NONE
                // Makes the cheer-up highlight fade out slowly once the user starts
                var highlightDeflate by remember { mutableStateOf(false) }
                LaunchedEffect(highlightActive) {
                    if (highlightActive) {
                        // A fresh cheer-up resets the flag so a later quick dismissal uses the
                        // short 160 ms fade.
                        highlightDeflate = false
                    }
                }
                // Starting the stopwatch with no attempts yet while a cheer-up is showing switches
                // the highlight to the slow 1.5 s fade before dismissing it.
                LaunchedEffect(state.stopWatchState) {
                    if (state.stopWatchState == StopWatchCycle.IS_RUNNING && highlightActive &&
                        state.attempts.isEmpty()
                    ) {
                        highlightDeflate = true
                        setEvent(MainContract.Event.DismissCheerUp)
                    }
                }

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
                        AnimatedVisibility(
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
                                    .background(ResultGreenColor.copy(alpha = 0.15f), RoundedCornerShape(12.dp))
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
                        // Reversed so colours run oldest to newest; wins are green, early
                        // (negative) misses red, late ones blue.
                        val resultColors = state.attempts.asReversed()
                            .filter { !it.isSessionHeader }
                            .map {
                                if (it.isWin) {
                                    ResultGreenColor
                                } else if (it.error < 0.0) {
                                    ResultRedColor
                                } else {
                                    ResultBlueColor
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
                            BasicText(
                                "?",
                                modifier = Modifier
                                    .onGloballyPositioned { coords ->
                                        helpQuestionRect = coords.boundsInRoot()
                                    }
                                    .clickable {
                                        helpTopic = null
                                        helpMode = true
                                    }
                            )
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))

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
                val progressBarWidth = chartBounds?.let { rect ->
                    (with(density) { rect.width.toDp() } - 24.dp - CHART_LABEL_WIDTH - CHART_SC_PAD)
                        .coerceAtLeast(0.dp)
                }

                Box(modifier = Modifier.helpZone(helpZones, HelpTopic.STOPWATCH)) {
                    StopWatchButton(
                        Modifier
                            .align(Alignment.Center)
                            .padding(horizontal = Dimens.horizontalPadding),
                        state.stopWatchState,
                        viewModel.stopwatchTime,
                        { startMs, stopMs -> viewModel.onStopWatchClick(startMs, stopMs) },
                        true,
                        buttonResultType = state.buttonResultType,
                        awaitingHurray = state.awaitingHurray,
                        showProgressBar = showProgressBar,
                        showNumericRun = showNumericRun,
                        barHalfWindowMs = barHalfWindowMs,
                        accuracyLevel = state.accuracy.ordinal,
                        toleranceMs = state.questToleranceMs,
                        onBarGeometry = { width, x, y ->
                            barGeom[0] = width
                            barGeom[1] = x
                            barGeom[2] = y
                            barGeomValid[0] = true
                        },
                        progressBarMaxWidth = progressBarWidth,
                    )

                    val attemptsCount = state.attempts.size
                    if (attemptsCount >= 1 && !state.awaitingHurray) {
                        val targetY = if (faceKind == FaceKind.NICE) {
                            10f
                        } else {
                            // Sad face sits at the bottom of the button: button height minus the
                            // 28 dp icon minus a 10 dp margin, matching the 10 dp top margin used
                            // for the nice face.
                            Dimens.mainButtonHeight.value - 28f - 10f
                        }
                        val posY = remember { Animatable(targetY) }
                        val winkAnim = remember { Animatable(0f) }
                        val stretchAnim = remember { Animatable(0f) }
                        val prevKind = remember { mutableStateOf(faceKind) }
                        val prevCount = remember { mutableStateOf(attemptsCount) }
                        val shownKind = remember { mutableStateOf(faceKind) }
                        val faceAppeared = remember { mutableStateOf(false) }
                        // The face first appears half a second after it enters composition.
                        LaunchedEffect(Unit) {
                            delay(500L)
                            faceAppeared.value = true
                        }
                        LaunchedEffect(attemptsCount, faceKind) {
                            // Only growth animates; the 500 ms delay lets the new result settle
                            // before the face reacts.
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
                                winkProgress = winkAnim.value,
                                stretchProgress = stretchAnim.value,
                            )
                        }
                    }
                }

                // Order sets priority: shot-specific hints win over error patterns, and only one
                // hint shows at a time.
                val hint = if (state.twinShotVisible) {
                    "\u2726 wow, twins!" to ResultGreenColor
                } else if (state.neighborShotVisible) {
                    "\u2726 wow, neighbors!" to ResultYellowColor
                } else if (state.itWasCloseVisible) {
                    "\u2726 it was close!" to ResultYellowColor
                } else if (state.errorPattern == ErrorPattern.SYSTEMATIC_EARLY) {
                    "\u2190 too tense \u2014 try to relax" to ResultRedColor
                } else if (state.errorPattern == ErrorPattern.SYSTEMATIC_LATE) {
                    "\u2192 too relaxed \u2014 try to focus" to ResultBlueColor
                } else if (state.errorPattern == ErrorPattern.INCREASING_DRIFT) {
                    "\u2197 errors growing \u2014 breathe and refocus" to ResultYellowColor
                } else if (state.errorPattern == ErrorPattern.TRIPLE_IDENTICAL) {
                    "\u2726 three identical \u2014 now improve accuracy" to ResultGreenColor
                } else if (state.errorPattern == ErrorPattern.PAUSE_SHORT) {
                    "\u2190 too tense \u2014 lengthen the pause" to ResultRedColor
                } else if (state.errorPattern == ErrorPattern.PAUSE_LONG) {
                    "\u2192 too relaxed \u2014 shorten the pause" to ResultBlueColor
                } else if (state.errorPattern == ErrorPattern.JAGGED_RHYTHM) {
                    "\u21af approaching to the balance" to ResultYellowColor
                } else if (state.errorPattern == ErrorPattern.RED_GROWING) {
                    "\u2190 easy, easy\u2026" to ResultRedColor
                } else if (state.errorPattern == ErrorPattern.BLUE_GROWING) {
                    "\u2192 wake up!!!" to ResultBlueColor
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

                if (state.displayedAttempts.isNotEmpty()) {
                    Box(modifier = Modifier.weight(1f)) {
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(vertical = Dimens.smallPadding)
                                .helpZone(helpZones, HelpTopic.LOG),
                            state = listState,
                        ) {
                            // Identity comparison marks only the newest non-header row, whose
                            // bounds serve as the drop's fallback start.
                            val newest = state.displayedAttempts.firstOrNull { !it.isSessionHeader }
                            items(state.displayedAttempts) { item ->
                                AttemptRow(
                                    item,
                                    dynamicScaleMaxMs,
                                    if (item === newest) {
                                        Modifier.onGloballyPositioned { coords ->
                                            newestRowBounds = coords.boundsInRoot()
                                        }
                                    } else {
                                        Modifier
                                    }
                                )
                            }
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

            // Totals exclude session header rows; a missing scm adds 0.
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
                                activeDropErrorMs = activeDropErrorMs,
                                dropProgress = ((dropProgress.value - 0.3f) / 0.7f).coerceIn(0f, 1f),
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

        val dropErrorMs = activeDropErrorMs
        if (dropErrorMs != null && dropTarget != null && chartBounds != null && overlayBounds != null &&
            (activeDropStart != null || newestRowBounds != null)
        ) {
            // The new attempt flies from the stopwatch bar (or the newest log row) into its chart bucket
            Canvas(modifier = Modifier.matchParentSize()) {
                val overlay = overlayBounds ?: return@Canvas
                val chart = chartBounds ?: return@Canvas
                val from = activeDropStart ?: newestRowBounds?.center ?: return@Canvas
                // Floored at 1 ms so an empty or all-zero visible set never divides by zero.
                val scaleMax = dynamicScaleMaxMs.coerceAtLeast(1.0)
                // Maps the error onto a symmetric scale of ±scaleMax: with scaleMax 200 ms a +100
                // ms centre gives (0.5 + 1) / 2 = 0.75 of the chart width; 0 ms lands in the
                // middle.
                val xFrac = ((dropTarget.centerMs / scaleMax + 1.0) / 2.0).toFloat().coerceIn(0f, 1f)
                val to = Offset(
                    chart.left + chart.width * xFrac,
                    chart.bottom - chart.height * dropTarget.heightFrac
                )
                val segStart = activeDropSegStart ?: 0.3f
                // Renormalises the shared progress to 0..1 from segStart; with the default 0.3, a
                // progress of 0.65 gives t = 0.35 / 0.7 = 0.5, halfway between start and bucket.
                val t = ((dropProgress.value - segStart) / (1f - segStart)).coerceIn(0f, 1f)
                drawCircle(
                    color = if (activeDropIsWin) {
                        ResultGreenColor
                    } else if (dropErrorMs < 0.0) {
                        ResultRedColor
                    } else {
                        ResultBlueColor
                    },
                    radius = 5.dp.toPx(),
                    center = lerp(from, to, t) - overlay.topLeft
                )
            }
        }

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

    // Reaching here requires displayGreetingView to be false, since the earlier check returns when
    // it is true.
    if (state.displayGreetingView) {
        GreetingView(state.greetingViewText) { setEvent(MainContract.Event.DismissGreeting) }
    }
}
