/*
 * Renders a wrapping row of pill-shaped chips for picking a half-window preset. The highlight is
 * recomputed from the incoming value on each recomposition rather than stored, so the caller owns
 * the state and must pass the reported preset back for the highlight to move.
 */
package online.milalia.ui_lib

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Half-window preset chips. A [halfWindowMs] of 0 selects "Auto"; any other value
 * highlights the nearest preset. Tapping a chip reports its preset through [onChange].
 */
@Composable
fun ScaleChips(
    halfWindowMs: Int,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val presets = listOf(0, 10, 20, 50, 100, 250, 500, 1000, 3000)
    // Picks the nearest preset by absolute distance, and on a tie the earlier, smaller preset
    // wins. For example, 35 is 15 away from both 20 and 50, so ± 20 lights up, and a negative
    // value lands on Auto. The 100 fallback only applies to an empty list.
    val active = if (halfWindowMs == 0) 0
                 else presets.minByOrNull { kotlin.math.abs(it - halfWindowMs) } ?: 100
    val accent = Color(0xFFF5C02E)

    androidx.compose.foundation.layout.FlowRow(
        modifier = modifier,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)
    ) {
        presets.forEach { v ->
            val sel = v == active
            val label = when {
                v == 0 -> "Auto"
                // The two largest presets show a range label, but onChange still receives the raw
                // preset value.
                v >= 3000 -> "0–4 s"
                v == 1000 -> "2–4 s"
                else -> "± $v"
            }
            // Clip comes before background so the fill is pill-shaped, and clickable comes before
            // padding so the padding is part of the tap area.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (sel) accent else Color(0x1FFFFFFF))
                    .clickable { onChange(v) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                BasicText(
                    text = label,
                    style = TextStyle(
                        color = if (sel) Color(0xFF1A1300) else Color(0xCCFFFFFF),
                        fontSize = 13.sp,
                        fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium
                    )
                )
            }
        }
    }
}
