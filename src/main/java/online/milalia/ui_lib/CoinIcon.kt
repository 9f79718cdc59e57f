/*
 * Paints a flat gold coin: a filled disc, a thin darker outline at the same radius, and a
 * translucent white highlight toward the upper left.
 */
package online.milalia.ui_lib

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
fun CoinIcon(
    modifier: Modifier = Modifier
) {
    val gold = Color(0xFFE0B341)
    val goldEdge = Color(0xFFB8901F)

    Canvas(modifier = modifier) {
        // The radius uses the shorter side so the coin fits a non-square canvas. For example,
        // 20×16 px gives r = 8 centered at (10, 8). The highlight's far edge then lies only about
        // 0.75r from the center.
        val r = size.minDimension / 2f
        val c = Offset(size.width / 2f, size.height / 2f)

        drawCircle(color = gold, radius = r, center = c)

        // edge outline
        drawCircle(
            color = goldEdge,
            radius = r,
            center = c,
            style = Stroke(width = 0.8.dp.toPx())
        )

        // highlight
        drawCircle(
            color = Color.White.copy(alpha = 0.35f),
            radius = r * 0.35f,
            center = Offset(c.x - r * 0.28f, c.y - r * 0.28f)
        )
    }
}
