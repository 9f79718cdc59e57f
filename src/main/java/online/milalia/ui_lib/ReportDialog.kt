package online.milalia.ui_lib

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import online.milalia.ui_theme.getAccentColor
import online.milalia.ui_theme.getBaseBackgroundColor

/**
 * The full web report in a dialog: a WebView (JavaScript and DOM storage on, as the report page
 * needs) loading [url]. Back, a tap outside or the × in the corner calls [onDismiss]; the caller
 * removes the dialog by no longer composing it.
 */
@Composable
fun ReportDialog(url: String, onDismiss: () -> Unit) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        val accent = getAccentColor(MaterialTheme.colorScheme)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(getBaseBackgroundColor(MaterialTheme.colorScheme)),
        ) {
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // Links of the report open inside this WebView, not in a browser.
                        webViewClient = WebViewClient()
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { wv ->
                    // The URL is kept in the tag, so a recomposition with the same url does not
                    // reload the page.
                    if (wv.tag != url) {
                        wv.tag = url
                        wv.loadUrl(url)
                    }
                },
            )
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(accent.copy(alpha = 0.18f))
                    .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(
                    text = "×",
                    style = TextStyle(color = accent, fontSize = 18.sp, fontWeight = FontWeight.Bold),
                )
            }
        }
    }
}
