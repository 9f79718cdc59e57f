/*
 * Draws a full-width row with an optional lock icon, a text label and a switch built from a tinted
 * track icon with a white knob layered on top. The switch's look comes from the local `isCheck`
 * state, which starts from `isOn`. In `definiteMode`, a tap flips that state and then calls
 * `onToggleClick`. Otherwise the look changes only when the caller passes a new `isOn`.
 */
package online.milalia.ui_lib

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import online.milalia.R
import online.milalia.ui_theme.Dimens
import online.milalia.ui_theme.accentColor
import online.milalia.ui_theme.baseTextStyle
import online.milalia.ui_theme.disabledAccentColor
import online.milalia.ui_theme.disabledTextColor
import online.milalia.ui_theme.disabledTextStyle
import online.milalia.ui_theme.switchIsOffColor
import online.milalia.ui_theme.switchIsOffDisabledColor
import online.milalia.ui_theme.whiteColor

@Composable
fun ToggleBox(
    modifier: Modifier = Modifier,
    @StringRes text: Int,
    onToggleClick: () -> Unit = {},
    isOn: Boolean = false,
    enabled: Boolean = true,
    definiteMode: Boolean = true
) {
    // Keyed on `isOn`, so a new value from the caller resets the state and drops any local flips.
    // For example, if a tap moves it from false to true and the caller then passes true, it stays
    // true.
    var isCheck by remember(isOn) { mutableStateOf(isOn) }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The lock appears only when disabled and sits before the label, pushing it right.
        if (!enabled) Icon(
            modifier = Modifier.padding(end = Dimens.horizontalPadding),
            painter = painterResource(R.drawable.ic_lock),
            tint = MaterialTheme.colorScheme.disabledTextColor
        )

        BasicText(
            text = stringResource(text),
            modifier = Modifier.weight(1f),
            style = if (enabled) baseTextStyle else disabledTextStyle,
        )

        Box(
            modifier = Modifier
                .size(Dimens.toggleWidth + Dimens.horizontalPadding, Dimens.toggleHeight)
                .padding(start = Dimens.horizontalPadding),
            contentAlignment = Alignment.Center,
        ) {
            // Picks one of four tints from `enabled` and `isCheck`.
            val iconColor =
                if (enabled) if (isCheck) MaterialTheme.colorScheme.accentColor
                else MaterialTheme.colorScheme.switchIsOffColor
                else if (isCheck) MaterialTheme.colorScheme.disabledAccentColor
                else MaterialTheme.colorScheme.switchIsOffDisabledColor

            Icon(
                modifier = Modifier.clickable {
                    // Taps while disabled do nothing and do not call `onToggleClick`.
                    if (enabled) {
                        if (definiteMode) isCheck = !isCheck
                        onToggleClick()
                    }
                },
                painter = painterResource(if (isCheck) R.drawable.switch_is_on else R.drawable.switch_is_off),
                tint = iconColor
            )

            // This overlay is the same size as the box, so the knob is drawn over the track, inset
            // a quarter of `horizontalPadding` on each side.
            Row(
                modifier = Modifier
                    .size(Dimens.toggleWidth + Dimens.horizontalPadding, Dimens.toggleHeight)
                    .padding(start = Dimens.horizontalPadding.div(4), end = Dimens.horizontalPadding.div(4)),
                horizontalArrangement = if (isCheck) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(R.drawable.switch_white_circle),
                    tint = MaterialTheme.colorScheme.whiteColor,
                )
            }
        }
    }
}
