/*
 * Cleanup handle for a DisposableEffect. On disposal it first sends OnScreenInactive through the
 * event callback, then detaches the lifecycle observer from its owner, so the observer receives no
 * further lifecycle events.
 */
package ru.velterel.timemvp.features.main.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class MainScreenObserverDisposable(
    private val setEvent: (MainContract.Event) -> Unit,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        setEvent(MainContract.Event.OnScreenInactive)
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
