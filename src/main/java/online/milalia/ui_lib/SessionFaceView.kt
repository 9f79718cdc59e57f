package online.milalia.ui_lib

import android.graphics.Color
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.viewinterop.AndroidView
import online.milalia.core.data.LocalStorageService
import online.milalia.features.main.ui.FaceIcon
import online.milalia.features.main.ui.FaceKind
import org.koin.compose.koinInject

private const val SESSION_FACE_REPORT_URL = "https://report-host.example/report.html"

/**
 * The face the report page shows for a session window [fromMs]..[toMs], computed
 * inside the real report page (loaded in a WebView with `mode=face`), not
 * re-implemented natively.
 *
 * While the page hasn't reported yet (on first show or when fromMs/toMs change)
 * a plain FaceIcon(FaceKind.NICE) fallback stands in, then the WebView is made
 * visible once the page calls back through the "PotFace" bridge
 * ([SessionFacePotBridge]). When fromMs or toMs is not positive, no page is
 * loaded at all and only the fallback icon is shown.
 *
 * [update] binds a bridge for each new URL before loading it, so a page only
 * reaches its own window's face state. Loading the same URL again is guarded by
 * [update]'s tag check; the WebView is destroyed when it leaves composition.
 */
@Composable
fun SessionFaceView(fromMs: Long, toMs: Long, size: Dp, modifier: Modifier = Modifier) {
    val storage = koinInject<LocalStorageService>()
    // Read once and kept for the lifetime of this composition.
    val playerId = remember { storage.getOrCreatePlayerId() }
    val token = remember { storage.getOrCreateSyncToken() }

    // For fromMs=1000 and toMs=2000 the URL ends "&mode=face&fromMs=1000&toMs=2000&min=1".
    // playerId and token are not keys because they are fixed for this composition.
    val faceUrl = remember(fromMs, toMs) {
        "$SESSION_FACE_REPORT_URL?playerId=$playerId&token=$token&mode=face&fromMs=$fromMs&toMs=$toMs&min=1"
    }
    // A new URL starts a fresh false flag, so a changed window hides the WebView again until its
    // own page reports.
    val faceReady = remember(faceUrl) { mutableStateOf(false) }
    // Keyed on faceReady so the lambda changes only when a new URL brings a new state holder; the
    // Int the page passes in is ignored.
    val onFaceReady = remember(faceReady) { { _: Int -> faceReady.value = true } }
    // The WebView stays mounted while loading; only its alpha changes.
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        // Both bounds must be positive, so a zero or negative value never loads a page.
        if (fromMs > 0L && toMs > 0L) {
            if (!faceReady.value) {
                // This is drawn under the still-invisible WebView and removed once the page
                // reports.
                FaceIcon(FaceKind.NICE, size = size * 0.7f)
            }
            // `update` makes sure the WebView actually navigates to this URL
            // (a WebView's factory only runs once per view lifecycle, not once
            // per distinct URL).
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // The report page computes the face in script and calls back through the
                        // bridge, so JavaScript must be on.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        setBackgroundColor(Color.TRANSPARENT)
                        // This face only ever renders, it is never scrolled or touched.
                        isVerticalScrollBarEnabled = false
                        isHorizontalScrollBarEnabled = false
                        overScrollMode = WebView.OVER_SCROLL_NEVER
                        // Returning true consumes every touch, so the WebView never scrolls or
                        // reacts to taps.
                        setOnTouchListener { _, _ -> true }
                    }
                },
                modifier = Modifier
                    .size(size)
                    .alpha(if (faceReady.value) 1f else 0f),
                update = { wv ->
                    if (wv.tag != faceUrl) {
                        // The tag is set before loading, so a recomposition with the same URL
                        // skips loadUrl and does not reload the page.
                        wv.tag = faceUrl
                        // A page keeps the bridge bound when it loaded, so an earlier page can
                        // only flip its own URL's faceReady.
                        wv.addJavascriptInterface(SessionFacePotBridge { c -> onFaceReady(c) }, "PotFace")
                        wv.loadUrl(faceUrl)
                    }
                },
                onRelease = { wv ->
                    wv.stopLoading()
                    wv.destroy()
                },
            )
        } else {
            // No page is loaded for this window, so the FaceIcon *is* the result
            // here, not a "waiting for it" placeholder like the branch above.
            FaceIcon(FaceKind.NICE, size = size * 0.7f)
        }
    }
}
