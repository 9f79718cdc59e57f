/*
 * On disposal, drops one part's rectangle and rewrites the topic's zone as the bounding box of the
 * remaining parts, or removes the topic when no parts remain.
 */
package online.milalia.features.main.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.geometry.Rect

private class HelpZonePartDisposable(
    private val parts: MutableMap<Any, Rect>,
    private val partKey: Any,
    private val zones: MutableMap<HelpTopic, Rect>,
    private val topic: HelpTopic,
) : DisposableEffectResult {
    override fun dispose() {
        parts.remove(partKey)
        // For example, parts (0,0,10,10) and (20,5,30,40) merge into (0,0,30,40).
        parts.values.fold<Rect, Rect?>(null) { a, b ->
            if (a == null) b
            else
                Rect(
                    minOf(a.left, b.left),
                    minOf(a.top, b.top),
                    maxOf(a.right, b.right),
                    maxOf(a.bottom, b.bottom),
                )
        }?.let { zones[topic] = it } ?: zones.remove(topic)
    }
}
