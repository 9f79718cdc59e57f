package online.milalia.features.stats.ui

import android.content.Context
import android.graphics.Color as AndroidColor
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import online.milalia.core.data.LocalStorageService
import online.milalia.features.main.ui.FaceIcon
import online.milalia.features.main.ui.FaceKind
import online.milalia.features.stats.domain.entity.AnalyticsData
import online.milalia.ui_lib.ReportDialog
import online.milalia.ui_theme.getAccentColor
import org.koin.compose.currentKoinScope

private const val REPORT_URL = "https://stats-report.example/report.html"
/**
 * The same threshold is sent to the page as min and used here to gate the CTA, so both sides agree
 * on it.
 */
private const val MIN_FACE_ATTEMPTS = 30

/**
 * Stats-screen card showing the mascot face for the selected period and a CTA
 * that opens the full report in a dialog. The face is a small WebView loading
 * the report page in face mode.
 */
@Composable
fun ReportFaceCard(data: AnalyticsData, helpMode: Boolean, modifier: Modifier = Modifier) {
    val accent = getAccentColor(MaterialTheme.colorScheme)

    // Same credentials the full report dialog uses
    val koin = currentKoinScope()
    val storage = remember(koin) { koin.get<LocalStorageService>() }
    // These are remembered without keys, so the id and token are read once for this composition
    // and reused in every URL.
    val playerId = remember { storage.getOrCreatePlayerId() }
    val token = remember { storage.getOrCreateSyncToken() }
    val params = "playerId=$playerId&token=$token"

    // Period-bounded inline face URL.
    val faceUrl = remember(data.periodFromMs, data.periodToMs) {
        "$REPORT_URL?$params&mode=face&fromMs=${data.periodFromMs}&toMs=${data.periodToMs}&min=$MIN_FACE_ATTEMPTS"
    }

    // null until the WebView posts back that face is ready and what the attempt count is
    val readyCount = remember(faceUrl) { mutableStateOf<Int?>(null) }
    var reportUrl by remember { mutableStateOf<String?>(null) }

    // CTA state: enabled until the face reports, then only with enough attempts counted
    val count = readyCount.value
    // While the face has not reported, the CTA is allowed, so the card is usable before or without
    // a report.
    val enough = count == null || count >= MIN_FACE_ATTEMPTS // unknown (count==null -> allow)
    // Shortfall shown in the label. For example, 27 counted gives 3 missing, and 40 counted is
    // clamped to 0. It stays 0 while the count is unknown.
    val missing = if (count == null) 0 else (MIN_FACE_ATTEMPTS - count).coerceAtLeast(0)

    Box(modifier = modifier.clip(RoundedCornerShape(12.dp)).background(cardBg)) {

        // The WebView stays in the tree and is hidden by alpha until the face reports ready;
        // it only reloads when faceUrl changes.
        Column(
            modifier = Modifier.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // placeholder face until the WebView reports ready
            Box(modifier = Modifier.size(84.dp), contentAlignment = Alignment.Center) {
                // The static face shows only while no count has arrived. The WebView underneath
                // stays at alpha 0 until then.
                if (count == null) {
                    FaceIcon(FaceKind.NICE, size = 58.dp)
                }
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            setBackgroundColor(AndroidColor.TRANSPARENT)
                            isVerticalScrollBarEnabled = false
                            isHorizontalScrollBarEnabled = false
                            overScrollMode = WebView.OVER_SCROLL_NEVER
                            // Returning true consumes every touch, so the page cannot scroll or
                            // react. Taps are handled by the overlay Box instead.
                            setOnTouchListener { _, _ -> true }
                        }
                    },
                    modifier = Modifier
                        .size(84.dp)
                        .alpha(if (count == null) 0f else 1f),
                    update = { wv ->
                        if (wv.tag != faceUrl) {
                            // The URL is stored in the view's tag so recompositions with the same
                            // faceUrl do not reload the page. Only a new period triggers loadUrl.
                            wv.tag = faceUrl
                            // The page calls back through the name PotFace. Renaming either side
                            // breaks the ready signal and leaves the placeholder showing. A page
                            // keeps the bridge bound when it loaded, so an earlier period's page
                            // only writes its own readyCount.
                            wv.addJavascriptInterface(PotFaceBridge { c -> readyCount.value = c }, "PotFace")
                            wv.loadUrl(faceUrl)
                        }
                    },
                    onRelease = { wv ->
                        wv.stopLoading()
                        wv.destroy()
                    },
                )
            }
            Spacer(Modifier.height(16.dp))

            val label = if (enough)
                "VIEW MY PROGRESS REPORT"
            else
                "Please make ${missing} more ${if (missing == 1) "attempt" else "attempts"} to see the report"

            BasicText(
                text = label,
                style = TextStyle(
                    color = accent,
                    fontSize = if (enough) 14.sp else 12.sp,
                    fontWeight = if (enough) FontWeight.Bold else FontWeight.SemiBold,
                    textAlign = TextAlign.Center, lineHeight = if (enough) 19.sp else 16.sp,
                ),
            )
        }

        // whole-card tap opens the full report; disabled in help mode or below the attempt threshold
        Box(modifier = Modifier.matchParentSize().clickable(
            enabled = !helpMode && enough,
        ) { reportUrl = "$REPORT_URL?$params" })
    }

    // The dialog URL omits mode and period, so it opens the full report. Dismissing clears the
    // state, which removes the dialog.
    reportUrl?.let { url -> ReportDialog(url = url, onDismiss = { reportUrl = null }) }
}
