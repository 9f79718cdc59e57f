/*
 * On disposal, removes this topic's rectangle from the shared zone map, so taps stop selecting it.
 */
package online.milalia.features.main.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.geometry.Rect

private class HelpZoneDisposable(
    private val zones: MutableMap<HelpTopic, Rect>,
    private val topic: HelpTopic,
) : DisposableEffectResult {
    override fun dispose() {
        zones.remove(topic)
    }
}
