/*
 * Waits for one gesture and treats it as a help tap only if the first pointer lifts within
 * touchSlop of where it went down and no change in any event was consumed. The lift point is
 * shifted by origin() into the coordinates of questionRect and zones. A tap inside questionRect
 * calls onExit; any other tap calls onSelect with a matching zone or null. A consumed change or a
 * lost pointer ends the gesture without a callback.
 */
package online.milalia.features.main.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed

internal suspend fun AwaitPointerEventScope.awaitHelpTapGestures(
    touchSlop: Float,
    origin: () -> Offset,
    questionRect: Rect?,
    onExit: () -> Unit,
    zones: Map<HelpTopic, Rect>,
    onSelect: (HelpTopic?) -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var moved = false
    outer@ while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: break@outer
        if (!moved && (change.position - down.position).getDistance() > touchSlop) {
            moved = true
        }
        if (event.changes.none { it.isConsumed }) {
            if (change.changedToUpIgnoreConsumed()) {
                if (!moved) {
                    val p = change.position + origin()
                    if (questionRect?.contains(p) == true) onExit()
                    else
                        onSelect(zones.entries
                            .filter { (_, r) -> r.contains(p) }
                            .minByOrNull { (_, r) -> r.width * r.height }
                            ?.key)
                    change.consume()
                }
                break@outer
            }
        } else break@outer
    }
}
