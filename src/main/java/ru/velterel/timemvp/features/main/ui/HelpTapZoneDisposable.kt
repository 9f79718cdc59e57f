/*
 * Removes one help topic's entry from a shared zone map when its DisposableEffect is disposed.
 */
package ru.velterel.timemvp.features.main.ui

import androidx.compose.runtime.DisposableEffectResult

class HelpTapZoneDisposable(
    private val zones: MutableMap<HelpTopic, *>,
    private val topic: HelpTopic
) : DisposableEffectResult {
    override fun dispose() {
        zones.remove(topic)
    }
}
