/*
 * Draws a labelled on/off switch row in Compose: an optional lock icon, a text label taking the
 * spare width, and a switch made of a track icon with a white knob laid over it. The shown on/off
 * value lives in local state seeded from isOn and reset whenever isOn changes. Tapping the track
 * runs a remembered handler that flips that local state only in definite mode and then calls
 * onToggleClick. When disabled, taps do nothing and dimmed colours and text style are used.
 */
package ru.velterel.timemvp.ui_lib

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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import ru.velterel.timemvp.R
import ru.velterel.timemvp.ui_theme.Dimens
import ru.velterel.timemvp.ui_theme.accentColor
import ru.velterel.timemvp.ui_theme.baseTextStyle
import ru.velterel.timemvp.ui_theme.disabledAccentColor
import ru.velterel.timemvp.ui_theme.disabledTextColor
import ru.velterel.timemvp.ui_theme.disabledTextStyle
import ru.velterel.timemvp.ui_theme.switchIsOffColor
import ru.velterel.timemvp.ui_theme.switchIsOffDisabledColor
import ru.velterel.timemvp.ui_theme.whiteColor

@Composable
fun ToggleBox(
    modifier: Modifier = Modifier,
    @StringRes text: Int,
    onToggleClick:() -> Unit = {},
    isOn: Boolean = false,
    enabled: Boolean = true,
    definiteMode: Boolean = true,
) {
    // Keyed on isOn, so a new isOn from the caller drops any local flips and restarts from that
    // value; until then local flips survive recomposition.
    val isOnState = remember(
        isOn,
    ) { mutableStateOf(isOn) }
    // Every value the handler reads is a key, so it is rebuilt whenever any of them changes.
    val onClick = remember(
        enabled,
        definiteMode,
        onToggleClick,
        isOnState,
    ) {
        fun(){
            if (enabled){
                // Example: with definiteMode false and isOn false, a tap only calls onToggleClick;
                // the switch stays off until the caller passes isOn true.
                if (definiteMode){ isOnState.value = !isOnState.value }
                onToggleClick.invoke()
            }
        }
    }
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The lock icon shows only when disabled, pushing the label right.
        if (!enabled)
            Icon(
                painter = painterResource(id = R.drawable.ic_lock),
                modifier = Modifier.padding( end = Dimens.horizontalPadding ),
                tint = MaterialTheme.colorScheme.disabledTextColor
            )

        // weight(1f) lets the label absorb the remaining width, keeping the switch at the row's
        // end.
        BasicText(
            text = stringResource(id = text),
            modifier = Modifier.weight(1f),
            style = if (enabled) baseTextStyle else disabledTextStyle,
        )

        // Start padding takes horizontalPadding back out of the width, leaving toggleWidth for the
        // track.
        Box(
            Modifier.size( width = Dimens.toggleWidth + Dimens.horizontalPadding, height = Dimens.toggleHeight )
                .padding( start = Dimens.horizontalPadding),
            contentAlignment = Alignment.Center
        ) {
            // Enabled picks accent or the off colour; disabled picks the dimmed counterpart of
            // each.
            val accentColor = if (enabled)
                if (isOnState.value)
                    MaterialTheme.colorScheme.accentColor
                else
                    MaterialTheme.colorScheme.switchIsOffColor
            else
                if (isOnState.value)
                    MaterialTheme.colorScheme.disabledAccentColor
                else
                    MaterialTheme.colorScheme.switchIsOffDisabledColor
            Icon(
                painter = painterResource(id = if (isOnState.value) R.drawable.switch_is_on else R.drawable.switch_is_off),
                modifier = Modifier.clickable (onClick = onClick),
                tint = accentColor,
            )

            // Same size as the outer box; End places the knob right when on and Start places it
            // left when off, with quarter padding keeping it inside the track edges.
            Row(
                Modifier.size( width = Dimens.toggleWidth + Dimens.horizontalPadding, height = Dimens.toggleHeight )
                    .padding(
                        start = Dimens.horizontalPadding /4,
                        end = Dimens.horizontalPadding /4,
                    ),
                horizontalArrangement = if (isOnState.value) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.switch_white_circle),
                    tint = MaterialTheme.colorScheme.whiteColor,
                )
            }

        }
    }
}
