/*
 * Each function returns one colour property of the given ColorScheme unchanged, so the colour
 * follows whichever scheme the caller passes; being @Composable, they can only be called during
 * composition, as ReportDialog does with MaterialTheme.colorScheme.
 */
package online.milalia.ui_theme

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The getter form in which callers read Theme.kt's colour properties.
@Composable fun getBaseTextColor(scheme: ColorScheme): Color = scheme.baseTextColor
@Composable fun getAccentColor(scheme: ColorScheme): Color = scheme.accentColor
@Composable fun getBaseBackgroundColor(scheme: ColorScheme): Color = scheme.baseBackgroundColor
@Composable fun getGreyBackgroundColor(scheme: ColorScheme): Color = scheme.greyBackgroundColor
@Composable fun getDisabledAccentColor(scheme: ColorScheme): Color = scheme.disabledAccentColor
@Composable fun getActivityIndicatorColor(scheme: ColorScheme): Color = scheme.activityIndicatorColor
