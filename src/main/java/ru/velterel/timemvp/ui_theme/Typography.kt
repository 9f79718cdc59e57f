/*
 * Builds the app's text styles as Compose getters that combine a font size and weight with a color
 * from the current MaterialTheme color scheme. Each read creates a new TextStyle, so the colors
 * follow whatever theme is active at that point in the composition.
 */
package ru.velterel.timemvp.ui_theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val appTitleStyle: TextStyle
    @Composable
    get() = TextStyle(
        color = MaterialTheme.colorScheme.baseTextColor,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold
    )

val baseTextStyle: TextStyle
    @Composable
    get() = TextStyle(
        color = MaterialTheme.colorScheme.baseTextColor,
        fontSize = 18.sp,
        fontWeight = FontWeight.Normal
    )

/**
 * This matches disabledTextStyle in size and weight and differs only in its color property.
 */
val disabledTextFieldStyle: TextStyle
    @Composable
    get() = TextStyle(
        color = MaterialTheme.colorScheme.disabledTextFieldColor,
        fontSize = 18.sp,
        fontWeight = FontWeight.Normal
    )

val disabledTextStyle: TextStyle
    @Composable
    get() = TextStyle(
        color = MaterialTheme.colorScheme.disabledTextColor,
        fontSize = 18.sp,
        fontWeight = FontWeight.Normal
    )

val smallTextStyle: TextStyle
    @Composable
    get() = TextStyle(
        color = MaterialTheme.colorScheme.baseTextColor,
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal
    )

val statisticTextStyle: TextStyle
    @Composable
    get() = TextStyle(
        color = MaterialTheme.colorScheme.baseTextColor,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )

val stopwatchStyle: TextStyle
    /**
     * The monospace family gives every digit the same width, so the text keeps its width while the
     * digits change.
     */
    @Composable
    get() = TextStyle(
        color = MaterialTheme.colorScheme.accentColor,
        fontSize = 70.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace
    )

/**
 * This is stopwatchStyle with the font size cut from 70sp to 60sp.
 */
val stopwatchLandscapeStyle: TextStyle
    @Composable
    get() = TextStyle(
        color = MaterialTheme.colorScheme.accentColor,
        fontSize = 60.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace
    )

/**
 * This style sets no font family, so it uses the default family rather than monospace.
 */
val stopwatchSmallStyle: TextStyle
    @Composable
    get() = TextStyle(
        color = MaterialTheme.colorScheme.accentColor,
        fontSize = 18.sp,
        fontWeight = FontWeight.Normal,
    )

val mainButtonStyle: TextStyle
    @Composable
    get() = TextStyle(
        color = MaterialTheme.colorScheme.buttonTextColor,
        fontSize = 40.sp,
        fontWeight = FontWeight.Bold
    )
