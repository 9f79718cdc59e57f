/*
 * Shows a blocking message dialog: a full-screen grey scrim that absorbs taps, with a centred card
 * holding the message and one full-width button. Pressing the button only calls onCloseClick, so
 * the caller must stop composing the dialog to close it. imePadding keeps the card centred in the
 * space above an open keyboard.
 */
package online.milalia.ui_lib

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

import online.milalia.R
import online.milalia.ui_theme.Dimens
import online.milalia.ui_theme.greyBackgroundColor
import online.milalia.ui_theme.popupBackgroundColor
import online.milalia.ui_theme.smallShape
import online.milalia.ui_theme.baseTextStyle

@Composable
fun InfoDialog(
    message: String = "",
    onCloseClick: () -> Unit = {},
    buttonText: Int = 0
) {

    // Remembered so the same source survives recompositions; with indication set to null below,
    // taps on the scrim show no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // Swallows clicks on the dimmed background so they don't reach content behind the dialog
    val onShadowClick = remember {
        {}
    }

    Box(
        modifier = Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onShadowClick
            )
            .background(MaterialTheme.colorScheme.greyBackgroundColor)
            .fillMaxSize()
            .imePadding(),
        contentAlignment = Alignment.Center
    ) {
        // Modifier order matters: the outer padding (twice standartPadding) sets the card's margin
        // from the screen edges, shadow and background then paint the card, and the inner padding
        // insets its content by one standartPadding.
        Column(
            modifier = Modifier
                .padding(2 * Dimens.standartPadding)
                .shadow(
                    elevation = 10.dp, shape = smallShape
                )
                .background(MaterialTheme.colorScheme.popupBackgroundColor)
                .padding(Dimens.standartPadding)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Dimens.verticalPadding),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            BasicText(
                text = message,
                style = baseTextStyle.copy(textAlign = TextAlign.Center)
            )

            Button(
                modifier = Modifier.fillMaxWidth(),
                text = if (buttonText != 0) {
                    // buttonText is a string resource id, and 0 is never a valid Android resource
                    // id, so the default 0 means "no custom label".
                    stringResource(buttonText)
                } else {
                    // Fallback label used whenever the caller passes no resource id.
                    stringResource(R.string.button_ok)
                },
                onClick = { onCloseClick() },
            )
        }
    }
}
