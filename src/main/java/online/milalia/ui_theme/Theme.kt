/*
 * Picks a light or dark Material 3 color scheme and exposes app-specific colors as extension
 * properties on ColorScheme. Two top-level vars hold the theme settings, and the composable
 * themeMode getter turns them into a ThemeMode. TimeMVPTheme uses that mode to choose the palette,
 * and every mode-dependent extension uses it to choose its color. The extensions are composable
 * because reading the system dark setting needs composition.
 */
package online.milalia.ui_theme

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
 * When true, themeMode follows the system setting and userThemeMode is ignored.
 */
var themeAsSystem = false
/**
 * Mode used when themeAsSystem is false; both vars are plain globals, read only when themeMode is
 * evaluated during composition.
 */
var userThemeMode: ThemeMode = ThemeMode.DARK

@Composable
fun TimeMVPTheme(content: @Composable () -> Unit) {
    // Reads the top-level themeMode once and shadows it locally.
    val themeMode = themeMode
    // Any mode other than DARK, not only LIGHT, selects the light palette.
    val colors = if (themeMode == ThemeMode.DARK) {
        DarkColorPalette
    } else {
        LightColorPalette
    }

    // Both palettes are the library's default schemes; the app's own colors come from the
    // extensions below.
    MaterialTheme(
        colorScheme = colors,
        content = content,
    )
}

// Follows the system dark mode when themeAsSystem is set, otherwise the user's choice.
val themeMode: ThemeMode
    @Composable
    get() = if (themeAsSystem) {
        if (isSystemInDarkTheme()) ThemeMode.DARK else ThemeMode.LIGHT
    } else {
        userThemeMode
    }

/**
 * The receiver's colors are never read; each extension returns a fixed color or picks one from
 * themeMode.
 */
val ColorScheme.accentColor: Color
    @Composable
    get() = orangeColor

val ColorScheme.disabledAccentColor: Color
    @Composable
    get() = orangeShadeColor

/**
 * Checks LIGHT explicitly, so any other mode takes the dark-side color.
 */
val ColorScheme.baseBackgroundColor: Color
    @Composable
    get() = if (themeMode == ThemeMode.LIGHT) whiteBaseColor else blackColor

val ColorScheme.baseTextColor: Color
    @Composable
    get() = if (themeMode == ThemeMode.LIGHT) darkGreyColor else whiteBaseColor

val ColorScheme.disabledTextColor: Color
    @Composable
    get() = if (themeMode == ThemeMode.LIGHT) darkGreyColor else extraGreyVariantColor

val ColorScheme.disabledTextFieldColor: Color
    @Composable
    get() = if (themeMode == ThemeMode.LIGHT) darkGreyColor else greyVariantColor

val ColorScheme.buttonTextColor: Color
    @Composable
    get() = if (themeMode == ThemeMode.LIGHT) whiteColor else whiteColor

val ColorScheme.mainButtonTColor: Color
    @Composable
    get() = if (themeMode == ThemeMode.LIGHT) accentColor else darkGreyColor

val ColorScheme.blackTextColor: Color
    @Composable
    get() = darkGreyColor

val ColorScheme.greyBackgroundColor: Color
    @Composable
    get() = if (themeMode == ThemeMode.LIGHT) lightGreyColor else greyVariantColor

val ColorScheme.winColor: Color
    @Composable
    get() = greenColor

val ColorScheme.fastColor: Color
    @Composable
    get() = if (themeMode == ThemeMode.LIGHT) redColor else redVariantColor

val ColorScheme.slowColor: Color
    @Composable
    get() = if (themeMode == ThemeMode.LIGHT) blueColor else blueVariantColor

val ColorScheme.statisticColor: Color
    @Composable
    get() = sandColor

val ColorScheme.statisticVariantColor: Color
    @Composable
    get() = roseColor

val ColorScheme.textFieldBackgroundColor: Color
    @Composable
    get() = if (themeMode == ThemeMode.LIGHT) lightGreyColor else darkGreyColor

val ColorScheme.translucentColor: Color
    @Composable
    get() = transparentColor

val ColorScheme.whiteColor: Color
    @Composable
    get() = whiteBaseColor

val ColorScheme.switchIsOffColor: Color
    @Composable
    get() = if (themeMode == ThemeMode.LIGHT) extraGreyVariantColor else darkGreyColor

val ColorScheme.switchIsOffDisabledColor: Color
    @Composable
    get() = if (themeMode == ThemeMode.LIGHT) extraLightGreyColor else extraGreyVariantColor

/**
 * The result colors below are the same in both modes.
 */
val ColorScheme.earlyErrorColor: Color
    @Composable
    get() = resultRedColor

val ColorScheme.lateErrorColor: Color
    @Composable
    get() = resultBlueColor

val ColorScheme.trueThreeColor: Color
    @Composable
    get() = resultGreenColor

val ColorScheme.popupBackgroundColor: Color
    @Composable
    get() = if (themeMode == ThemeMode.LIGHT) lightGreyColor else darkGreyColor

val ColorScheme.activityIndicatorColor: Color
    /**
     * Light mode gets a black indicator, any other mode white.
     */
    @Composable
    get() = if (themeMode == ThemeMode.LIGHT) blackColor else whiteBaseColor
