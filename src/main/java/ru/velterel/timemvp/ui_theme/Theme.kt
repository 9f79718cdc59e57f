/*
 * Resolves a light or dark mode during composition and derives the app's Material 3 color scheme
 * and named colors from it. The mode comes from two mutable top-level settings: when themeAsSystem
 * is true the system dark setting decides, otherwise userThemeMode does. TimeMVPTheme wraps
 * content in MaterialTheme using the default dark or light scheme, and the ColorScheme extension
 * getters pick their colors from the same resolved mode. Both settings are plain vars rather than
 * Compose state, so composables pick up a new value only when they recompose for some other
 * reason.
 */
package ru.velterel.timemvp.ui_theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val DarkColorPalette = darkColorScheme()

private val LightColorPalette = lightColorScheme()

/**
 * Takes effect only while themeAsSystem is false.
 */
var userThemeMode = ThemeMode.DARK

/**
 * When true, the system setting overrides userThemeMode completely.
 */
var themeAsSystem: Boolean = false

// close to default state
@Composable
fun TimeMVPTheme(
    content: @Composable () -> Unit
){
    // Any mode other than DARK gets the light palette.
    val colors = if (themeMode == ThemeMode.DARK) {
        DarkColorPalette
    } else {
        LightColorPalette
    }

    MaterialTheme(
        colorScheme = colors,
        content = content
    )
}

val themeMode: ThemeMode
    /**
     * Must be read from a composable because isSystemInDarkTheme is composable. For example, with
     * themeAsSystem true and the system in light mode, this yields LIGHT even when userThemeMode
     * is DARK.
     */
    @Composable get() = if (themeAsSystem) {
        if (isSystemInDarkTheme()) ThemeMode.DARK else ThemeMode.LIGHT
    } else userThemeMode

// don't need mode depends colors
val ColorScheme.accentColor: Color @Composable get() = orangeColor
val ColorScheme.disabledAccentColor: Color @Composable get() = orangeShadeColor

// are functional colors
val ColorScheme.baseBackgroundColor: Color
    /**
     * These getters test for LIGHT, so the second branch covers every mode that is not LIGHT.
     */
    @Composable get() = if (themeMode == ThemeMode.LIGHT) whiteBaseColor else blackColor
val ColorScheme.baseTextColor: Color
    @Composable get() = if (themeMode == ThemeMode.LIGHT) darkGreyColor else whiteBaseColor
val ColorScheme.disabledTextColor: Color
    @Composable get() = if (themeMode == ThemeMode.LIGHT) darkGreyColor else extraGreyVariantColor
val ColorScheme.disabledTextFieldColor: Color
    @Composable get() = if (themeMode == ThemeMode.LIGHT) darkGreyColor else greyVariantColor
val ColorScheme.buttonTextColor: Color
    /**
     * Both branches return the same color, so the mode has no effect here.
     */
    @Composable get() = if (themeMode == ThemeMode.LIGHT) whiteColor else whiteColor
val ColorScheme.mainButtonTColor: Color
    /**
     * In light mode this resolves through accentColor.
     */
    @Composable get() = if (themeMode == ThemeMode.LIGHT) accentColor else darkGreyColor
val ColorScheme.blackTextColor: Color
    @Composable get() = darkGreyColor
val ColorScheme.greyBackgroundColor: Color
    @Composable get() = if (themeMode == ThemeMode.LIGHT) lightGreyColor else greyVariantColor
val ColorScheme.winColor: Color
    @Composable get() = greenColor
val ColorScheme.fastColor: Color
    @Composable get() = if (themeMode == ThemeMode.LIGHT) redColor else redVariantColor
val ColorScheme.slowColor: Color
    @Composable get() = if (themeMode == ThemeMode.LIGHT) blueColor else blueVariantColor
val ColorScheme.statisticColor: Color @Composable get() = sandColor
val ColorScheme.statisticVariantColor: Color @Composable get() = roseColor
val ColorScheme.textFieldBackgroundColor: Color
    @Composable get() = if (themeMode == ThemeMode.LIGHT) lightGreyColor else darkGreyColor
val ColorScheme.translucentColor: Color @Composable get() = transparentColor
val ColorScheme.whiteColor: Color @Composable get() = whiteBaseColor
val ColorScheme.switchIsOffColor: Color
    @Composable get() = if (themeMode == ThemeMode.LIGHT) extraGreyVariantColor else darkGreyColor
val ColorScheme.switchIsOffDisabledColor: Color
    @Composable get() = if (themeMode == ThemeMode.LIGHT) extraLightGreyColor else extraGreyVariantColor
val ColorScheme.earlyErrorColor: Color @Composable get() = resultRedColor
val ColorScheme.lateErrorColor: Color @Composable get() = resultBlueColor
val ColorScheme.trueThreeColor: Color @Composable get() = resultGreenColor
val ColorScheme.popupBackgroundColor: Color
    @Composable get() = if (themeMode == ThemeMode.LIGHT) lightGreyColor else darkGreyColor
val ColorScheme.activityIndicatorColor: Color
    @Composable get() = if (themeMode == ThemeMode.LIGHT) blackColor else whiteBaseColor
