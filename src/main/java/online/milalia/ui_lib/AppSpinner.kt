/*
 * Draws a full-screen loading overlay: a box filling all available space with a theme-derived grey
 * background, with a progress indicator centered on top of it.
 */
package online.milalia.ui_lib

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import online.milalia.ui_theme.Dimens
import online.milalia.ui_theme.getActivityIndicatorColor
import online.milalia.ui_theme.getGreyBackgroundColor

@Composable
fun AppSpinner() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = getGreyBackgroundColor(MaterialTheme.colorScheme)),
        contentAlignment = Alignment.TopStart
    ) {
        // The indicator's own align(Center) overrides the box's TopStart alignment, so it stays
        // centered; both colors are read from the current MaterialTheme scheme, so they follow
        // theme changes.
        CircularProgressIndicator(
            modifier = Modifier
                .align(Alignment.Center)
                .size(Dimens.appSpinner),
            color = getActivityIndicatorColor(MaterialTheme.colorScheme)
        )
    }
}
