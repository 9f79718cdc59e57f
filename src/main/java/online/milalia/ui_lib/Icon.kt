package online.milalia.ui_lib

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter

@Composable
fun Icon(
    modifier: Modifier = Modifier,
    painter: Painter,
    tint: Color? = null
) {
    // The painter is drawn as the Box's background, so the Box has no intrinsic size; the caller's
    // modifier must give it one. A null tint draws the painter untinted.
    Box(
        modifier = modifier
            .paint(
                painter = painter,
                colorFilter = tint?.let { ColorFilter.tint(it) }
            )
    )
}
