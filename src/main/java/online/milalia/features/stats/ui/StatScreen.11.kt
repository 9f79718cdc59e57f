/*
 * Draws the stats-screen header bar: a dark rounded row holding a balance gauge, five equal-width
 * period choices and a round help toggle. The caller owns the state: it passes the selected period
 * and help flag in, gets taps back through onSelect and onHelpClick, and must update those inputs
 * for the highlight or glyph to change. The help circle reports its bounds in the root on every
 * layout pass through onQuestionRect, so the caller can place help content against it and may get
 * the same rect more than once. Gauge values come from a LocalStorageService looked up in the
 * current Koin scope.
 */
package online.milalia.features.stats.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.milalia.core.data.LocalStorageService
import online.milalia.core.utils.PeriodFilter
import online.milalia.ui_lib.BalanceGauge
import online.milalia.ui_theme.accentColor
import online.milalia.ui_theme.baseTextColor
import org.koin.compose.currentKoinScope

/**
 * Fixed dark fill for the whole pill, taken from no theme, so it stays the same under any color
 * scheme.
 */
private val cardBg = Color(0xFF1A1A1A)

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
