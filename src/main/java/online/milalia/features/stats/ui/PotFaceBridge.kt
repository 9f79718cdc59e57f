package online.milalia.features.stats.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/** Bridge for the page's readiness signal. [ready] runs on the JavaBridge
 *  thread, so it hops to the main thread before calling [onReady]. */
internal class PotFaceBridge(private val onReady: (Int) -> Unit) {
    /**
     * Without this annotation the page's JavaScript cannot see or call ready.
     */
    @JavascriptInterface
    fun ready(count: Int) {
        // Posting to the main looper keeps onReady off the JavaBridge thread.
        Handler(Looper.getMainLooper()).post { onReady(count) }
    }
}
