/*
 * Renders the period selector as a single rounded row: a balance gauge fed from the injected
 * storage service, then one tappable segment for every PeriodFilter entry, then a circular help
 * button. The caller owns the selection. Each entry is only compared with `selected`, and taps go
 * out through onSelect, so the highlight moves only when the caller passes a new value. The help
 * button reports its window bounds on every layout pass so the caller can anchor an overlay to it.
 */
package ru.velterel.timemvp.features.stats.ui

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.koin.compose.koinInject
import ru.velterel.timemvp.core.data.LocalStorageService
import ru.velterel.timemvp.core.utils.PeriodFilter
import ru.velterel.timemvp.ui_lib.BalanceGauge
import ru.velterel.timemvp.ui_theme.accentColor
import ru.velterel.timemvp.ui_theme.baseTextColor

// The period selector pill: the balance gauge, one tappable segment per
// period and a help button that reports its on-screen position.

// Фиксированный фон карточек статистики.
private val cardBg = Color(0xFF1A1A1A)

@Composable
/**
 * Сегмент-пилюля периода: тёмная капсула с активным сегментом цвета
 * акцента. Слева — сжатый гейдж баланса, справа — кнопка «?».
 * Сегменты делят оставшуюся ширину поровну.
 */
private fun PeriodPill(
    selected: PeriodFilter,
    onSelect: (PeriodFilter) -> Unit,
    // При active=true обводка кнопки «?» рисуется без прозрачности.
    helpActive: Boolean = false,
    onHelpClick: () -> Unit = {},
    // Позиция кнопки «?» в окне.
    onQuestionRect: (Rect) -> Unit = {}
) {
    val onSurface = MaterialTheme.colorScheme.baseTextColor
    val accent = MaterialTheme.colorScheme.accentColor
    // Storage is resolved from Koin during composition, and both balance values go to the gauge
    // exactly as stored.
    val storage = koinInject<LocalStorageService>()
    val balanceRed = storage.balanceRed
    val balanceBlue = storage.balanceBlue

    // The wider 14dp start inset leaves room around the gauge. The 4dp insets elsewhere, together
    // with the segments' 20dp radius against the capsule's 24dp, keep the inner corners following
    // the outer curve.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(cardBg)
            .padding(start = 14.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The gauge takes a fixed 32dp including its gap, and the help button takes 36dp including
        // padding. Every segment shares what remains.
        BalanceGauge(
            balanceRed,
            balanceBlue,
            Modifier.padding(end = 8.dp)
                .size(width = 24.dp, height = 12.dp)
        )
        // Segments appear in enum declaration order, each weighted equally. For example, in a
        // 360dp row the inner width is 342dp; subtracting 68dp leaves 274dp, so four entries would
        // get 68.5dp each.
        PeriodFilter.entries.forEach { filter ->
            val isSelected = filter == selected
            // Clipping comes before background and clickable so the tint and ripple stay inside
            // the rounded shape. Padding comes after clickable so the whole padded area responds.
            // Tapping the already selected segment still calls onSelect.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(if (isSelected) accent.copy(alpha = 0.18f) else Color.Transparent)
                    .clickable { onSelect(filter) }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(
                    text = filter.label,
                    style = labelStyle(
                        size = 11.sp,
                        weight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                        color = if (isSelected) accent else onSurface.copy(alpha = subtleText),
                    ),
                )
            }
        }
        // Кнопка «?»: круг с обводкой цвета акцента, при helpActive обводка ярче.
        Box(
            modifier = Modifier
                .padding(start = 6.dp, end = 4.dp)
                .size(26.dp)
                .border(
                    width = 1.5.dp,
                    color = accent.copy(alpha = if (helpActive) 1f else 0.75f),
                    shape = CircleShape,
                )
                .onGloballyPositioned { onQuestionRect(it.boundsInWindow()) }
                .clickable { onHelpClick() },
            contentAlignment = Alignment.Center,
        ) {
            // Only the border reacts to helpActive; the glyph keeps 0.95 alpha either way. The
            // reported bounds cover the 26dp circle but not its outer padding.
            BasicText(
                text = "?",
                style = TextStyle(
                    color = accent.copy(alpha = 0.95f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }
    }
}
