/*
 * Draws a rounded, tappable row with optional label text followed by an optional tinted icon, both
 * centered with 6dp between them. Default colors come from the MaterialTheme color scheme through
 * the theme helpers. The enabled flag switches both the tap handling and the fill color.
 */
package online.milalia.ui_lib

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp
import online.milalia.ui_theme.Dimens
import online.milalia.ui_theme.baseTextStyle
import online.milalia.ui_theme.getAccentColor
import online.milalia.ui_theme.getBaseTextColor
import online.milalia.ui_theme.getDisabledAccentColor
import online.milalia.ui_theme.smallShape

@Composable
fun Button(
    modifier: Modifier = Modifier,
    color: Color = getAccentColor(MaterialTheme.colorScheme),
    disabledColor: Color = getDisabledAccentColor(MaterialTheme.colorScheme),
    textColor: Color = getBaseTextColor(MaterialTheme.colorScheme),
    text: String? = null,
    icon: Painter? = null,
    onClick: () -> Unit = {},
    enabled: Boolean = true
) {
    // Order matters here. clickable comes before clip, so the tap target covers the full unclipped
    // bounds, while background follows clip and fills only inside smallShape. defaultMinSize keeps
    // the button at least Dimens.buttonWidth by Dimens.buttonHeight, even with no content.
    Row(
        modifier = modifier
            .clickable(enabled = enabled, onClick = onClick)
            .clip(smallShape)
            .background(
                if (enabled) color else disabledColor
            )
            .defaultMinSize(
                minWidth = Dimens.buttonWidth,
                minHeight = Dimens.buttonHeight
            ),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Text is placed before the icon. If both are null, the row is empty but still keeps its
        // minimum size.
        if (text != null) {
            BasicText(
                text = text,
                style = baseTextStyle.copy(color = textColor)
            )
        }
        if (icon != null) {
            // The icon takes textColor as its tint, so label and icon always match.
            Icon(
                painter = icon,
                tint = textColor
            )
        }
    }
}
