package online.milalia.ui_lib

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import online.milalia.ui_theme.baseBackgroundColor

/** The root surface: fills the window with the base background and draws [content] on it. */
@Composable
fun Screen(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.baseBackgroundColor)) {
        content()
    }
}
