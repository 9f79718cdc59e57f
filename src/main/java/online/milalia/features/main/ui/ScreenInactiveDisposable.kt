/*
 * On disposal, first sends OnScreenInactive through setEvent, then detaches the observer from the
 * owner's lifecycle, so no lifecycle events reach it afterwards.
 */
package online.milalia.features.main.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ScreenInactiveDisposable(
    private val setEvent: (MainContract.Event) -> Unit,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        setEvent(MainContract.Event.OnScreenInactive)
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
