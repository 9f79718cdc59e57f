package online.milalia.ui_lib

import android.webkit.JavascriptInterface

/**
 * The "PotFace" JavaScript bridge of [SessionFaceView]: the report page calls `onReady(kind)`
 * once it has drawn the session face. The call arrives on the WebView's JavaScript thread.
 */
class SessionFacePotBridge(private val onReady: (Int) -> Unit) {
    @JavascriptInterface
    fun onReady(kind: Int) {
        onReady.invoke(kind)
    }
}
