package online.milalia.features.main.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Custom [MeasurePolicy] that lays out three slots in a row: the aim block,
 * the targets block and the trailing block. The targets block is kept
 * horizontally centered in the full available width, the aim block sits flush
 * to its left and the trailing block flush to its right, each separated by a
 * fixed gap. All three are vertically centered within the tallest slot.
 */
internal object TargetsCenteredRowPolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Each slot measures freely with min = 0 so it keeps its natural size.
        // Slot order: 0 = aim, 1 = targets, 2 = trailing.
        val relaxed = constraints.copy(minWidth = 0, minHeight = 0)
        // Slots are read by index, so fewer than three measurables throws and any extra ones are
        // never measured or placed.
        val aim = measurables[0].measure(relaxed)
        val target = measurables[1].measure(relaxed)
        val trailing = measurables[2].measure(relaxed)

        val aimToTargetGapPx = 12.dp.roundToPx()
        // Gap between the trailing slot and the target block.
        val trailingToTargetGapPx = 12.dp.roundToPx()
        // Pure centering of the target block.
        val centerOffsetPx = 0
        // Centered against the full max width, not the side slots; e.g. maxWidth 300, target 100
        // gives targetX 100.
        val targetX = (constraints.maxWidth - target.width) / 2 + centerOffsetPx
        // With targetX 100, a 12 px gap and an aim width of 30, aimX is 58; it goes negative when
        // the aim slot is too wide, and nothing here clamps it.
        val aimX = targetX - aimToTargetGapPx - aim.width
        val trailingX = targetX + target.width + trailingToTargetGapPx
        val rowHeight = maxOf(aim.height, maxOf(target.height, trailing.height))
        return layout(constraints.maxWidth, rowHeight) {
            // Integer division rounds down, so a 25 px slot in a 40 px row sits at y 7.
            aim.place(aimX, (rowHeight - aim.height) / 2)
            target.place(targetX, (rowHeight - target.height) / 2)
            trailing.place(trailingX, (rowHeight - trailing.height) / 2)
        }
    }
}
