package online.milalia.ui_lib

import androidx.compose.ui.graphics.Color

/**
 * Holds fixed values for one rocket of a salute series; nothing here changes after construction.
 */
internal class RocketSpec(
    val originX: Float,
    val originY: Float,
    val launchMs: Float,
    val height: Float,
    val dxLaunch: Float,
    val width: Float,
    val heightPx: Float,
    val color: Color,
    val rot0: Float,
    val rot1: Float,
    val wAmp: Float,
    val wFreq: Float,
    val wPhase: Float
)
