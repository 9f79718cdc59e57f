/*
 * Plain immutable holder of fourteen float and color values, all set once in its constructor, with
 * no methods or default values.
 */
package online.milalia.ui_lib

import androidx.compose.ui.graphics.Color

internal class BurstSpec(
    val originX: Float,
    val originY: Float,
    val explodeMs: Float,
    val dxTotal: Float,
    val height: Float,
    val apexFrac: Float,
    val width: Float,
    val heightPx: Float,
    val color: Color,
    val rot0: Float,
    val rot1: Float,
    val wAmp: Float,
    val wFreq: Float,
    val wPhase: Float
)
