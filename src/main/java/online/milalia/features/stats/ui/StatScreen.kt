/*
 * Builds the small visual pieces of a dark stats screen. Text styles come from two helpers, and
 * both use an Inter family that is fetched at runtime through the Google Play services
 * downloadable-font provider. Metric text uses slightly tightened tracking and label text uses
 * widened tracking. SlashCell lines up "left / right" pairs into fixed-width lanes. The two Canvas
 * icons are drawn only from the canvas size they are given. The tab and bottom-nav models are
 * plain data holders. The preview renders only placeholder text inside a dark theme.
 */
package online.milalia.features.stats.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.googlefonts.Font
import androidx.compose.ui.text.googlefonts.GoogleFont
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.roundToInt
import online.milalia.R
import online.milalia.core.data.LocalStorageService
import online.milalia.core.data.balanceBlue
import online.milalia.core.data.balanceRed
import online.milalia.core.utils.PeriodFilter
import online.milalia.features.main.ui.HelpTapOverlayVisual
import online.milalia.features.main.ui.HelpTopic
import online.milalia.features.main.ui.helpTapGestures
import online.milalia.features.main.ui.helpZoneDisposable
import online.milalia.features.main.ui.helpZonePartDisposable
import online.milalia.features.stats.domain.entity.AnalyticsData
import online.milalia.features.stats.domain.entity.AttemptBarData
import online.milalia.features.stats.domain.entity.DeviationProfile
import online.milalia.features.stats.domain.entity.SessionTreeData
import online.milalia.features.stats.domain.entity.TopDeviation
import online.milalia.ui_lib.AppSpinner
import online.milalia.ui_lib.BalanceGauge
import online.milalia.ui_lib.CoinIcon
import online.milalia.ui_lib.Icon
import online.milalia.ui_lib.InfoDialog
import online.milalia.ui_theme.accentColor
import online.milalia.ui_theme.baseBackgroundColor
import online.milalia.ui_theme.baseTextColor
import online.milalia.ui_theme.getAccentColor
import online.milalia.ui_theme.getBaseBackgroundColor
import online.milalia.ui_theme.getBaseTextColor
import online.milalia.ui_theme.resultBlueColor
import online.milalia.ui_theme.resultGreenColor
import online.milalia.ui_theme.resultRedColor
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.currentKoinScope

// Вспомогательный стиль для метрик: Inter + tracking
private fun metricStyle(
    size: TextUnit,
    weight: FontWeight = FontWeight.Bold,
    color: Color = Color.Unspecified,
) = TextStyle(
    fontSize = size,
    fontWeight = weight,
    fontFamily = InterFamily,
    letterSpacing = (-0.02).em,
    color = color,
)

// Вспомогательный стиль для подписей: Inter + tracking
private fun labelStyle(
    size: TextUnit = 11.sp,
    weight: FontWeight = FontWeight.Normal,
    color: Color = Color.Unspecified,
) = TextStyle(
    fontSize = size,
    fontWeight = weight,
    fontFamily = InterFamily,
    letterSpacing = 0.08.em,
    color = color,
)

/** Дуэльная ячейка «лев/прав»: два BasicText + статичный "/" строго по центру ячейки.
 *  Лейн "/" рисуется отдельным BasicText на фиксированной ширине — вся колонка дерева с
 *  чётким "/" по центру строк равна. */
@Composable
private fun SlashCell(
    leftText: String,
    rightText: String,
    leftStyle: TextStyle,
    slashStyle: TextStyle,
    rightStyle: TextStyle,
    leftW: Dp,
    slashW: Dp,
    rightW: Dp,
) {
    // Each of the three texts gets a fixed width, so the slash sits at the same horizontal offset
    // in every row that passes the same widths. With 28, 10 and 28 dp, the slash centre always
    // falls 33 dp from the row start, whatever the values are.
    androidx.compose.foundation.layout.Row(
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
    ) {
        // End alignment pushes the left value against the slash lane, so short and long numbers
        // both finish at the same edge.
        BasicText(
            text = leftText,
            modifier = Modifier.width(leftW),
            style = leftStyle.copy(textAlign = TextAlign.End),
        )
        // The slash has its own centred lane rather than being part of either value, so a change
        // in value length never shifts it.
        BasicText(
            text = "/",
            modifier = Modifier.width(slashW),
            style = slashStyle.copy(textAlign = TextAlign.Center),
        )
        // Start alignment makes the right value begin immediately after the slash lane, mirroring
        // the left side.
        BasicText(
            text = rightText,
            modifier = Modifier.width(rightW),
            style = rightStyle.copy(textAlign = TextAlign.Start),
        )
    }
}

// ─── Константы ──────────────────────────────────────────────────────────────

private val interProvider = GoogleFont.Provider(
    providerAuthority = "com.google.android.gms.fonts",
    providerPackage = "com.google.android.gms",
    certificates = R.array.com_google_android_gms_fonts_certs,
)

/**
 * Each weight the style helpers may request is registered as its own face: Normal for labels, Bold
 * by default for metrics, and Medium or SemiBold when passed. This lets each weight resolve to a
 * downloaded face of that weight.
 */
private val InterFamily = FontFamily(
    Font(googleFont = GoogleFont("Inter"), fontProvider = interProvider, weight = FontWeight.Normal),
    Font(googleFont = GoogleFont("Inter"), fontProvider = interProvider, weight = FontWeight.Medium),
    Font(googleFont = GoogleFont("Inter"), fontProvider = interProvider, weight = FontWeight.SemiBold),
    Font(googleFont = GoogleFont("Inter"), fontProvider = interProvider, weight = FontWeight.Bold),
)

/**
 * This value is not private, unlike the other colours here, so code outside this file can
 * reference it.
 */
val cardBg = Color(0xFF1A1A1A)
private val dividerClr = Color(0xFF2A2A2A)
/**
 * This is a plain Float factor rather than a Color, so it has to be applied as an alpha or
 * multiplier on some base colour.
 */
private val subtleText = 0.53f

// Ширины колонок дерева
private val TREE_COL_LUCKY = 40.dp
/**
 * Together these three widths make a 66 dp cell when all are passed to SlashCell.
 */
private val TREE_EL_LEFT_W = 28.dp
private val TREE_EL_SLASH_W = 10.dp
private val TREE_EL_RIGHT_W = 28.dp
private val TREE_COL_ATT4WIN = 44.dp

// Иконка "самонаведение" — круг-радар + перекрестие.
@Composable
private fun HouseIcon(tint: Color, modifier: Modifier = Modifier) {
    // All radii and strokes scale with the canvas width, while the height only sets the vertical
    // centre. On a canvas shorter than it is wide, the rings can therefore extend past the top and
    // bottom.
    androidx.compose.foundation.Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Перекрестие самонаведения: круг-радар + прицел, plus прицела по краям
        val cx = w * 0.5f
        val cy = h * 0.5f
        // On a 24 dp wide canvas the outer radius is 10.56, the inner radius 4.32 and the base
        // stroke 1.92. That gives ring strokes of about 1.15 and 1.73 and line strokes of about
        // 1.34.
        val rOuter = w * 0.44f
        val rInner = w * 0.18f
        val strokeW = w * 0.08f

        // Внешний круг радара
        drawCircle(tint, rOuter, androidx.compose.ui.geometry.Offset(cx, cy),
            style = Stroke(width = strokeW * 0.6f))
        // Внутренний круг — центр захвата
        drawCircle(tint, rInner, androidx.compose.ui.geometry.Offset(cx, cy),
            style = Stroke(width = strokeW * 0.9f))
        // Перекрестие линии
        drawLine(tint,
            androidx.compose.ui.geometry.Offset(cx - rOuter * 0.85f, cy),
            androidx.compose.ui.geometry.Offset(cx + rOuter * 0.85f, cy),
            strokeWidth = strokeW * 0.7f,
            cap = androidx.compose.ui.graphics.StrokeCap.Round)
        // Lines reach 0.374w from the centre, and their round caps add 0.035w to reach 0.409w.
        // That stops just inside the outer ring's inner edge at 0.416w, so the crosshair never
        // touches the ring.
        drawLine(tint,
            androidx.compose.ui.geometry.Offset(cx, cy - rOuter * 0.85f),
            androidx.compose.ui.geometry.Offset(cx, cy + rOuter * 0.85f),
            strokeWidth = strokeW * 0.7f,
            cap = androidx.compose.ui.graphics.StrokeCap.Round)
    }
}

// Полый ring + контрастная точка в центре — мишень.
@Composable
private fun TargetIcon(tint: Color, modifier: Modifier = Modifier) {
    androidx.compose.foundation.Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val cx = w * 0.5f
        val cy = h * 0.5f
        // The ring's outer edge lies at 0.42w + 0.055w = 0.475w, which keeps it inside the width.
        // Its inner edge at 0.365w leaves a 0.225w gap around the 0.14w centre dot.
        val rOuter = w * 0.42f
        val strokeW = w * 0.11f
        // Внешний ring (мишень)
        drawCircle(tint, rOuter, androidx.compose.ui.geometry.Offset(cx, cy),
            style = Stroke(width = strokeW))
        // Центральная точка (попадание)
        drawCircle(tint, w * 0.14f, androidx.compose.ui.geometry.Offset(cx, cy))
    }
}

// ─── Модели табов ────────────────────────────────────────────────────────────

data class EventTab(val id: String, val eventName: String, val subtitle: String? = null)

// ─── Главный экран ───────────────────────────────────────────────────────────

@Composable
private fun SectionCaps(text: String, color: Color) {
    /**
     * A middle-dot prefix is added, and at 10 sp with 0.08 em tracking the letters are spaced 0.8
     * sp apart.
     */
    Text("· $text", style = labelStyle(size = 10.sp, color = color))
}

// ─── BOTTOM NAV ─────────────────────────────────────────────────────────────

data class BottomNavItem3(val label: String, val icon: ImageVector)

// ─── ПРЕВЬЮ ──────────────────────────────────────────────────────────────────

@Preview(showBackground = true, backgroundColor = 0xFF0F100F)
@Composable
private fun StatScreenPreview() {
    /**
     * The theme surface colour matches the preview background, so the placeholder renders on the
     * same dark tone.
     */
    MaterialTheme(colorScheme = darkColorScheme(surface = Color(0xFF0F100F))) {
        BasicText("Preview", style = TextStyle(color = Color.White, fontSize = 16.sp))
    }
}

/*
 * Renders the statistics page as a full-height box that shows a progress indicator while analytics
 * load, the analytics tree once they exist, or a placeholder otherwise. Every branch is driven by
 * the StatsViewModel's view state, and user actions in the content go back to it as StatsContract
 * events. A local help mode sits on top of this. The content reports its help-button rect and
 * shares a zone map with the tap gestures and the overlay. The box records its own root position
 * and size so that taps and overlay drawing line up with those root-space rects. Result dialogs
 * and the app spinner are declared last, so they come after the content and overlay.
 */

/**
 * currentPage matters here only through the refresh effect, which fires when it equals 2.
 */
@Composable
fun StatScreen(
    currentPage: Int,
    onSelectPage: (Int) -> Unit,
    onEarnMore: () -> Unit = {},
) {
    val viewModel: StatsViewModel = koinViewModel()
    // Reading .value during composition ties this screen to the view state, so each new state from
    // the view model re-runs the body.
    val state = viewModel.viewState.value
    val setEvent: (StatsContract.Event) -> Unit = { viewModel.setEvent(it) }

    // Help mode state
    var helpMode by remember { mutableStateOf(false) }
    // A null topic means no explanation is shown. A zone tap sets it, and toggling help or
    // dismissing the overlay clears it again.
    var helpTopic by remember { mutableStateOf<HelpTopic?>(null) }
    // Maps help topics to rects. It is a snapshot state map, so zones added or changed by the
    // content redraw the overlay. It is remembered, so the entries survive recomposition.
    val helpZones = remember { mutableStateMapOf<HelpTopic, Rect>() }
    val helpQuestionRect = remember { mutableStateOf<Rect?>(null) }

    // Reload the analytics whenever the stats page becomes the current one
    LaunchedEffect(currentPage) {
        // The effect restarts only when currentPage changes, not on every recomposition. Leaving
        // page 2 and coming back therefore sends a fresh Refresh each time.
        if (currentPage == 2) setEvent(StatsContract.Event.Refresh)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.baseBackgroundColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Root-relative touch position tracking for tap coordinate mapping
        val touchRootOffset = remember { mutableStateOf(Offset.Zero) }
        // Offset and size are held in remembered state, so the gesture handler and overlay can
        // convert root-space rects into this box's own coordinates.
        val touchRootSize = remember { mutableStateOf(Size.Zero) }
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .onGloballyPositioned { coords ->
                    touchRootOffset.value = coords.positionInRoot()
                    // Runs after each layout pass, which keeps the stored offset current if the
                    // box moves, for example when the page scrolls.
                    touchRootSize.value = coords.size.toSize()
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Order matters: loading is checked first, so the indicator replaces any analytics
            // still held in state.
            when {
                state.analyticsLoading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = MaterialTheme.colorScheme.accentColor,
                    )
                }
                state.analytics != null -> {
                    AnalyticsContent(
                        analytics = state.analytics,
                        selectedPeriod = state.selectedPeriod,
                        expandedYears = state.expandedYears,
                        expandedMonths = state.expandedMonths,
                        expandedWeeks = state.expandedWeeks,
                        expandedDays = state.expandedDays,
                        expandedSessions = state.expandedSessions,
                        onPeriodChanged = { setEvent(StatsContract.Event.SelectPeriod(it)) },
                        onShiftPeriod = { setEvent(StatsContract.Event.ShiftPeriod(it)) },
                        onYearToggled = { setEvent(StatsContract.Event.ToggleYear(it)) },
                        onExportYear = { setEvent(StatsContract.Event.ExportToExcel) },
                        onMonthToggled = { setEvent(StatsContract.Event.ToggleMonth(it)) },
                        onWeekToggled = { setEvent(StatsContract.Event.ToggleWeek(it)) },
                        onDayToggled = { setEvent(StatsContract.Event.ToggleDay(it)) },
                        onSessionToggled = { setEvent(StatsContract.Event.ToggleSession(it)) },
                        onEarnMore = onEarnMore,
                        // Help mode
                        helpZones = helpZones,
                        helpMode = helpMode,
                        onHelpToggled = { helpMode = !helpMode; helpTopic = null },
                        onHelpRectChanged = { rect -> helpQuestionRect.value = rect },
                        // Help taps are taken on the list, so the tip's bubble drawn above it is
                        // not inside the tap layer and its «×» keeps its own click.
                        modifier = if (helpMode) Modifier.helpTapGestures(
                            zones = helpZones,
                            questionRect = helpQuestionRect.value,
                            origin = { touchRootOffset.value },
                            onSelect = { topic -> helpTopic = topic },
                            onExit = { helpMode = !helpMode; helpTopic = null },
                        ) else Modifier,
                    )
                }
                else -> {
                    // Reached only when loading has finished and analytics are still null.
                    BasicText(
                        text = "No data yet",
                        modifier = Modifier.align(Alignment.Center),
                        style = labelStyle(color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = subtleText)),
                    )
                }
            }

            // Help overlay drawn on top of the content inside the Box
            if (helpMode) {
                // Declared after the content in the same Box, so it draws above it.
                // matchParentSize covers the box without changing how the box is measured.
                HelpTapOverlayVisual(
                    zones = helpZones,
                    questionRect = helpQuestionRect.value,
                    selected = helpTopic,
                    onSelect = { helpTopic = it },
                    origin = touchRootOffset.value,
                    overlaySize = touchRootSize.value,
                    modifier = Modifier.matchParentSize(),
                )
            }

            // The dialog stays open until the view model clears this flag, which the dismiss event
            // asks it to do.
            if (state.displayExportToExcelResultDialog) {
                InfoDialog(
                    message = state.exportToExcelResultDialogText,
                    onCloseClick = { setEvent(StatsContract.Event.Dialog.Close) },
                )
            }
            // Declared last, so the spinner draws above the content and help overlay.
            if (state.displayAppSpinner) {
                AppSpinner()
            }
        }
    }
}

/**
 * Because this when is used as an expression, it must cover every case. A new PeriodFilter value
 * therefore needs a branch here or the code will not compile.
 */
private fun PeriodFilter.toSlashLabel(): String = when (this) {
    PeriodFilter.SESSION -> "/ session"
    PeriodFilter.TODAY -> "/ day"
    PeriodFilter.WEEK -> "/ week"
    PeriodFilter.MONTH -> "/ month"
    PeriodFilter.ALL_TIME -> "/ all time"
}

@Composable
private fun AnalyticsContent(
    analytics: AnalyticsData,
    selectedPeriod: PeriodFilter,
    expandedYears: Set<Int>,
    expandedMonths: Set<String>,
    expandedWeeks: Set<String>,
    expandedDays: Set<String>,
    expandedSessions: Set<Int>,
    onPeriodChanged: (PeriodFilter) -> Unit,
    onShiftPeriod: (Int) -> Unit,
    onYearToggled: (Int) -> Unit,
    onExportYear: (Int) -> Unit,
    onMonthToggled: (String) -> Unit,
    onWeekToggled: (String) -> Unit,
    onDayToggled: (String) -> Unit,
    onSessionToggled: (Int) -> Unit,
    onEarnMore: () -> Unit = {},
    helpZones: MutableMap<HelpTopic, Rect> = linkedMapOf(),
    helpMode: Boolean = false,
    onHelpToggled: () -> Unit = {},
    onHelpRectChanged: (Rect) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val sessions = analytics.sessions
    // remember compares its key with equals, so buildTree runs again only when sessions changes. A
    // recomposition caused by toggling an expanded set reuses the existing tree.
    val tree = remember(sessions) { buildTree(sessions) }
    val accent = getAccentColor(MaterialTheme.colorScheme)
    // For example, MONTH gives "/ month", which is passed on as pl.
    val pl = selectedPeriod.toSlashLabel()
    // Rects of the tree rows under STAT_SESSIONS; their union is that topic's help zone.
    val sessionsTreeParts = remember { mutableStateMapOf<Any, Rect>() }
    val listModifier = modifier.fillMaxSize()
    val values = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
    val vertical = Arrangement.spacedBy(10.dp)
    // Every value the lambda captures is also a remember key. If a new expandedDays set or a new
    // callback arrives, a fresh lambda is built. A captured value missing from the keys would
    // leave the list drawing stale data.
    val content: LazyListScope.() -> Unit = remember(
        helpZones,
        analytics,
        selectedPeriod,
        onPeriodChanged,
        onShiftPeriod,
        helpMode,
        onHelpToggled,
        onHelpRectChanged,
        pl,
        accent,
        tree,
        sessionsTreeParts,
        expandedYears,
        onYearToggled,
        expandedMonths,
        onMonthToggled,
        expandedWeeks,
        onWeekToggled,
        expandedDays,
        onDayToggled,
        expandedSessions,
        onSessionToggled,
        onEarnMore,
    ) {
        {
            analyticsContentItems(
                tree = tree,
                helpZones = helpZones,
                selectedPeriod = selectedPeriod,
                onSelectPeriod = onPeriodChanged,
                helpMode = helpMode,
                onHelpToggle = onHelpToggled,
                onQuestionRect = onHelpRectChanged,
                data = analytics,
                onShiftPeriod = onShiftPeriod,
                pl = pl,
                accent = accent,
                sessionsTreeParts = sessionsTreeParts,
                expandedYears = expandedYears,
                onToggleYear = onYearToggled,
                expandedMonths = expandedMonths,
                onToggleMonth = onMonthToggled,
                expandedWeeks = expandedWeeks,
                onToggleWeek = onWeekToggled,
                expandedDays = expandedDays,
                onToggleDay = onDayToggled,
                expandedSessions = expandedSessions,
                onToggleSession = onSessionToggled,
                onEarnMore = onEarnMore,
            )
        }
    }
    // The list fills the available space, with 16dp horizontal and 12dp vertical padding and 10dp
    // between items.
    LazyColumn(
        modifier = listModifier,
        contentPadding = values,
        verticalArrangement = vertical,
        content = content,
    )
}

/*
 * Builds the rows of a lazy list from a year → month → week → day → session tree, using expansion
 * sets that the caller owns. Each toggle callback only reports a node key back to the caller. When
 * the sets change, this builder runs again and emits child rows only under expanded nodes. Every
 * row gets the same helpZones map and sessionsTreeParts state map. The order of the item calls is
 * the order of the rows on screen.
 */

// Fills the lazy list of the analytics screen: a sticky header, the summary items and the nested
// tree of years, months, weeks, days and sessions, each level shown only when its parent is expanded.
@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.analyticsContentItems(
    tree: List<SessionYearNode>,
    helpZones: MutableMap<HelpTopic, Rect>,
    selectedPeriod: PeriodFilter,
    onSelectPeriod: (PeriodFilter) -> Unit,
    helpMode: Boolean,
    onHelpToggle: () -> Unit,
    onQuestionRect: (Rect) -> Unit,
    data: AnalyticsData,
    onShiftPeriod: (Int) -> Unit,
    pl: String,
    accent: Color,
    sessionsTreeParts: MutableMap<Any, Rect>,
    expandedYears: Set<Int>,
    onToggleYear: (Int) -> Unit,
    expandedMonths: Set<String>,
    onToggleMonth: (String) -> Unit,
    expandedWeeks: Set<String>,
    onToggleWeek: (String) -> Unit,
    expandedDays: Set<String>,
    onToggleDay: (String) -> Unit,
    expandedSessions: Set<Int>,
    onToggleSession: (Int) -> Unit,
    onEarnMore: () -> Unit
) {
    // The sticky header (it opens its own stickyHeader) keeps the period controls pinned while
    // the rows below scroll.
    stickyPeriodHeader(selectedPeriod, onSelectPeriod, data, onShiftPeriod, helpMode, onHelpToggle, onQuestionRect, helpZones)

    summaryItem(data, helpMode, helpZones)

    hitChanceItem(helpZones, pl, data)

    geometricItem(helpZones, pl, data)

    rangeItem(helpZones, pl, data)

    paceItem(helpZones, pl, data, accent)

    item {
        sessionsHeader(helpZones, sessionsTreeParts)
    }

    // A year row is always emitted, but its months are added only while that year is in
    // expandedYears.
    tree.forEach { yNode ->
        analyticsYearItem(yNode, expandedYears, onToggleYear, helpZones, helpMode, sessionsTreeParts)

        if (yNode.year in expandedYears) {
            yNode.months.forEach { mNode ->
                val mKey = "${yNode.year}-${mNode.month}"
                analyticsMonthItem(mKey, mNode, expandedMonths, onToggleMonth, helpZones, helpMode, sessionsTreeParts)

                if (mKey in expandedMonths) {
                    mNode.weeks.forEach { wNode ->
                        val wKey = "${yNode.year}-${mNode.month}-${wNode.weekOfYear}"
                        analyticsWeekItem(wKey, wNode, expandedWeeks, onToggleWeek, helpZones, helpMode, sessionsTreeParts)

                        if (wKey in expandedWeeks) {
                            wNode.days.forEach { dNode ->
                                val dKey = "${yNode.year}-${mNode.month}-${dNode.day}"
                                item {
                                    DayItem(dNode, sessionsTreeParts, helpZones, dKey, expandedDays, onToggleDay, helpMode)
                                }

                                if (dKey in expandedDays) {
                                    // This emits one row per session, and each row checks its own
                                    // expansion against the session ids in expandedSessions.
                                    items(dNode.sessions) { session ->
                                        sessionItem(session, helpZones, sessionsTreeParts, expandedSessions, data, onToggleSession, helpMode)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // statScreenFirstItemContent() is called here while the list is built, and the lambda it
    // returns becomes this item's content.
    item(content = statScreenFirstItemContent())
    item {
        EarnMoreItem(onEarnMore)
    }
    item(content = statScreenLastItemContent())
}

/**
 * One session row of the tree, registered as its own part of the STAT_SESSIONS help zone. The
 * session id is the key of expandedSessions and of the toggle.
 */
@Composable
private fun LazyItemScope.sessionItem(
    session: SessionTreeData,
    helpZones: MutableMap<HelpTopic, Rect>,
    sessionsTreeParts: MutableMap<Any, Rect>,
    expandedSessions: Set<Int>,
    data: AnalyticsData,
    onToggleSession: (Int) -> Unit,
    helpMode: Boolean,
) {
    Box(
        modifier = Modifier.helpZonePartDisposable(
            helpZones,
            HelpTopic.STAT_SESSIONS,
            sessionsTreeParts,
            "session-${session.sessionId}"
        )
    ) {
        TreeSessionRow(
            session = session,
            expanded = session.sessionId in expandedSessions,
            toleranceMs = data.toleranceMs,
            onToggle = { onToggleSession(session.sessionId) },
            helpMode = helpMode,
        )
    }
}

/**
 * Constant items around the earn-more button: they capture nothing, so one lambda serves every
 * build of the list. Each is a small gap that sets the button apart from the tree above and from
 * the list end below.
 */
private fun statScreenFirstItemContent(): @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
}

private fun statScreenLastItemContent(): @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(16.dp))
}

/*
 * Adds two sections to the stats screen's lazy list: a pinned period header and a summary item.
 * Both register their on-screen bounds in the shared helpZones map, the header under
 * HelpTopic.STAT_PERIOD and the summary under HelpTopic.STAT_SUMMARY, through helpZoneDisposable
 * so help mode can find them. The header reads the selected period and AnalyticsData, builds a
 * label from the range for the current periodOffset, and sends every tap back through its
 * callbacks. It never changes the period, offset or help state itself.
 */

// Sticky header with the period selector and, when the period has a label, chevrons to step through periods.
@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.stickyPeriodHeader(
  selectedPeriod: PeriodFilter,
  onSelectPeriod: (PeriodFilter) -> Unit,
  data: AnalyticsData,
  onShiftPeriod: (Int) -> Unit,
  helpMode: Boolean,
  onHelpToggle: () -> Unit,
  onQuestionRect: (Rect) -> Unit,
  helpZones: MutableMap<HelpTopic, Rect>,
) {
  // stickyHeader pins this column to the top while the list scrolls, so the opaque base background
  // keeps rows scrolling underneath from showing through.
  stickyHeader {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .background(getBaseBackgroundColor(MaterialTheme.colorScheme))
        .padding(vertical = 4.dp)
        .helpZoneDisposable(helpZones, HelpTopic.STAT_PERIOD),
    ) {
      PeriodPill(
        selected = selectedPeriod,
        onSelect = onSelectPeriod,
        helpActive = helpMode,
        onHelpClick = onHelpToggle,
        onQuestionRect = onQuestionRect,
      )
      // The label is null for ALL_TIME, and also for SESSION when no session number is selected;
      // either case hides the whole chevron row below.
      val label = when (selectedPeriod) {
        PeriodFilter.SESSION -> data.selectedSessionNumber?.let { "Session #$it" }
        // TODAY shows only the start of its range as a numeric date in the device locale.
        PeriodFilter.TODAY   -> SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
          .format(Date(selectedPeriod.rangeMsForOffset(data.periodOffset).first))
        PeriodFilter.WEEK    -> {
          // Month names use English regardless of device locale; with a start of 3 Mar and an
          // exclusive end of 10 Mar the label reads "3 Mar – 9 Mar".
          val fmt = SimpleDateFormat("d MMM", Locale.ENGLISH)
          val (s, e) = selectedPeriod.rangeMsForOffset(data.periodOffset)
          // The range end is exclusive, so the last shown day is one day before it.
          fmt.format(Date(s)) + " – " + fmt.format(Date(e - 86_400_000L))
        }
        // LLLL gives the full standalone month name, followed by the four-digit year of the range
        // start.
        PeriodFilter.MONTH   -> SimpleDateFormat("LLLL yyyy", Locale.ENGLISH)
          .format(Date(selectedPeriod.rangeMsForOffset(data.periodOffset).first))
        PeriodFilter.ALL_TIME -> null
      }
      if (label != null) {
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
          horizontalArrangement = Arrangement.Center,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // A positive offset moves to an older period, a negative one to a newer period.
          PeriodShiftChevron("‹", enabled = data.hasOlderPeriod) { onShiftPeriod(1) }
          // The label text is drawn at 78% opacity of the base text color.
          BasicText(
            text = label,
            modifier = Modifier.padding(horizontal = 10.dp),
            style = labelStyle(
              size = 12.5.sp,
              weight = FontWeight.Medium,
              color = getBaseTextColor(MaterialTheme.colorScheme).copy(alpha = 0.78f),
            ),
          )
          PeriodShiftChevron("›", enabled = data.hasNewerPeriod) { onShiftPeriod(-1) }
        }
      }
    }
  }
}

/**
 * Wraps SummaryHeader in a Box so the help zone covers the whole summary, and passes helpMode
 * through unchanged.
 */
private fun LazyListScope.summaryItem(
  data: AnalyticsData,
  helpMode: Boolean,
  helpZones: MutableMap<HelpTopic, Rect>,
) {
  item {
    Box(modifier = Modifier.helpZoneDisposable(helpZones, HelpTopic.STAT_SUMMARY)) {
      SummaryHeader(data, helpMode)
    }
  }
}

/**
 * A tappable ‹ or › glyph that steps the period. When [enabled] is false it is dimmed and takes no
 * taps, so there is no step past the oldest or the newest period.
 */
@Composable
private fun PeriodShiftChevron(glyph: String, enabled: Boolean, onClick: () -> Unit) {
  val accent = getAccentColor(MaterialTheme.colorScheme)
  Box(
    modifier = Modifier
      .size(28.dp)
      .clip(CircleShape)
      .clickable(enabled = enabled, onClick = onClick),
    contentAlignment = Alignment.Center,
  ) {
    BasicText(
      text = glyph,
      style = labelStyle(
        size = 18.sp,
        weight = FontWeight.SemiBold,
        color = accent.copy(alpha = if (enabled) 0.95f else 0.25f),
      ),
    )
  }
}

/*
 * Adds the chance, geometric and range profile cards to a lazy list, one list item per card. Each
 * card sits in a top-start Box whose modifier passes the shared helpZones map and that card's
 * HelpTopic to helpZoneDisposable, then draws a StatCard titled with the card name and the pl
 * string. Figures come straight from one AnalyticsData and are formatted into rows.
 */

// ─────────────────────────────────────────────────────────────────────────────
//  Profile cards — CHANCE / GEOMETRIC / RANGE
// ─────────────────────────────────────────────────────────────────────────────

internal fun LazyListScope.hitChanceItem(
    helpZones: MutableMap<HelpTopic, Rect>, pl: String, data: AnalyticsData
) = item {
    Box(
        modifier = Modifier.helpZoneDisposable(helpZones, HelpTopic.STAT_CHANCE),
        contentAlignment = Alignment.TopStart
    ) { StatCard("CHANCE OF WIN", pl) { hitChanceCardContent(data) } }
}

@Composable
private fun hitChanceCardContent(data: AnalyticsData) {
    // The doubled percent sign prints a literal "%", so 42.37 becomes "42.4%"; format follows the
    // default locale's decimal separator.
    CardMetricRow("Hit rate", "%.1f%%".format(data.trueThreeHitRatePct))
    // Zero or negative values show a dash instead of a number.
    CardMetricRow("Attempts per win",
        if (data.attemptsPerWin > 0) "%.1f".format(data.attemptsPerWin) else "—")
    // When luckyIndex is zero or below, the row is left out and the card shows two rows.
    if (data.luckyIndex > 0)
        CardMetricRow("Lucky Index", "%.2f".format(data.luckyIndex),
            note = "(empirical / theoretical probability — higher is better)")
}

internal fun LazyListScope.geometricItem(
    helpZones: MutableMap<HelpTopic, Rect>, pl: String, data: AnalyticsData
) = item {
    // Colors are read inside the item's composable lambda because MaterialTheme is only available
    // during composition.
    val colors = MaterialTheme.colorScheme
    val textColor = colors.baseTextColor
    Box(
        modifier = Modifier.helpZoneDisposable(helpZones, HelpTopic.STAT_GEOM),
        contentAlignment = Alignment.TopStart
    ) {
        StatCard("GEOMETRIC MEAN ÷ SPREAD", pl) {
            // Only the Early row passes negated = true; rows run Early, Absolute, Late, with red
            // and blue labels marking the two ends.
            DeviationRow("Early", data.deviationEarly,
                labelColor = resultRedColor, textColor = textColor, negated = true)
            DeviationRow("Absolute", data.deviationAll,
                labelColor = textColor, textColor = textColor)
            DeviationRow("Late", data.deviationLate,
                labelColor = resultBlueColor, textColor = textColor)
        }
    }
}

internal fun LazyListScope.rangeItem(
    helpZones: MutableMap<HelpTopic, Rect>, pl: String, data: AnalyticsData
) = item {
    Box(
        modifier = Modifier.helpZoneDisposable(helpZones, HelpTopic.STAT_RANGE),
        contentAlignment = Alignment.TopStart
    ) { StatCard("RANGE OF DEVIATIONS", pl) { RangeCardContent(data) } }
}

/*
 * Builds pieces of the statistics screen in Compose: the body of the range card, a lazy-list item
 * for the pace card, and the header row of the sessions log. paceItem adds one item whose Box
 * registers the card in the help-zone map under STAT_PACE. sessionsHeader registers its row as the
 * "header" part of STAT_SESSIONS in the shared sessionsTreeParts map. The header's column widths
 * come from the TREE_ constants, so any row meant to line up under it must use the same widths.
 */

// Range bar followed by a short note explaining what the range covers
@Composable
private fun RangeCardContent(data: AnalyticsData) {
    // The period wins are passed as the green count, next to the early and late counts, together
    // with the millisecond bounds of the range.
    RangeBar(
        earlyMs = data.rangeEarlyMs,
        lateMs = data.rangeLateMs,
        earlyCount = data.earlyCount,
        greenCount = data.periodWins,
        lateCount = data.lateCount,
        topEarly = data.topEarly,
        topLate = data.topLate
    )
    Spacer(Modifier.height(4.dp))
    // The note uses the theme's base text colour at 48% alpha so it reads as secondary to the bar
    // above it.
    val textColor = getBaseTextColor(MaterialTheme.colorScheme)
    BasicText(
        "The range where 97% of your results fall, with extreme outliers removed.",
        style = labelStyle(size = 11.sp, color = textColor.copy(alpha = 0.48f))
    )
}

internal fun LazyListScope.paceItem(
    helpZones: MutableMap<HelpTopic, Rect>,
    pl: String,
    data: AnalyticsData,
    accent: Color
) {
    item {
        Box(Modifier.helpZoneDisposable(helpZones, HelpTopic.STAT_PACE)) {
            StatCard(title = "PACE OF LEARNING", period = pl) {
                // A sparkline needs at least two points to draw a line. With zero or one value,
                // both the chart and its spacer are skipped and only the metric row shows.
                if (data.paceChartValues.size >= 2) {
                    PaceSparklineChart(
                        values = data.paceChartValues,
                        lineColor = accent.copy(alpha = 0.65f),
                        xLabels = data.paceChartLabels
                    )
                    // This spacer sits inside the condition, so the gap appears only when a chart
                    // is drawn.
                    Spacer(Modifier.height(6.dp))
                }
                // The "%+.1f" format always shows a sign and one decimal, so 0.34 becomes "+0.3"
                // and -1.25 becomes "-1.3".
                CardMetricRow(
                    label = "SC/att",
                    value = "%+.1f".format(data.paceOfLearning),
                    note = "Growth in Serenity Index per attempt"
                )
            }
        }
    }
}

@Composable
internal fun LazyItemScope.sessionsHeader(
    helpZones: MutableMap<HelpTopic, Rect>,
    sessionsTreeParts: MutableMap<Any, Rect>
) {
    val colors = MaterialTheme.colorScheme
    val baseColor = getBaseTextColor(colors)
    Row(
        modifier = Modifier.fillMaxWidth().helpZonePartDisposable(helpZones, HelpTopic.STAT_SESSIONS, sessionsTreeParts, "header"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Weight 1f gives the title all leftover width, which pushes the three fixed-width columns
        // to the right edge.
        BasicText(
            "SESSIONS LOG",
            Modifier.weight(1f),
            style = labelStyle(size = 10.sp, weight = FontWeight.SemiBold, color = baseColor.copy(alpha = subtleText))
        )
        BasicText(
            "lucky",
            modifier = Modifier.width(TREE_COL_LUCKY),
            style = labelStyle(
                size = 9.sp,
                weight = FontWeight.SemiBold,
                color = baseColor.copy(alpha = 0.50f)
            ).copy(textAlign = TextAlign.Center)
        )
        // This column's width is the sum of the three element widths, so the "mean" label spans
        // all three parts as one centred heading.
        BasicText(
            "mean",
            modifier = Modifier.width(TREE_EL_LEFT_W + TREE_EL_SLASH_W + TREE_EL_RIGHT_W),
            style = labelStyle(
                size = 9.sp,
                weight = FontWeight.SemiBold,
                color = baseColor.copy(alpha = 0.50f)
            ).copy(textAlign = TextAlign.Center)
        )
        BasicText(
            "att4win",
            modifier = Modifier.width(TREE_COL_ATT4WIN),
            style = labelStyle(
                size = 9.sp,
                weight = FontWeight.SemiBold,
                color = baseColor.copy(alpha = 0.50f)
            ).copy(textAlign = TextAlign.Center)
        )
    }
}

/*
 * Three private LazyListScope extensions each add one item for a year, month or week node of the
 * session tree, copying the node's attempts, geometric early and late times, true three wins and
 * lucky index into the matching Tree row. Expansion state is not kept here: the caller passes the
 * set of expanded ids and a toggle callback, and each row only reports its own id back on click.
 * All three share the same helpZones and helpZoneParts maps under the single STAT_SESSIONS topic,
 * told apart only by the part key.
 */

// Lazy-list item builders for the year, month and week levels of the session tree,
// each drawing its row inside a top-left aligned box registered as a help zone part.
private fun LazyListScope.analyticsYearItem(
    yearNode: SessionYearNode,
    expandedYears: Set<Int>,
    onToggleYear: (Int) -> Unit,
    helpZones: MutableMap<HelpTopic, Rect>,
    helpMode: Boolean,
    helpZoneParts: MutableMap<Any, Rect>
) {
    item {
        // The part key carries a level prefix, so year, month and week entries cannot overwrite
        // each other in helpZoneParts even when a month key and a week key have the same text.
        Box(
            modifier = Modifier.helpZonePartDisposable(
                helpZones,
                HelpTopic.STAT_SESSIONS,
                helpZoneParts,
                "year-${yearNode.year}"
            )
        ) {
            // expanded is true only when this year is in expandedYears; the remembered lambda
            // keeps one onClick instance across recompositions until onToggleYear or yearNode
            // changes.
            TreeYearRow(
                year = yearNode.year,
                attempts = yearNode.totalAttempts,
                geomEarlyMs = yearNode.geomEarlyMs,
                geomLateMs = yearNode.geomLateMs,
                trueThreeWins = yearNode.trueThreeWins,
                luckyIndex = yearNode.luckyIndex,
                expanded = (yearNode.year in expandedYears),
                onClick = remember(onToggleYear, yearNode) { { onToggleYear(yearNode.year) } },
                helpMode = helpMode
            )
        }
    }
}

private fun LazyListScope.analyticsMonthItem(
    monthKey: String,
    monthNode: SessionMonthNode,
    expandedMonths: Set<String>,
    onToggleMonth: (String) -> Unit,
    helpZones: MutableMap<HelpTopic, Rect>,
    helpMode: Boolean,
    helpZoneParts: MutableMap<Any, Rect>
) {
    item {
        Box(
            modifier = Modifier.helpZonePartDisposable(
                helpZones,
                HelpTopic.STAT_SESSIONS,
                helpZoneParts,
                "month-$monthKey"
            )
        ) {
            // monthKey, not the display label, drives both the expanded check and the toggle, so
            // the caller's set must hold the same key strings passed in here.
            TreeMonthRow(
                label = monthNode.label,
                attempts = monthNode.totalAttempts,
                geomEarlyMs = monthNode.geomEarlyMs,
                geomLateMs = monthNode.geomLateMs,
                trueThreeWins = monthNode.trueThreeWins,
                luckyIndex = monthNode.luckyIndex,
                expanded = (monthKey in expandedMonths),
                onClick = remember(onToggleMonth, monthKey) { { onToggleMonth(monthKey) } },
                helpMode = helpMode
            )
        }
    }
}

private fun LazyListScope.analyticsWeekItem(
    weekKey: String,
    weekNode: SessionWeekNode,
    expandedWeeks: Set<String>,
    onToggleWeek: (String) -> Unit,
    helpZones: MutableMap<HelpTopic, Rect>,
    helpMode: Boolean,
    helpZoneParts: MutableMap<Any, Rect>
) {
    item {
        Box(
            modifier = Modifier.helpZonePartDisposable(
                helpZones,
                HelpTopic.STAT_SESSIONS,
                helpZoneParts,
                "week-$weekKey"
            )
        ) {
            // weekKey drives expansion, the part key and the remembered toggle lambda, which is
            // rebuilt only when onToggleWeek or weekKey changes.
            TreeWeekRow(
                label = weekNode.label,
                attempts = weekNode.totalAttempts,
                geomEarlyMs = weekNode.geomEarlyMs,
                geomLateMs = weekNode.geomLateMs,
                trueThreeWins = weekNode.trueThreeWins,
                luckyIndex = weekNode.luckyIndex,
                expanded = (weekKey in expandedWeeks),
                onClick = remember(onToggleWeek, weekKey) { { onToggleWeek(weekKey) } },
                helpMode = helpMode
            )
        }
    }
}

/*
 * Renders two kinds of entry for a lazy statistics list: a collapsible day row and a full-width
 * "earn more" button. The day entry derives a verdict from the day's sessions, registers its box
 * as a part of the sessions help zone, and passes display data to TreeDayRow. Expansion state and
 * click handling stay with the caller through expandedDays and the callbacks.
 */

// One day item in the analytics list and the earn-more item, both in a LazyItemScope.
@Composable
private fun LazyItemScope.DayItem(
    dayNode: SessionDayNode,
    sessionsTreeParts: MutableMap<Any, Rect>,
    helpZones: MutableMap<HelpTopic, Rect>,
    dayKey: String,
    expandedDays: Set<String>,
    onToggleDay: (String) -> Unit,
    helpMode: Boolean,
) {
    val allSessions = dayNode.sessions
    // Only sessions with a non-null thumbUp count toward the verdict. For example, 3 complete out
    // of 5 judged gives 6 > 5, which is true, while 2 out of 4 gives 4 > 4, which is false, so a
    // tie counts as a down verdict.
    val judged = allSessions.filter { it.thumbUp != null }
    // Day verdict: none without judged sessions, otherwise whether more than half of them completed the quest.
    val dayThumb: Boolean? = if (judged.isEmpty()) null else judged.count { it.isQuestComplete } * 2 > judged.size
    Box(
        modifier = Modifier.helpZonePartDisposable(helpZones, HelpTopic.STAT_SESSIONS, sessionsTreeParts, "day-$dayKey"),
    ) {
        TreeDayRow(
            label = dayNode.label,
            attempts = dayNode.totalAttempts,
            geomEarlyMs = dayNode.geomEarlyMs,
            geomLateMs = dayNode.geomLateMs,
            trueThreeWins = dayNode.trueThreeWins,
            luckyIndex = dayNode.luckyIndex,
            expanded = expandedDays.contains(dayKey),
            thumbUp = dayThumb,
            onClick = { onToggleDay(dayKey) },
            helpMode = helpMode,
        )
    }
}

@Composable
private fun LazyItemScope.EarnMoreItem(onEarnMore: () -> Unit) {
    val accent = getAccentColor(MaterialTheme.colorScheme)
    // Modifiers apply from the outside in. Clipping before the background rounds the fill, and
    // putting padding after clickable keeps the padded area tappable.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(accent)
            .clickable(onClick = { onEarnMore() })
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label is drawn in black on the accent fill.
        BasicText(
            "EARN MORE SERENITY",
            style = metricStyle(14.sp, FontWeight.Bold, Color.Black),
        )
    }
}

/*
 * Renders the stats summary header: a wide card of labeled metrics beside a report face card.
 * SummaryHeader hands each summaryHeader value slot the AnalyticsData to SummaryStat, which stacks
 * a small label above the value composable it receives. The three animated helpers all tween over
 * 900 ms with FastOutSlowInEasing and show a dash whenever the current animated value is zero or
 * below. Values climbing from zero therefore show the dash until the first frame above zero.
 */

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
                    summaryHeaderDuration(data, textColor)
                }
                SummaryStat(label = "SESSIONS", textColor = textColor) {
                    summaryHeaderSessions(data, textColor)
                }
                SummaryStat(label = "ATTEMPTS", textColor = textColor) {
                    summaryHeaderAttempts(data, textColor)
                }
                SummaryStat(label = "WINS/PRECISE", textColor = textColor) {
                    summaryHeaderWins(data)
                }
            }
            // Right stats column (36%)
            Column(
                modifier = Modifier.weight(0.36f),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                SummaryStat(label = "SERENITY COINS", textColor = textColor) {
                    summaryHeaderScm(data, textColor)
                }
                SummaryStat(label = "PACE OF PLAY", textColor = textColor) {
                    summaryHeaderPace(data, textColor)
                }
                SummaryStat(label = "PRACTICE", textColor = textColor) {
                    summaryHeaderDensity(data, textColor)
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

/*
 * Renders the period summary of an AnalyticsData as small composables. Each summaryHeader function
 * turns one metric into a string and hands it to SummaryValue, while SummaryStat stacks a faded
 * label above any such value slot. Counts pass through formatNumber for digit grouping, rates fall
 * back to a dash unless positive, and the coin amount is drawn beside an icon in a Row.
 */

@Composable
private fun summaryHeaderDuration(data: AnalyticsData, textColor: Color) {
    SummaryValue(text = formatDuration(data.periodPlayTimeMs), color = textColor)
}

@Composable
private fun summaryHeaderSessions(data: AnalyticsData, textColor: Color) {
    SummaryValue(text = formatNumber(data.periodSessionsCount.toString()), color = textColor)
}

@Composable
private fun summaryHeaderAttempts(data: AnalyticsData, textColor: Color) {
    SummaryValue(text = formatNumber(data.periodAttempts.toString()), color = textColor)
}

/**
 * Ignores any caller colour and always uses the result green; 12 wins and a periodPrecise of 30
 * read "12/30".
 */
@Composable
private fun summaryHeaderWins(data: AnalyticsData) {
    SummaryValue(
        text = "${formatNumber(data.periodWins.toString())}/${formatNumber(data.periodPrecise.toString())}",
        color = resultGreenColor,
    )
}

@Composable
private fun summaryHeaderScm(data: AnalyticsData, textColor: Color) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoinIcon(modifier = Modifier.size(14.dp))
        Spacer(modifier = Modifier.width(4.dp))
        // Always two decimals, with the decimal separator taken from the default locale, so 3.456
        // shows as 3.46.
        SummaryValue(text = String.format("%.2f", data.periodScm), color = textColor)
    }
}

@Composable
private fun summaryHeaderPace(data: AnalyticsData, textColor: Color) {
    // A zero or negative pace shows a dash; a positive one gets one decimal place, so 2.34 shows
    // as "2.3 att/min".
    SummaryValue(
        text = if (data.paceOfPlayPerMin > 0) String.format("%.1f att/min", data.paceOfPlayPerMin) else "—",
        color = textColor,
    )
}

@Composable
private fun summaryHeaderDensity(data: AnalyticsData, textColor: Color) {
    // Same fallback as pace: only a positive density is shown as a number, such as "12.0 min/day".
    SummaryValue(
        text = if (data.practiceDensityMinPerDay > 0) String.format("%.1f min/day", data.practiceDensityMinPerDay) else "—",
        color = textColor,
    )
}

@Composable
private fun SummaryStat(
    label: String,
    textColor: Color,
    value: @Composable () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        BasicText(
            text = label,
            style = labelStyle(size = 9.sp, color = textColor.copy(alpha = subtleText)),
        )
        value()
    }
}

@Composable
private fun SummaryValue(text: String, color: Color) {
    BasicText(text = text, style = metricStyle(size = 14.sp, weight = FontWeight.SemiBold, color = color))
}

// Groups digits with spaces; non-numeric input is returned unchanged.
private fun formatNumber(value: String): String {
    val number = value.toLongOrNull() ?: return value
    // 1234567 becomes "1,234,567" and then "1 234 567".
    return "%,d".format(Locale.US, number).replace(',', ' ')
}

/*
 * Draws the stats-screen header bar: a dark rounded row holding a balance gauge, five equal-width
 * period choices and a round help toggle. The caller owns the state: it passes the selected period
 * and help flag in, gets taps back through onSelect and onHelpClick, and must update those inputs
 * for the highlight or glyph to change. The help circle reports its bounds in the root on every
 * layout pass through onQuestionRect, so the caller can place help content against it and may get
 * the same rect more than once. Gauge values come from a LocalStorageService looked up in the
 * current Koin scope.
 */

// Period pill: a row of period choices with a balance gauge and a help button.
@Composable
private fun PeriodPill(
    selected: PeriodFilter,
    onSelect: (PeriodFilter) -> Unit,
    helpActive: Boolean = false,
    onHelpClick: () -> Unit = { /* noop */ },
    onQuestionRect: (Rect) -> Unit = { /* noop */ },
) {
    val textColor = MaterialTheme.colorScheme.baseTextColor
    val accent = MaterialTheme.colorScheme.accentColor
    
    // Balance for the gauge
    val scope = currentKoinScope()
    // remember keyed on scope looks up the service once per scope, not on every recomposition; a
    // different scope triggers a new lookup.
    val localStorage = remember(scope) { scope.get<LocalStorageService>() }
    val balanceRed = localStorage.balanceRed
    val balanceBlue = localStorage.balanceBlue

    // Padding is uneven on purpose: 14dp at the start before the gauge but only 4dp at the end,
    // where the help circle adds its own 4dp end padding; spacedBy(0.dp) leaves all gaps to the
    // children's paddings.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(cardBg)
            .padding(start = 14.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // Red-Blue Gauge
        BalanceGauge(
            balanceRed,
            balanceBlue,
            modifier = Modifier
                .padding(end = 8.dp)
                .size(width = 24.dp, height = 12.dp)
        )

        // This list sets the left-to-right order of the choices. Each box has weight 1f, so the
        // five split the width left after the gauge and help button equally; for example, 250dp
        // left gives 50dp each.
        listOf(
            PeriodFilter.SESSION,
            PeriodFilter.TODAY,
            PeriodFilter.WEEK,
            PeriodFilter.MONTH,
            PeriodFilter.ALL_TIME,
        ).forEach { period ->
            val isSelected = period == selected
            // clip runs before background and clickable, so the highlight and the tap ripple both
            // follow the 20dp rounded shape. padding comes after clickable, so the tap area covers
            // the full box, padding included.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(
                        if (isSelected) accent.copy(alpha = 0.18f) else Color.Transparent,
                    )
                    .clickable { onSelect(period) }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Selection changes both weight and color: the selected label uses the accent and
                // SemiBold, the others use the base text color at the subtleText alpha.
                BasicText(
                    text = period.label,
                    style = labelStyle(
                        size = 11.sp,
                        weight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                        color = if (isSelected) accent else textColor.copy(alpha = subtleText),
                    ),
                )
            }
        }

        // Period-pill help button: a question mark (a cross while help is shown).
        // Its rect in the root is reported up through onQuestionRect.
        Box(
            modifier = Modifier
                .padding(start = 6.dp, end = 4.dp)
                .size(26.dp)
                .border(
                    width = 1.5.dp,
                    color = accent.copy(alpha = if (helpActive) 1f else 0.75f),
                    shape = CircleShape,
                )
                .onGloballyPositioned { coords ->
                    onQuestionRect(coords.boundsInRoot())
                }
                .clickable { onHelpClick() },
            contentAlignment = Alignment.Center,
        ) {
            // The glyph switches between a question mark and a cross with helpActive, and the
            // border alpha above rises from 0.75 to 1 while help is active.
            BasicText(
                text = if (helpActive) "×" else "?",
                style = TextStyle(
                    color = accent.copy(alpha = 0.95f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }
    }
}

/*
 * Renders a compact range bar for deviation statistics. RangeBar turns early and late deviation
 * magnitudes and per-side hit counts into fractions and text styles, then stacks a caption, two
 * fixed-height canvases and a constraint-aware box, passing each helper the precomputed values and
 * its own drawing or layout scope. One remembered text measurer is shared by all three helpers.
 * The small top-level functions either do nothing or forward a click, a chosen period or a
 * rectangle to caller-supplied callbacks.
 */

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
    val baseTextColor = getBaseTextColor(MaterialTheme.colorScheme)
    val textMeasurer = rememberTextMeasurer()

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
        color = baseTextColor.copy(alpha = 0.53f),
        fontSize = 9.sp, fontWeight = FontWeight.Medium, fontFamily = InterFamily, letterSpacing = 0.05.em,
    )

    // Colour is left unspecified, so whatever draws with this style decides the final colour.
    val modeLabelStyle = TextStyle(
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
            drawRangeBarSegments(redFrac, grnFrac, bluFrac, earlyCount, textMeasurer, hitCountLabelStyle, greenCount, greenHitCountLabelStyle, lateCount)
        }

        // ── Line 3: range bar with caption labels ────────────────────────────
        Canvas(modifier = Modifier.fillMaxWidth().height(27.dp)) {
            drawSerenityMarker(textMeasurer, captionStyle)
        }

        // ── Line 4: per-side top-deviation labels ─────────────────────────────
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // The top-frequency strip measures the available width itself.
            TopFrequencyStrip(topEarly, topLate, modeLabelStyle)
        }
    }
}

/*
 * Two DrawScope helpers paint the stats range bar and its marker, each sized by whatever canvas
 * calls it. drawRangeBarSegments converts three width fractions into red, green and blue segments
 * laid left to right, clips them to one rounded rectangle, then centers a count label in each
 * segment that is wide enough. formatCount supplies those labels. drawSerenityMarker draws a green
 * vertical line capped by triangles at the canvas center, with two captions. If the fractions sum
 * above 1, the blue segment is cut off at the right edge by the clip.
 */

// ─── Range Bar Canvas ─────────────────────────────────────────────────────────

private fun DrawScope.drawRangeBarSegments(
    redFrac: Float,
    grnFrac: Float,
    bluFrac: Float,
    earlyCount: Long,
    textMeasurer: TextMeasurer,
    countStyle: TextStyle,
    greenCount: Long,
    greenCountStyle: TextStyle,
    lateCount: Long,
) {
    val cr = 3f.dp.toPx()
    val w = size.width
    // Example: width 300 with fractions 0.2, 0.5 and 0.3 gives 60, 150 and 90 px, so green starts
    // at 60 and blue at 210.
    val rW = w * redFrac
    val gW = w * grnFrac
    val bW = w * bluFrac

    // Round the outer corners only by clipping to a rounded-rect shape
    val path = Path().apply {
        addRoundRect(
            RoundRect(0f, 0f, w, size.height, CornerRadius(cr))
        )
    }
    // Clipping the three plain rects rounds only the bar's outer ends; rounding each rect
    // separately would also round the joins between segments.
    clipPath(path) {
        drawRect(resultRedColor, topLeft = Offset(0f, 0f), size = Size(rW, size.height))
        drawRect(resultGreenColor, topLeft = Offset(rW, 0f), size = Size(gW, size.height))
        drawRect(resultBlueColor, topLeft = Offset(rW + gW, 0f), size = Size(bW, size.height))
    }

    // Count labels inside each segment
    val cy = size.height / 2f
    // A label is drawn only for a nonzero count in a segment wider than 16 raw pixels, not dp, and
    // is centered on that segment's midpoint.
    if (earlyCount > 0 && rW > 16f) {
        val ml = textMeasurer.measure(formatCount(earlyCount), countStyle)
        drawText(ml, topLeft = Offset(rW / 2f - ml.size.width / 2f, cy - ml.size.height / 2f))
    }
    // Green uses its own style, and its midpoint is offset by the red width.
    if (greenCount > 0 && gW > 16f) {
        val ml = textMeasurer.measure(formatCount(greenCount), greenCountStyle)
        drawText(ml, topLeft = Offset(rW + gW / 2f - ml.size.width / 2f, cy - ml.size.height / 2f))
    }
    if (lateCount > 0 && bW > 16f) {
        val ml = textMeasurer.measure(formatCount(lateCount), countStyle)
        drawText(ml, topLeft = Offset(rW + gW + bW / 2f - ml.size.width / 2f, cy - ml.size.height / 2f))
    }
}

/**
 * Example: 1234567 formats as 1,234,567 and becomes 1 234 567; values under 1000, negatives
 * included, are printed unchanged.
 */
private fun formatCount(n: Long): String =
    if (n >= 1000L) String.format(Locale.US, "%,d", n).replace(',', ' ') else n.toString()

// ─── Serenity Marker Canvas ───────────────────────────────────────────────────

private fun DrawScope.drawSerenityMarker(
    textMeasurer: TextMeasurer,
    captionStyle: TextStyle,
) {
    val cx = size.width / 2f
    val h = size.height
    val tw = 2.dp.toPx()
    // tw is half a triangle's base and th its height; the line spans only between the two triangle
    // bases.
    val th = 11.dp.toPx()
    val gap = 6.dp.toPx()

    // Top triangle (points up)
    drawPath(
        Path().apply {
            moveTo(cx - tw, th)
            lineTo(cx + tw, th)
            lineTo(cx, 0f)
            close()
        },
        color = resultGreenColor,
    )

    // Vertical line
    drawLine(
        color = resultGreenColor,
        start = Offset(cx, th),
        end = Offset(cx, h - th),
        strokeWidth = 1.5f.dp.toPx(),
    )

    // Bottom triangle (points down)
    drawPath(
        Path().apply {
            moveTo(cx - tw, h - th)
            lineTo(cx + tw, h - th)
            lineTo(cx, h)
            close()
        },
        color = resultGreenColor,
    )

    // "Serenity point" caption to the right of the marker
    val serenityMl = textMeasurer.measure("Serenity point", captionStyle)
    // The caption is vertically centered, starting one gap past the triangles' right edge.
    drawText(serenityMl, topLeft = Offset(cx + tw + gap, (h - serenityMl.size.height) / 2f))

    // "range of deviation" caption at the bottom left
    val devMl = textMeasurer.measure("range of deviation", captionStyle)
    // This caption sits flush with the canvas bottom-left corner.
    drawText(devMl, topLeft = Offset(0f, h - devMl.size.height))
}

/*
 * Draws a horizontal range bar for a list of TopDeviation modes: a bordered strip with a fixed
 * caption, one vertical marker per mode at its error's fraction of the value range, and a coloured
 * text label near each marker. Inside BoxWithConstraints the available width decides the layout.
 * Each label is first centred on its marker. If neighbouring labels collide, they are spread
 * apart, and a connector canvas above the strip then draws leader lines from each marker to its
 * moved label. The layout list is computed once per input and width, and both canvases read it.
 */

@Composable
private fun RangeBar(
    sortedModes: List<Pair<*, TopDeviation>>,
    floorFormatting: (TopDeviation) -> String,
    modeLabelStyle: TextStyle,
) {
    // minOf and maxOf throw on an empty list, so sortedModes must hold at least one mode.
    val minErr = sortedModes.minOf { it.second.errorMs }
    val maxErr = sortedModes.maxOf { it.second.errorMs }
    val hasZero = minErr < 0 && maxErr > 0

    // The bounds are widened to whole milliseconds only when the errors straddle zero. For
    // example, -3.4 and 5.2 give a range of -4 to 6 and a span of 10, so an error of 0 sits at
    // fraction 0.4.
    val rangeStart = if (hasZero) floor(minErr) else minErr
    val rangeEnd   = if (hasZero) ceil(maxErr)  else maxErr
    // If every error is equal, the span is set to 2.0 to avoid dividing by zero, and every marker
    // gets fraction 0.
    val span       = if (rangeEnd == rangeStart) 2.0 else rangeEnd - rangeStart

    // One TextMeasurer for both measurement (accurate widths) and drawing
    val textMeasurer = rememberTextMeasurer()
    val baseColor    = MaterialTheme.colorScheme.baseTextColor
    val captionStyle = MaterialTheme.typography.labelMedium.copy(color = baseColor.copy(alpha = 0.7f))

    val floorH      = 44.dp

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        val w = with(density) { maxWidth.toPx() }

        val captionW    = textMeasurer.measure("Top-frequency error", captionStyle).size.width
        val clearancePx = with(density) { 6.dp.toPx() }
        val rightPadPx  = with(density) { 6.dp.toPx() }
        // The caption is padded 6dp from the left edge, so labels start one clearance after that
        // padding plus the caption width plus another clearance, which keeps them clear of the
        // caption text.
        val labelLeftPx = captionW + clearancePx + clearancePx   // labels won't start before here
        val comfortGapPx  = with(density) { 30.dp.toPx() }
        val minLabelGapPx = 0f

        data class LayoutItem(
            val mode: TopDeviation,
            val labelX: Float,
            val labelW: Float,
            val color: Color,
            val text: String,
            val stripFrac: Float,
            val spread: Boolean
        )

        // The layout is recomputed only when the modes or the width change; it holds label
        // positions in pixels, measured with the same style used for drawing.
        val layout = remember(sortedModes, w) {
            // 1. Measure
            val items = sortedModes.map { (_, mode) ->
                val err   = mode.errorMs
                val text  = floorFormatting(mode)
                // Negative errors are red; zero and positive errors are blue.
                val color = if (err < 0.0) resultRedColor else resultBlueColor
                val lr    = textMeasurer.measure(text, modeLabelStyle.copy(color = color))
                LayoutItem(mode, 0f, lr.size.width.toFloat(), color, text,
                    ((err - rangeStart) / span).toFloat().coerceIn(0f, 1f), false)
            }

            // 2. Start with strip-centered X clamped to safe bounds
            val clamped = items.map { item ->
                val centredX = item.stripFrac * w - item.labelW / 2f
                // Labels are centred on their marker, then kept between the caption and the right
                // padding.
                item.copy(labelX = centredX.coerceIn(labelLeftPx, w - item.labelW - rightPadPx))
            }

            // 3. Check adjacent overlaps
            val hasOverlap = clamped.zipWithNext().any { (a, b) ->
                a.labelX + a.labelW + minLabelGapPx > b.labelX
            }
            /**
             * Only neighbours in list order are compared, so the overlap test relies on
             * sortedModes already running left to right.
             */
            if (!hasOverlap) return@remember clamped

            // 4. Overlap: re-place the labels and mark them as spread
            val n = clamped.size
            /**
             * With two labels, their centres average to a midpoint and the labels sit comfortGapPx
             * apart around it. For example, centres at 100 and 110 with a 30px gap give a midpoint
             * of 105, so the first label ends at 90 and the second starts at 120.
             */
            if (n == 2) {
                // Two labels: symmetric split around the midpoint of their centres
                val a = clamped[0]; val b = clamped[1]
                val midX = (a.labelX + a.labelW / 2f + (b.labelX + b.labelW / 2f)) / 2f
                var ax = midX - comfortGapPx / 2f - a.labelW
                var bx = comfortGapPx / 2f + midX
                // shift both back into bounds
                if (ax < labelLeftPx) { val shift = labelLeftPx - ax; ax += shift; bx += shift }
                val maxBx = w - b.labelW - rightPadPx
                if (bx > maxBx) { val shift = bx - maxBx; ax -= shift; bx -= shift }
                listOf(a.copy(labelX = ax, spread = true), b.copy(labelX = bx, spread = true))
            } else {
                // 3+ labels: spread evenly between labelLeftPx and right edge
                clamped.mapIndexed { i, item ->
                    val x  = (w - labelLeftPx - rightPadPx) * (i.toFloat() / (n - 1))
                    item.copy(labelX = (labelLeftPx + x - item.labelW / 2f).coerceIn(labelLeftPx, w - item.labelW - rightPadPx), spread = true)
                }
            }
        }

        val isSpread = layout.any { it.spread }
        // When labels have been spread, the connector row is taller to make room for leader lines.
        val connectorH = if (isSpread) 14.dp else 10.dp

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This canvas draws nothing unless the labels were spread; the connector row still
            // takes its height.
            Canvas(modifier = Modifier.fillMaxWidth().height(connectorH)) {
                val s = 2.dp.toPx()
                val dotR = s
                val sw = 1.dp.toPx()

                // ── Classify spread labels as above (>= 0ms) or below (< 0ms) ──
                val spreadLabels = if (isSpread) layout else emptyList()
                // Zero and positive errors route their horizontal leader near the bottom of the
                // row, and negative errors route theirs along the top, so the two groups' leaders
                // stay on separate levels.
                val above = spreadLabels.filter { it.mode.errorMs >= 0 }
                val below = spreadLabels.filter { it.mode.errorMs < 0 }

                // ── Above-zero drop-lines ──
                above.forEach { item ->
                    val sx  = item.stripFrac * size.width
                    val lCx = item.labelX + item.labelW / 2f
                    drawLine(item.color.copy(alpha = 0.45f), Offset(sx, size.height), Offset(sx, size.height - s), strokeWidth = sw)
                    drawCircle(item.color.copy(alpha = 0.45f), radius = dotR, center = Offset(sx, size.height - s))
                    drawLine(item.color, Offset(sx, size.height - s), Offset(lCx, size.height - s), strokeWidth = sw)
                    drawCircle(item.color, radius = dotR, center = Offset(lCx, size.height - s))
                }

                // ── Below-zero drop-lines ──
                below.forEach { item ->
                    val sx  = item.stripFrac * size.width
                    val lCx = item.labelX + item.labelW / 2f
                    // For negative errors, a faint vertical line climbs from the marker dot to the
                    // top, where the solid leader runs to the label centre.
                    drawLine(item.color.copy(alpha = 0.45f), Offset(sx, size.height - s), Offset(sx, s), strokeWidth = sw)
                    drawCircle(item.color.copy(alpha = 0.45f), radius = dotR, center = Offset(sx, size.height - s))
                    drawLine(item.color, Offset(sx, s), Offset(lCx, s), strokeWidth = sw)
                    drawCircle(item.color, radius = dotR, center = Offset(lCx, s))
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(floorH)
                    .border(1.dp, MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.08f), RoundedCornerShape(4.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                // Caption
                BasicText(text = "Top-frequency error", modifier = Modifier.align(Alignment.CenterStart).padding(start = 6.dp), style = captionStyle)
                // Strip markers + mode labels
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Each marker is drawn at its strip fraction of the width, and its label at
                    // the layout's labelX, centred vertically in the strip.
                    layout.forEach { item ->
                        val cx = item.stripFrac * size.width
                        drawLine(item.color.copy(alpha = 0.45f), Offset(cx, 0f), Offset(cx, size.height), strokeWidth = 1f)
                        // The label is measured again with the same text and style as in the
                        // layout step, so its drawn size matches the width used for placement.
                        val measured = textMeasurer.measure(item.text, modeLabelStyle.copy(color = item.color))
                        drawText(measured, topLeft = Offset(item.labelX, (size.height - measured.size.height) / 2f))
                    }
                }
            }
        }
    }
}

/**
 * Line 4 of the range card: the most frequent error of each side (assignModesToFloors), ordered
 * from early to late, drawn on the top-frequency strip. Nothing is drawn without a mode.
 */
@Composable
private fun TopFrequencyStrip(
    topEarly: List<TopDeviation>,
    topLate: List<TopDeviation>,
    modeLabelStyle: TextStyle,
) {
    val modeRows = remember(topEarly, topLate) {
        assignModesToFloors(topEarly, topLate).sortedBy { it.second.errorMs }
    }
    if (modeRows.isEmpty()) return
    // Seconds with three decimals and the count with space-grouped thousands.
    val formatLabel: (TopDeviation) -> String = remember {
        { dev ->
            val countStr = "%,d".format(Locale.US, dev.count).replace(',', ' ')
            "%.3f x %s".format(Math.abs(dev.errorMs) / 1000.0, countStr)
        }
    }
    RangeBar(sortedModes = modeRows, floorFormatting = formatLabel, modeLabelStyle = modeLabelStyle)
}

/*
 * Lays out one stats section and the range-bar overlay drawn beneath it. drawRangeLines and
 * drawRangeLabels read the same list of precomputed RangeBarLayoutItem values, so a tick's line
 * and its label agree on position. assignModesToFloors reduces the early and late deviation lists
 * to the single most frequent entry from each side. StatCard frames any section in a rounded dark
 * card topped by a title row.
 */


// --- Drawing helpers ---

private data class RangeBarLayoutItem(
    val stripFrac: Float,
    val text: String,
    val color: Color,
    val labelW: Float,
    val labelX: Float,
)

/**
 * Each tick sits at stripFrac of the canvas width, and each label centre is labelX + labelW / 2.
 * With width 200 and stripFrac 0.25 the tick is at 50; with labelX 60 and labelW 40 the centre is
 * at 80.
 */
private fun DrawScope.drawRangeLines(
    layout: List<RangeBarLayoutItem>,
    labelMode: Boolean,
) {
    val lineColor = Color.White.copy(alpha = 0.85f)
    /**
     * The stroke is kept at one pixel or more so it never disappears on low-density screens.
     */
    val lineW = 1.dp.toPx().coerceAtLeast(1f)
    /**
     * Every bracket turns horizontally at half the canvas height.
     */
    val midY = size.height * 0.5f

    layout.forEach { item ->
        val tickX = size.width * item.stripFrac
        val labelCx = item.labelX + item.labelW / 2f

        // A Z bracket is drawn when labelMode is set or the label centre is at least one pixel
        // from the tick, as with 80 against 50. Otherwise a single vertical line is drawn.
        if (labelMode || abs(labelCx - tickX) >= 1f) {
            // Z-shaped bracket path.
            drawLine(
                lineColor,
                Offset(tickX, 0f),
                Offset(tickX, midY),
                strokeWidth = lineW,
            )
            drawLine(
                lineColor,
                Offset(tickX, midY),
                Offset(labelCx, midY),
                strokeWidth = lineW,
            )
            drawLine(
                lineColor,
                Offset(labelCx, midY),
                Offset(labelCx, size.height),
                strokeWidth = lineW,
            )
        } else {
            // Center-aligned: just a vertical line through the full height.
            drawLine(
                lineColor,
                Offset(tickX, 0f),
                Offset(tickX, size.height),
                strokeWidth = lineW,
            )
        }
    }
}

private fun DrawScope.drawRangeLabels(
    layout: List<RangeBarLayoutItem>,
    textMeasurer: TextMeasurer,
    baseStyle: TextStyle,
) {
    layout.forEach { item ->
        val measured = textMeasurer.measure(
            text = item.text,
            style = baseStyle.copy(color = item.color),
        )
        // This centres the text vertically. If the text is taller than the canvas, labelY goes
        // negative and the text overflows both edges.
        val labelY = (size.height - measured.size.height) / 2f
        drawText(
            textLayoutResult = measured,
            topLeft = Offset(item.labelX, labelY),
        )
    }
}

// Picks the most frequent early and late deviation and places each on floor 0.
private fun assignModesToFloors(
    topEarly: List<TopDeviation>,
    topLate: List<TopDeviation>,
): List<Pair<Int, TopDeviation>> {
    // maxByOrNull returns null for an empty list. On a tie in count it keeps the first entry.
    val bestEarly = topEarly.maxByOrNull { it.count }
    val bestLate = topLate.maxByOrNull { it.count }
    // listOfNotNull drops a missing side, so the result has zero, one or two pairs, with the early
    // one first. Each pair is on floor 0.
    return listOfNotNull(bestEarly, bestLate).map { 0 to it }
}

/**
 * Shared card shell for stats sections.
 * When [period] is non-empty, shows period label on the right edge of the title row.
 */
@Composable
private fun StatCard(
    title: String,
    period: String = "",
    content: @Composable () -> Unit,
) {
    // The text colour comes from the current Material colour scheme.
    val baseTextColor = getBaseTextColor(MaterialTheme.colorScheme)
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(cardBg)
                .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(
                text = title,
                style = labelStyle(
                    10.sp, FontWeight.SemiBold,
                    baseTextColor.copy(alpha = subtleText)
                ),
            )
            // With the default empty period only the title is shown. Otherwise SpaceBetween pushes
            // the period to the right edge.
            if (period.isNotEmpty()) {
                BasicText(
                    text = period,
                    style = labelStyle(
                        10.sp,
                        color = baseTextColor.copy(alpha = subtleText)
                    ),
                )
            }
        }
        // The caller's content goes below the title row, 10 dp apart through spacedBy.
        content()
    }
}

/*
 * Builds rows and display strings for the stats screen. CardMetricRow puts a label, with an
 * optional note under it, at the start of a full-width row and a value at its end. The format
 * helpers turn raw numbers into text and show an em dash when a value is zero or negative.
 * TreeYearRow passes one year's totals to TreeRow as the unindented top level of the tree, with a
 * bold label.
 */

/**
 * All text colors in the row come from the theme's base text color: the label is drawn at 0.73
 * alpha, the note at the subtleText alpha, and the value at full color unless valueColor is given.
 */
@Composable
private fun CardMetricRow(
    label: String,
    value: String,
    /** [Color.Unspecified] ⇒ использовать базовый цвет текста темы. */
    valueColor: Color = Color.Unspecified,
    note: String? = null,
) {
    val base = MaterialTheme.colorScheme.baseTextColor
    // SpaceBetween pushes the label column to the start and the value to the end of the row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            BasicText(
                label,
                style = labelStyle(size = 11.sp, weight = FontWeight.Medium, color = base.copy(alpha = 0.73f)),
            )
            // Without a note the label column holds one line, so the row stays shorter.
            if (note != null) {
                BasicText(
                    note,
                    style = labelStyle(size = 9.sp, color = base.copy(alpha = subtleText)),
                )
            }
        }
        BasicText(
            value,
            style = metricStyle(
                size = 12.sp,
                weight = FontWeight.Medium,
                color = if (valueColor == Color.Unspecified) base else valueColor,
            ),
        )
    }
}

/** Геометрия уже в `ms`; округляем до целого. */
private fun formatGeomMs(ms: Double, @Suppress("UNUSED_PARAMETER") early: Boolean): String =
    if (ms <= 0.0) "—"
    else ms.roundToInt().toString()

/**
 * Прикиды на 3: попыток в среднем на один правдивый 3 (≈обратная доля, не геом).
 * Большие значения разделяем пробелами (визуально как «тысячи»), суффикс десятых — когда ≥ 1000.
 */
private fun formatAttemptsPerWin(attempts: Int, trueThreeWins: Int): String {
    // Guards the division below, so that zero wins shows a dash instead of an infinite or NaN
    // ratio.
    if (trueThreeWins <= 0) return "—"
    val ratio = attempts.toDouble() / trueThreeWins.toDouble()
    return if (ratio >= 1000.0) {
        val whole = ratio.toLong()
        // The tenth is cut off, not rounded. For example, 12345 attempts over 10 wins gives
        // 1234.5, so whole is 1234 and tenth is 5. This prints "1 234.5".
        val tenth = ((ratio - whole) * 10.0).toLong()
        val grouped = String.format(Locale.US, "%,d", whole).replace(',', ' ')
        "$grouped.$tenth"
    } else {
        // Below 1000 the ratio is rounded to one decimal, so 7 attempts over 2 wins prints "3.5".
        String.format("%.1f", ratio)
    }
}

private fun formatLucky(value: Double): String =
    when {
        // A lucky index of zero or less shows as a dash, and any other value prints with two
        // decimals.
        value <= 0.0 -> "—"
        else -> String.format("%.2f", value)
    }

/**
 * The caller owns the expansion state and passes it in through expanded, then updates it in
 * onClick.
 */
@Composable
private fun TreeYearRow(
    year: Int,
    attempts: Int,
    geomEarlyMs: Double,
    geomLateMs: Double,
    trueThreeWins: Int,
    luckyIndex: Double,
    expanded: Boolean,
    onClick: () -> Unit,
    helpMode: Boolean = false,
) {
    // Строка года — верхний уровень дерева, без отступа.
    TreeRow(
        indent = 0.dp,
        label = year.toString(),
        attempts = attempts,
        geomEarlyMs = geomEarlyMs,
        geomLateMs = geomLateMs,
        trueThreeWins = trueThreeWins,
        luckyIndex = luckyIndex,
        expanded = expanded,
        labelStyle = metricStyle(
            size = 14.sp,
            weight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.baseTextColor,
        ),
        onClick = onClick,
        helpMode = helpMode,
    )
}

/*
 * Renders the three levels of a month → week → day stats tree as thin wrappers over TreeRow, which
 * each row hands its label, attempt count, early and late millisecond figures, win count, lucky
 * index, expanded flag, click handler and helpMode unchanged. The levels differ only in indent and
 * label style, so depth shows as steps of 6dp (12, 18, 24) with smaller, fainter text further
 * down.
 */

/* ── TREE (month → week → day) ── */
@Composable
private fun TreeMonthRow(
    label: String, attempts: Int, geomEarlyMs: Double, geomLateMs: Double,
    trueThreeWins: Int, luckyIndex: Double, expanded: Boolean, onClick: () -> Unit,
    helpMode: Boolean = false
) = TreeRow(
    indent = 12.dp, label = label, attempts = attempts,
    geomEarlyMs = geomEarlyMs, geomLateMs = geomLateMs,
    trueThreeWins = trueThreeWins, luckyIndex = luckyIndex,
    expanded = expanded,
    labelStyle = metricStyle(
        size = 13.sp, weight = FontWeight.Medium,
        color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.90f)
    ),
    onClick = onClick,
    helpMode = helpMode
)

/**
 * Week level, between month and day: 18dp indent, 12.5sp Medium label at alpha 0.84, on the
 * falling 0.90 → 0.84 → 0.78 scale.
 */
@Composable
private fun TreeWeekRow(
    label: String, attempts: Int, geomEarlyMs: Double, geomLateMs: Double,
    trueThreeWins: Int, luckyIndex: Double, expanded: Boolean, onClick: () -> Unit,
    helpMode: Boolean = false
) = TreeRow(
    indent = 18.dp, label = label, attempts = attempts,
    geomEarlyMs = geomEarlyMs, geomLateMs = geomLateMs,
    trueThreeWins = trueThreeWins, luckyIndex = luckyIndex,
    expanded = expanded,
    labelStyle = metricStyle(
        size = 12.5.sp, weight = FontWeight.Medium,
        color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.84f)
    ),
    onClick = onClick,
    helpMode = helpMode
)

/**
 * Day level, the only one that passes thumbUp, a nullable value forwarded to TreeRow as it is. It
 * styles its label with labelStyle rather than metricStyle and sets no font weight.
 */
@Composable
private fun TreeDayRow(
    label: String, attempts: Int, geomEarlyMs: Double, geomLateMs: Double,
    trueThreeWins: Int, luckyIndex: Double, expanded: Boolean, thumbUp: Boolean?,
    onClick: () -> Unit,
    helpMode: Boolean = false
) = TreeRow(
    indent = 24.dp, label = label, attempts = attempts,
    geomEarlyMs = geomEarlyMs, geomLateMs = geomLateMs,
    trueThreeWins = trueThreeWins, luckyIndex = luckyIndex,
    expanded = expanded,
    labelStyle = labelStyle(
        size = 12.sp,
        color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.78f)
    ),
    onClick = onClick, thumbUp = thumbUp,
    helpMode = helpMode
)

/*
 * Draws one session entry of a collapsible stats tree as a clickable column of rows. The top row
 * holds the expand marker, the session number and start time, an optional thumb icon, the lucky
 * label, the early/late average pair and the attempts-per-three-wins figure. Below that sit the
 * play time and win percentage, then an optional quest label and completion badge. When the caller
 * passes expanded as true and the session has attempt bars, the attempt bar section and mini
 * histogram are added. The caller owns the expanded state, and a tap only reports itself through
 * onToggle.
 */

// ── TreeSessionRow ────────────────────────────────────────────────────────────
// Detail layer: PlayTime + result %, quest label; when expanded, AttemptBars and MiniHistogram.

@Composable
private fun TreeSessionRow(
    session: SessionTreeData,
    expanded: Boolean,
    toleranceMs: Double = 0.0,
    onToggle: () -> Unit,
    helpMode: Boolean = false,
) {
    // The base text colour is read once, and most labels below use it at reduced alpha to set how
    // much each one stands out.
    val textColor = MaterialTheme.colorScheme.baseTextColor

    // remember keeps a single SimpleDateFormat across recompositions, so a new formatter is not
    // built on every redraw. startTime is read as epoch milliseconds through Date(Long) and shown
    // as HH:mm in the device locale.
    val startTimeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    val startTimeStr =
        "Session #${session.sessionNumber}  ${startTimeFormat.format(Date(session.startTime))}"

    // Active time, not wall-clock span, feeds the duration text in the second row.
    val playTimeMs = session.activeTimeMs
    // With zero attempts the percentage is 0, which avoids a division by zero. For example, 2 wins
    // in 3 attempts gives 66.67, which roundToInt turns into 67.
    val winPct = if (session.attempts > 0)
        (session.wins.toDouble() / session.attempts * 100).roundToInt() else 0

    // Clicks are disabled in helpMode, so taps there never call onToggle and never change the
    // expansion.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !helpMode, onClick = { onToggle() })
            .padding(start = 36.dp, top = 4.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Row 1: time + lucky | geometry (slash + attempt averages) | attempts per win
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this group all the leftover width, so the fixed-width columns to
            // its right stay aligned from one session row to the next.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The marker only mirrors the expanded parameter and holds no state of its own.
                BasicText(
                    text = if (expanded) "▾ " else "▸ ",
                    style = labelStyle(9.sp, color = textColor.copy(alpha = 0.38f))
                )
                BasicText(
                    text = startTimeStr,
                    style = metricStyle(11.sp, FontWeight.Medium, textColor.copy(alpha = 0.83f))
                )
                // thumbUp is a nullable Boolean. Null hides the icon, true shows it upright in
                // green, and false turns it 180 degrees and tints it grey.
                if (session.thumbUp != null) {
                    Icon(
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .size(11.dp)
                            .graphicsLayer { rotationZ = if (session.thumbUp == true) 0f else 180f },
                        painter = painterResource(R.drawable.ic_thumb_up),
                        tint = if (session.thumbUp == true) resultGreenColor else Color(0xFFB8B8B8)
                    )
                }
            }
            // Any lucky index of zero or less is shown as a small, faded "no luck" instead of a
            // number. Only positive values go through formatLucky at full size and colour.
            val luckyVal = session.luckyIndex()
            val noLucky  = luckyVal <= 0.0
            val luckyLabel = if (noLucky) "no luck" else formatLucky(luckyVal)
            val luckyColor = if (noLucky) textColor.copy(alpha = subtleText) else textColor
            val luckySize  = if (noLucky) 8.sp else 11.sp
            BasicText(
                text = luckyLabel,
                modifier = Modifier.width(TREE_COL_LUCKY),
                style = metricStyle(luckySize, FontWeight.Normal, luckyColor)
                    .copy(textAlign = TextAlign.Center),
                maxLines = 1
            )
            // Геометрия средних: раздельная ширина левого/правого сегмента.
            SlashCell(
                leftText    = formatGeomMs(session.geomEarlyMs(), early = true),
                rightText   = formatGeomMs(session.geomLateMs(),  early = false),
                leftStyle   = metricStyle(11.sp, FontWeight.Normal,
                                  resultRedColor.copy(alpha = 0.90f)),
                slashStyle  = metricStyle(11.sp, FontWeight.Normal,
                                  textColor.copy(alpha = 0.48f)),
                rightStyle  = metricStyle(11.sp, FontWeight.Normal,
                                  resultBlueColor.copy(alpha = 0.90f)),
                leftW       = TREE_EL_LEFT_W,
                slashW      = TREE_EL_SLASH_W,
                rightW      = TREE_EL_RIGHT_W,
            )
            // Attempts-per-3-win: число попыток на тройку
            val attPerWinLabel = formatAttemptsPerWin(session.attempts, session.trueThreeWins())
            // The fixed width TREE_COL_ATT4WIN keeps this value centred in the same column on
            // every row. The figure counts all attempts against the wins that trueThreeWins
            // reports.
            BasicText(
                text = attPerWinLabel,
                modifier = Modifier.width(TREE_COL_ATT4WIN),
                style = labelStyle(11.sp, color = textColor.copy(alpha = 0.58f))
                    .copy(textAlign = TextAlign.Center)
            )
        }

        // Row 2: PlayTime + result
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The time comes from activeTimeMs and is formatted by formatDuration.
            BasicText(
                text = formatDuration(playTimeMs),
                style = metricStyle(10.sp, FontWeight.Normal, textColor.copy(alpha = 0.48f))
            )
            // The percentage comes from winPct above, so a session with no attempts shows 0%.
            BasicText(
                text = "${winPct}% ✓",
                style = metricStyle(10.sp, FontWeight.Medium, resultGreenColor.copy(alpha = 0.85f))
            )
        }

        // Row 3: quest label — только если не 0/0
        if (session.questLevelId > 0 || session.questTaskId > 0) {
            // The label appears when either id is positive. It shows both ids even when one of
            // them is zero.
            BasicText(
                text = "LVL ${session.questLevelId}  •  task ${session.questTaskId}",
                style = labelStyle(9.sp, color = textColor.copy(alpha = 0.43f))
            )
        }

        // Row 4: quest completion badge
        if (session.isQuestComplete) {
            // The badge depends only on isQuestComplete, not on the quest ids shown above it.
            BasicText(
                text = "👑 Done! Level up",
                style = labelStyle(10.sp, FontWeight.SemiBold, Color(0xFFFFD700))
            )
        }

        // AttemptBars and MiniHistogram — only when the session is expanded.
        if (expanded && session.attemptBars.isNotEmpty()) {
            // Details need both expanded and a non-empty attemptBars list. An expanded session
            // with no bars shows no extra content.
            Spacer(modifier = Modifier.height(4.dp))
            AttemptBarsSection(session.attemptBars)
            Spacer(modifier = Modifier.height(8.dp))
            // The histogram draws from the same bar list as the section above, along with
            // toleranceMs, which defaults to 0.0 when the caller does not pass one.
            MiniHistogram(
                session.attemptBars,
                toleranceMs
            )
            Spacer(modifier = Modifier.height(4.dp))
        }
    }
}

/*
 * Draws timing-error visuals for attempts on a Compose canvas: one horizontal bar per attempt
 * showing its signed error from a center line, and a small histogram of errors across many
 * attempts. Both map error magnitudes onto a symmetric range whose half-width is at least 1 ms.
 * drawAttemptBar runs inside a caller's canvas and takes the shared scale maximum and an optional
 * pre-measured label. MiniHistogram buckets the errors itself. In both, wins are green, negative
 * errors red and positive errors blue.
 */

/**
 * Maps maxAbsMs to half the width; e.g. w=200, maxAbsMs=50, errorMs=-25 gives fraction 0.5 and a
 * 50 px red bar from x=50 to the center at 100, while errors beyond maxAbsMs clamp to the full
 * half-width.
 */
private fun DrawScope.drawAttemptBar(
    maxAbsMs: Double,
    bar: AttemptBarData,
    textColor: Color,
    measuredText: TextLayoutResult?,
    bgColor: Color,
) {
    val w = size.width
    val h = size.height
    val cx = w / 2f
    val cy = h / 2f

    // The 1.0 floor keeps the divisor positive when maxAbsMs is zero or negative.
    val scaleMax = maxAbsMs.coerceAtLeast(1.0)
    val fraction = (abs(bar.errorMs) / scaleMax).coerceIn(0.0, 1.0).toFloat()
    val barLen = cx * fraction
    val barH = 2.dp.toPx()
    val dotR = 3.5f.dp.toPx()
    val textGap = 3.dp.toPx()
    val cornerR = CornerRadius(barH / 2f)

    // center marker line — subtle
    drawLine(
        color = textColor.copy(alpha = 0.12f),
        start = Offset(cx, 0f),
        end = Offset(cx, h),
        strokeWidth = 0.8f.dp.toPx(),
    )

    // Wins are checked first, so a win draws only the dot, never a bar or label, whatever the sign
    // of errorMs; a non-win with errorMs of exactly 0 falls to the blue branch with a zero-length
    // bar.
    if (bar.isWin) {
        // win — solid green dot at center
        drawCircle(color = resultGreenColor, radius = dotR, center = Offset(cx, cy))
    } else if (bar.errorMs < 0) {
        // negative error — red bar left of center
        drawRoundRect(
            color = resultRedColor,
            topLeft = Offset(cx - barLen, cy - barH / 2f),
            size = Size(barLen, barH),
            cornerRadius = cornerR,
        )
        if (measuredText != null) {
            val tw = measuredText.size.width.toFloat()
            val th = measuredText.size.height.toFloat()
            // When the label would cross x=0, it moves to just right of the bar tip, capped so its
            // right edge stays at the center; e.g. cx=100, barLen=90, gap=3, tw=20 gives -13, then
            // min(13, 80)=13.
            var margin = (cx - barLen - textGap - tw) // left of the bar end
            if (margin < 0) { // if text not fits then draw on right side
                margin = (cx - barLen + textGap).coerceAtMost(cx - tw)
            }
            val y = cy - th / 2f
            // A 1 px padded background rect hides the bar and center line behind the label.
            drawRect(color = bgColor, topLeft = Offset(margin - 1f, y - 1f), size = Size(tw + 2f, th + 2f))
            drawText(measuredText, topLeft = Offset(margin, y))
        }
    } else {
        // positive error — blue bar right of center
        drawRoundRect(
            color = resultBlueColor,
            topLeft = Offset(cx, cy - barH / 2f),
            size = Size(barLen, barH),
            cornerRadius = cornerR,
        )
        if (measuredText != null) {
            val tw = measuredText.size.width.toFloat()
            val th = measuredText.size.height.toFloat()
            var margin = (cx + barLen + textGap) // right of the bar end
            if (margin + tw > w) { // if text not fits then draw on left side
                // Mirror of the negative case; coerceAtLeast(cx) keeps the label's left edge at or
                // past the center line.
                margin = (cx + barLen - textGap - tw).coerceAtLeast(cx)
            }
            val y = cy - th / 2f
            drawRect(color = bgColor, topLeft = Offset(margin - 1f, y - 1f), size = Size(tw + 2f, th + 2f))
            drawText(measuredText, topLeft = Offset(margin, y))
        }
    }
}

// ── Distribution histogram ──
// NUM_BUCKETS equal buckets covering [-scaleMax, +scaleMax]; empty buckets are not drawn.
// Only compose if >= 2 data points.

private const val NUM_BUCKETS = 71

@Composable
private fun MiniHistogram(bars: List<AttemptBarData>, toleranceMs: Double = 0.0) {
    if (bars.size < 2) return
    val textColor = MaterialTheme.colorScheme.baseTextColor
    val errors = bars.map { it.errorMs }
    val minE = errors.min()
    val maxE = errors.max()
    // Returns nothing when the spread is under 1 ms, where all bars would land in one or two
    // buckets.
    if (maxE - minE < 1.0) return // all errors nearly identical — no useful distribution

    // symmetric range around center
    val scaleMax = maxOf(abs(minE), abs(maxE)).coerceAtLeast(1.0)
    val rangeMin = -scaleMax
    // e.g. scaleMax=71 gives 71 buckets each 2 ms wide, spanning -71 to +71.
    val bucketW = 2.0 * scaleMax / NUM_BUCKETS

    val counts = IntArray(NUM_BUCKETS)
    val wins = IntArray(NUM_BUCKETS)
    for (bar in bars) {
        // With rangeMin=-71 and bucketW=2, errorMs=0 maps to 35.5, truncated to 35, the middle
        // bucket; errorMs=+71 maps to 71 and is clamped into the last bucket, 70.
        val idx = ((bar.errorMs - rangeMin) / bucketW).toInt().coerceIn(0, NUM_BUCKETS - 1)
        counts[idx]++
        if (bar.isWin) wins[idx]++
    }
    val maxCount = counts.max().coerceAtLeast(1)

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        val labelStyle = labelStyle(
            size = 8.sp,
            color = textColor.copy(alpha = 0.25f),
        )
        // Fixed-width label, so the weighted Canvas gets the rest of the row.
        BasicText("distribution", modifier = Modifier.width(64.dp), style = labelStyle)
        Canvas(
            modifier = Modifier
                .weight(1f)
                .height(30.dp),
        ) {
            val w = size.width
            // slot width per bucket
            val slotW = w / NUM_BUCKETS
            // The drawn bar width is 60% of the slot, held between 0.5 dp and 3 dp.
            val barW = (0.6f * slotW).coerceIn(0.5f.dp.toPx(), 3.dp.toPx())
            val cornerR = CornerRadius(1.5f.dp.toPx())

            // center mark
            drawLine(
                color = Color.White.copy(alpha = 0.15f),
                start = Offset(w / 2f, 0f),
                end = Offset(w / 2f, size.height),
                strokeWidth = 1.dp.toPx(),
            )

            for (i in 0 until NUM_BUCKETS) {
                val c = counts[i]
                if (c == 0) continue
                // Heights are relative to the fullest bucket, which reaches 90% of the canvas;
                // bars grow up from the bottom.
                val h = (c.toFloat() / maxCount) * size.height * 0.9f
                val y = size.height - h
                // bucket center in ms
                val bucketCenter = rangeMin + (i + 0.5) * bucketW
                val inTolerance = toleranceMs > 0 && abs(bucketCenter) <= toleranceMs
                // Any win in a bucket makes it green; the tolerance band applies only when
                // toleranceMs is positive and the bucket center lies within it.
                val barColor = when {
                    wins[i] > 0 -> resultGreenColor
                    inTolerance -> resultGreenColor
                    bucketCenter < 0 -> resultRedColor
                    else -> resultBlueColor
                }
                // Centers the bar in its slot and clamps it so it never spills past either canvas
                // edge.
                val x = (i * slotW + (slotW - barW) / 2f).coerceIn(0f, w - barW)
                drawRoundRect(
                    color = barColor.copy(alpha = 0.9f),
                    topLeft = Offset(x, y),
                    size = Size(barW, h),
                    cornerRadius = cornerR,
                )
            }
        }
    }
}

/*
 * Draws a compact sparkline of fractional values with the max and min shown as percentages on the
 * left, up to three x-axis labels below, and a one-entry legend. The min, max and a floored range
 * are computed once here and passed, with the raw values and the Canvas draw scope, to
 * drawPaceSparklineAxes, which draws the chart body. The legend swatch is drawn by
 * drawPaceSparklineMarker in the same line colour. Nothing is emitted when fewer than two values
 * are given.
 */

/**
 * Mini sparkline chart for pace history (oldest→newest).
 *
 * Overlaid line: efficiency.
 * Y-axis: value range, shown as percentages.
 * X-axis: labels from [xLabels] (oldest left, newest right).
 * Y-axis ticks: max / min rendered in the base text colour at reduced opacity.
 */
@Composable
private fun PaceSparklineChart(
    values: List<Float>,
    lineColor: Color,
    xLabels: List<String> = emptyList()
) {
    // Returning early keeps min() and max() below from throwing on an empty list, and ensures
    // there are at least two points to join.
    if (values.size < 2) return
    val textColor = getBaseTextColor(MaterialTheme.colorScheme)
    val axisAlpha = 0.25f
    // The same width sizes the label column, the spacer in the x-axis row and the legend's start
    // padding, so all three rows line up with the chart's left edge.
    val yAxisWidth = 44.dp
    val chartHeight = 60.dp
    val vStart = values.min()
    val vEnd = values.max()
    // The floor keeps the span positive when every value is equal, e.g. [0.5, 0.5] gives 0.001
    // rather than 0.
    val range = (vEnd - vStart).coerceAtLeast(0.001f)
    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
        // Row 1: Y-axis labels + chart Canvas
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Left Y-axis labels (max top, min bottom)
            Column(
                modifier = Modifier.width(yAxisWidth).height(chartHeight),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                // Values are treated as fractions, so a max of 0.873 reads "87.3%"; String.format
                // uses the default locale, so the decimal separator can vary.
                BasicText(
                    text = String.format("%.1f%%", vEnd * 100),
                    style = labelStyle(8.sp, color = textColor.copy(alpha = 0.53f))
                )
                // SpaceBetween in the fixed-height column pins this min label to the bottom edge
                // and the max label to the top.
                BasicText(
                    text = String.format("%.1f%%", vStart * 100),
                    style = labelStyle(8.sp, color = textColor.copy(alpha = 0.53f))
                )
            }
            // Canvas: sparkline
            Canvas(modifier = Modifier.weight(1f).height(chartHeight)) {
                // The full values list is handed over, and drawPaceSparklineAxes draws inside the
                // Canvas bounds.
                drawPaceSparklineAxes(vStart, vEnd, range, textColor, axisAlpha, values, lineColor)
            }
        }
        // Row 2: X-axis labels
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Spacer matching Y-axis width for alignment
            Spacer(modifier = Modifier.width(yAxisWidth))
            // X-axis labels: oldest(start=left), middle(center), newest(end=right)
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // At most three labels: first, middle, last
                val labels = if (xLabels.size <= 3) xLabels else listOf(xLabels.first(), xLabels[xLabels.size / 2], xLabels.last())
                // Longer label lists are cut to first, middle and last: five labels a..e give a, c
                // (index 5/2 = 2), e; four give indices 0, 2, 3.
                if (labels.isNotEmpty()) {
                    labels.forEach { label ->
                        BasicText(
                            text = label,
                            style = labelStyle(
                                8.sp,
                                color = textColor.copy(alpha = 0.43f)
                            )
                        )
                    }
                } else {
                    // With no labels supplied, two generic end labels mark the oldest (left) and
                    // newest (right) sides.
                    BasicText(
                        text = "older",
                        style = labelStyle(8.sp, color = textColor.copy(alpha = 0.43f))
                    )
                    BasicText(
                        text = "now",
                        style = labelStyle(8.sp, color = textColor.copy(alpha = 0.43f))
                    )
                }
            }
        }
        // Row 3: Legend
        Row(
            modifier = Modifier.padding(start = yAxisWidth),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An 8dp square swatch whose look comes from drawPaceSparklineMarker, keyed to the
            // line colour.
            Canvas(modifier = Modifier.width(8.dp).height(8.dp)) {
                drawPaceSparklineMarker(lineColor)
            }
            BasicText(
                text = "efficiency",
                style = labelStyle(8.sp, color = lineColor.copy(alpha = 0.7f))
            )
        }
    }
}

/*
 * Draws small pace charts and formats the text for a stats screen. drawPaceSparklineAxes plots a
 * nullable series inside the current canvas, with a padded vertical band, a zero line, axes, a
 * polyline broken at gaps and a marker on the last point. Callers supply minV, maxV and a nonzero
 * range. TrendSparkline is a self-contained composable that scales a non-null series itself.
 * DeviationRow uses formatMs and fmtFold to show a DeviationProfile's median offset and spread on
 * one line.
 */

// ─────────────────────────────────────────────────────────────────────────────
// Detailed pace sparklines
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Draw a sparkline inside the already open [DrawScope] with:
 * - zero line at the correct y position
 * - vertical and horizontal axis lines at the edges
 * - the series polyline
 * - a marker on the last non-null point
 */
private fun DrawScope.drawPaceSparklineAxes(
    minV: Float,
    maxV: Float,
    range: Float,
    textColor: Color,
    axisAlpha: Float,
    values: List<Float?>,
    lineColor: Color,
) {
    val w = size.width
    val h = size.height
    // Values map into the band from pad to h - pad, so points and the marker stay off the top and
    // bottom edges.
    val pad = 6.dp.toPx()

    // Zero line.
    val zeroFraction = if (minV < 0f && maxV > 0f) (-minV / range) else -1f
    // zeroFraction is -1 unless the series straddles zero. For example, minV -2 and maxV 6 with
    // range 8 give 0.25, a quarter of the padded band above its bottom.
    if (zeroFraction in 0f..1f) {
        val zy = h - pad - (h - pad * 2f) * zeroFraction
        drawLine(
            color = textColor.copy(alpha = 0.15f),
            start = Offset(0f, zy),
            end = Offset(w, zy),
            strokeWidth = 1.dp.toPx(),
        )
    }

    // Axis lines.
    // Left vertical line (y-axis).
    drawLine(textColor.copy(alpha = axisAlpha), Offset(0f, 0f), Offset(0f, h), 1.dp.toPx())
    // Bottom horizontal line (x-axis).
    drawLine(textColor.copy(alpha = axisAlpha), Offset(0f, h), Offset(w, h), 1.dp.toPx())

    // Series line; a null value breaks the line.
    val path = Path()
    var pathStarted = false
    values.forEachIndexed { i, v ->
        if (v == null) { pathStarted = false; return@forEachIndexed }
        // Indices spread across the full width. With 5 values and w = 100, x is 0, 25, 50, 75,
        // 100. A lone value is centred.
        val x = if (values.size > 1) i * w / (values.size - 1) else w / 2f
        // v = minV lands at h - pad and v = maxV at pad.
        val y = h - pad - (v - minV) / range * (h - pad * 2)
        if (!pathStarted) { path.moveTo(x, y); pathStarted = true }
        else path.lineTo(x, y)
    }
    drawPath(path, lineColor, style = Stroke(1.5f.dp.toPx(), cap = StrokeCap.Round))

    // Last-point marker.
    val lastRealIdx = values.indexOfLast { it != null }
    // indexOfLast returns -1 for an empty or all-null list, so no marker is drawn.
    if (lastRealIdx >= 0) {
        val v = values[lastRealIdx]!!
        val lx = if (values.size > 1) lastRealIdx * w / (values.size - 1) else w / 2f
        val ly = h - pad - (v - minV) / range * (h - pad * 2)
        drawCircle(lineColor, 3.dp.toPx(), Offset(lx, ly))
    }
}

/** Draw a filled circle centred in the canvas. */
private fun DrawScope.drawPaceSparklineMarker(lineColor: Color) {
    // A radius of half the shorter side makes the circle span the canvas's smaller dimension.
    drawCircle(lineColor, (minOf(size.width, size.height)) / 2f)
}

@Composable
private fun TrendSparkline(values: List<Float>, color: Color) {
    // A series needs two points to form a line, and the x step divides by size - 1.
    if (values.size < 2) return
    Canvas(Modifier.fillMaxWidth().height(28.dp)) {
        val minV  = values.min(); val maxV = values.max()
        // The floor keeps a flat series from dividing by zero. Such a series is drawn along the
        // bottom margin.
        val range = (maxV - minV).coerceAtLeast(0.001f)
        val w = size.width; val h = size.height
        val path = Path()
        values.forEachIndexed { i, v ->
            val x = i * w / (values.size - 1)
            // Points fill the middle 85% of the height: minV maps to 0.925h and maxV to 0.075h.
            val y = h - ((v - minV) / range) * h * 0.85f - h * 0.075f
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color, style = Stroke(1.5f.dp.toPx(), cap = StrokeCap.Round))
        // The last index maps to x = w, so the marker sits at the right edge.
        val lx = w; val ly = h - ((values.last() - minV) / range) * h * 0.85f - h * 0.075f
        drawCircle(color, 3.dp.toPx(), Offset(lx, ly))
    }
}

/**
 * Turns a percentage into a factor, so 50 gives "÷1.5". Zero or negative gives "—", and anything
 * above 999 gives "÷>10".
 */
private fun fmtFold(pct: Double): String = when {
    pct <= 0   -> "—"
    pct > 999  -> "÷>10"
    else       -> "÷%.1f".format(1.0 + pct / 100.0)
}

@Composable
private fun DeviationRow(label: String, profile: DeviationProfile, labelColor: Color, textColor: Color, negated: Boolean = false) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        BasicText(label, style = labelStyle(11.sp, FontWeight.Medium, labelColor))
        // Negation changes only the shown value. The zero test on the next line still reads the
        // raw median.
        val displayMedian = if (negated) -profile.medianMs else profile.medianMs
        val txt = if (profile.medianMs != 0.0) "${formatMs(displayMedian)}  ${fmtFold(profile.stdPct)}" else "—"
        BasicText(txt, style = metricStyle(12.sp, FontWeight.Medium, textColor.copy(alpha = 0.88f)))
    }
}

private fun formatMs(ms: Double): String {
    val sign = if (ms < 0) "−" else "+"
    val abs = kotlin.math.abs(ms)
    // For example, -1500 gives "−1.50s" and 250 gives "+250ms". Zero shows as "+0ms".
    return if (abs >= 1000) "$sign%.2fs".format(abs / 1000) else "$sign%.0fms".format(abs)
}

private fun formatDuration(ms: Long): String {
    if (ms <= 0L) return "—"
    val s = ms / 1000L; val h = s / 3600L; val m = (s % 3600L) / 60L; val sec = s % 60L
    // For example, 3723000 gives "1h 02m 03s" and 65000 gives "1m 05s". Positive values under a
    // second show "0m 00s".
    return if (h > 0L) "${h}h %02dm %02ds".format(m, sec) else "%dm %02ds".format(m, sec)
}

/*
 * Groups play sessions into a Year → Month → Week → Day tree for the stats screen and computes
 * attempt totals and four miss and hit metrics for every node. The private helpers work only on
 * attempt bars, so each level gathers the bars of its own sessions and recomputes the metrics
 * rather than combining child results. buildTree reuses one Calendar for every grouping step, and
 * each step sets the time or date before reading a field, so those steps must run in sequence.
 * Every level is sorted newest first.
 */

/**
 * Values of zero or below are dropped, and an empty result gives 0.0. The mean is taken through
 * logs, so 2 and 8 give exp((ln 2 + ln 8) / 2) = 4.0.
 */
private fun geometricMean(values: List<Double>): Double {
    val valid = values.filter { it > 0.0 }
    if (valid.isEmpty()) return 0.0
    var logSum = 0.0
    for (v in valid) logSum += ln(v)
    return exp(logSum / valid.size)
}

/**
 * Uses only lost attempts with negative error, taken as positive magnitudes.
 */
private fun geomEarlyMsOf(bars: List<AttemptBarData>): Double =
    geometricMean(bars.filter { !it.isWin && it.errorMs < 0.0 }.map { abs(it.errorMs) })

/**
 * Uses only lost attempts with positive error.
 */
private fun geomLateMsOf(bars: List<AttemptBarData>): Double =
    geometricMean(bars.filter { !it.isWin && it.errorMs > 0.0 }.map { it.errorMs })

/**
 * Counts every bar, won or not, whose absolute error is under half its accuracy window. Accuracy 2
 * means under 5, accuracy 3 under 0.5, and any other value under 50.
 */
private fun trueThreeWinsOf(bars: List<AttemptBarData>): Int =
    bars.count { bar ->
        val windowMs = when (bar.accuracy) { 2 -> 10.0; 3 -> 1.0; else -> 100.0 }
        abs(bar.errorMs) < windowMs / 2.0
    }

internal fun luckyIndexOf(bars: List<AttemptBarData>): Double {
    if (bars.isEmpty()) return 0.0
    val errs = bars.map { it.errorMs }.sorted()
    // These are the 3rd and 97th percentile positions, clamped into the list. With 10 bars, loIdx
    // is 0 and hiIdx is 9.
    val loIdx = (errs.size * 0.03).toInt().coerceIn(0, errs.size - 1)
    val hiIdx = (errs.size * 0.97).toInt().coerceIn(0, errs.size - 1)
    // The difference between the two percentiles spans the trimmed error range, even when both
    // fall on the same side of zero.
    val range = errs[hiIdx] - errs[loIdx]
    val slotMs      = 1.0
    // Gives the number of 1 ms outcome slots, never fewer than 2. A range of 20.4 gives 20 + 1 =
    // 21.
    val outcomeSlots = (range / slotMs).toLong().coerceAtLeast(1) + 1
    val dispersion  = 1.0 / outcomeSlots.toDouble()
    val luckyWins   = bars.count { abs(it.errorMs) < slotMs / 2.0 }
    val empirical   = luckyWins.toDouble() / bars.size
    // Compares the observed share of hits within 0.5 ms with the chance of landing in one slot.
    // With 3 of 30 bars and 21 slots, the index is 0.1 / (1/21) = 2.1.
    return if (dispersion > 0.0) empirical / dispersion else 0.0
}

/**
 * These apply the helpers to the bars of a single session.
 */
private fun SessionTreeData.geomEarlyMs(): Double = geomEarlyMsOf(attemptBars)
private fun SessionTreeData.geomLateMs():  Double = geomLateMsOf(attemptBars)
private fun SessionTreeData.trueThreeWins(): Int  = trueThreeWinsOf(attemptBars)
private fun SessionTreeData.luckyIndex():    Double = luckyIndexOf(attemptBars)

// ══════════════════════════════════════════════════════════════════════════════
// buildTree — побудова повного дерева (Year → Month → Week → Day)
// ══════════════════════════════════════════════════════════════════════════════

/**
 * Формує повне дерево сесій, згруповане за Year → Month → Week → Day.
 * Тижні будуються з уже готових вузлів днів місяця.
 */
private fun buildTree(sessions: List<SessionTreeData>): List<SessionYearNode> {
    // Uses the default time zone and locale, so the year, month, day and week boundaries follow
    // the device settings.
    val cal = Calendar.getInstance()

    // Групуємо за YEAR
    return sessions.groupBy { s ->
        cal.timeInMillis = s.startTime
        cal.get(Calendar.YEAR)
    }.map { (year, yearSessions) ->
        // Групуємо за Calendar.MONTH (0–11)
        val months = yearSessions.groupBy { s ->
            cal.timeInMillis = s.startTime
            cal.get(Calendar.MONTH)
        }.map { (month, monthSessions) ->
            // Групуємо за DAY_OF_MONTH
            val days = monthSessions.groupBy { s ->
                cal.timeInMillis = s.startTime
                cal.get(Calendar.DAY_OF_MONTH)
            }.map { (day, daySessions) ->
                cal.set(year, month, day)
                val dow  = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH)
                // Builds labels such as "Mon 05".
                val label = "$dow ${"%02d".format(day)}"
                val bars = daySessions.flatMap { it.attemptBars }
                SessionDayNode(
                    day              = day,
                    label            = label,
                    sessions         = daySessions,
                    totalAttempts    = daySessions.sumOf { it.attempts },
                    totalWins        = daySessions.sumOf { it.wins },
                    geomEarlyMs      = geomEarlyMsOf(bars),
                    geomLateMs       = geomLateMsOf(bars),
                    trueThreeWins    = trueThreeWinsOf(bars),
                    luckyIndex       = luckyIndexOf(bars)
                )
            }
                // Найновіший день — перший у списку
                .sortedByDescending { it.day }

            // If no month name is found, the numeric fallback uses the zero-based month.
            cal.set(year, month, 1)
            val mName = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH)
                ?: "Month $month"
            val bars = monthSessions.flatMap { s ->
                s.attemptBars
            }

            // Групуємо дні місяця за WEEK_OF_YEAR
            val weeks = days.groupBy { d ->
                cal.set(year, month, d.day)
                cal.get(Calendar.WEEK_OF_YEAR)
            }.map { (weekOfYear, weekDays) ->
                val sortedDays = weekDays.sortedByDescending { it.day }
                val minDay = weekDays.minOf { it.day }
                val maxDay = weekDays.maxOf { it.day }
                // A week with one day is labelled "5", and one with several days "3–9".
                val label = if (minDay == maxDay) "$minDay" else "$minDay–$maxDay"
                val weekBars = weekDays.flatMap { d ->
                    d.sessions.flatMap { s -> s.attemptBars }
                }
                SessionWeekNode(
                    weekOfYear       = weekOfYear,
                    label            = label,
                    days             = sortedDays,
                    totalAttempts    = weekDays.sumOf { it.totalAttempts },
                    totalWins        = weekDays.sumOf { it.totalWins },
                    geomEarlyMs      = geomEarlyMsOf(weekBars),
                    geomLateMs       = geomLateMsOf(weekBars),
                    trueThreeWins    = trueThreeWinsOf(weekBars),
                    luckyIndex       = luckyIndexOf(weekBars)
                )
            }
                // Найновіший тиждень — перший
                .sortedByDescending { it.days.maxOf { d -> d.day } }

            SessionMonthNode(
                month            = month,
                label            = mName,
                weeks            = weeks,
                totalAttempts    = days.sumOf { it.totalAttempts },
                totalWins        = days.sumOf { it.totalWins },
                geomEarlyMs      = geomEarlyMsOf(bars),
                geomLateMs       = geomLateMsOf(bars),
                trueThreeWins    = trueThreeWinsOf(bars),
                luckyIndex       = luckyIndexOf(bars)
            )
        }
            // Найновіший місяць — перший (Calendar.MONTH: 0=Jan … 11=Dec)
            .sortedByDescending { it.month }

        // The year's bars come straight from its sessions, the same set that its months hold
        // between them.
        val yearBars = yearSessions.flatMap { s ->
            s.attemptBars
        }
        SessionYearNode(
            year             = year,
            months           = months,
            totalAttempts    = months.sumOf { it.totalAttempts },
            totalWins        = months.sumOf { it.totalWins },
            geomEarlyMs      = geomEarlyMsOf(yearBars),
            geomLateMs       = geomLateMsOf(yearBars),
            trueThreeWins    = trueThreeWinsOf(yearBars),
            luckyIndex       = luckyIndexOf(yearBars)
        )
    }.sortedByDescending { it.year }
}

/*
 * Draws one row of a collapsible stats tree: a label with a caret and an optional thumb marker,
 * followed by three fixed-width metric columns for the lucky index, the early/late millisecond
 * pair and attempts per win. The row holds no state of its own. The caller supplies `expanded` and
 * reacts to `onClick`, so toggling only shows up after the caller recomposes with a new value.
 * `indent` shifts only the start of the row, which means deeper rows lose label space while their
 * metric columns stay aligned with shallower ones.
 */

/**
 * A null `thumbUp` hides the marker. `true` gives a green upright thumb and `false` a grey,
 * inverted one.
 */
@Composable
private fun TreeRow(
    indent: Dp,
    label: String,
    attempts: Int,
    geomEarlyMs: Double,
    geomLateMs: Double,
    trueThreeWins: Int,
    luckyIndex: Double,
    expanded: Boolean,
    labelStyle: TextStyle,
    onClick: () -> Unit,
    thumbUp: Boolean? = null,
    helpMode: Boolean = false,
) {
    // A triangle glyph in the label cell shows the expanded state; the row is clickable
    // except in help mode.
    val textColor = getBaseTextColor(MaterialTheme.colorScheme)
    // `clickable` comes before `padding`, so the indent and the vertical padding are part of the
    // touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !helpMode, onClick = { onClick() })
            .padding(start = indent, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the label all width left over after the fixed-width cells, so the metric
        // columns line up across rows whatever the label length.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val caret = if (expanded) "▾ " else "▸ "
            // The caret reuses the label style with its colour at 60% alpha, so it reads dimmer
            // than the label text.
            BasicText(text = caret, style = labelStyle.copy(color = labelStyle.color.copy(alpha = 0.6f)))
            BasicText(text = label, style = labelStyle)
            if (thumbUp != null) {
                Icon(
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .size(11.dp)
                        // Thumbs-down is the thumb-up icon turned upside down.
                        .graphicsLayer { if (!thumbUp) this.rotationZ = 180f },
                    painter = painterResource(R.drawable.ic_thumb_up),
                    tint = if (thumbUp) resultGreenColor else Color(0xFFB8B8B8),
                )
            }
        }
        // Values of zero or below are dimmed to `subtleText` alpha. For example, 0.0 is dimmed
        // while 0.1 uses the full text colour.
        val luckyColor = if (luckyIndex <= 0.0) textColor.copy(alpha = subtleText) else textColor
        BasicText(
            text = formatLucky(luckyIndex),
            modifier = Modifier.width(TREE_COL_LUCKY),
            style = metricStyle(11.sp, FontWeight.Normal, luckyColor).copy(textAlign = TextAlign.Center),
        )
        // Each part of the pair has its own fixed width, so the slashes sit in one vertical line
        // across rows. Early is shown in red and late in blue.
        SlashCell(
            leftText = formatGeomMs(geomEarlyMs, early = true),
            rightText = formatGeomMs(geomLateMs, early = false),
            leftStyle = metricStyle(11.sp, FontWeight.Normal, resultRedColor.copy(alpha = 0.9f)),
            slashStyle = metricStyle(11.sp, FontWeight.Normal, textColor.copy(alpha = 0.48f)),
            rightStyle = metricStyle(11.sp, FontWeight.Normal, resultBlueColor.copy(alpha = 0.9f)),
            leftW = TREE_EL_LEFT_W, slashW = TREE_EL_SLASH_W, rightW = TREE_EL_RIGHT_W,
        )
        BasicText(
            text = formatAttemptsPerWin(attempts, trueThreeWins),
            modifier = Modifier.width(TREE_COL_ATT4WIN),
            style = metricStyle(11.sp, FontWeight.Normal, textColor.copy(alpha = 0.58f)).copy(textAlign = TextAlign.Center),
        )
    }
}

/*
 * Renders the stats screen's list of attempt rows, each showing the attempt number, its duration
 * and a canvas bar scaled against the largest absolute error in the list. AttemptBarsSection
 * computes that shared scale once and passes it to every AttemptBarRow. Each row picks a result
 * color, formats the duration and the signed error text, measures that text and hands it all to
 * drawAttemptBar inside the canvas. Two small helpers forward a toggle callback and flip a
 * graphics layer for sessions marked thumbs-down.
 */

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
