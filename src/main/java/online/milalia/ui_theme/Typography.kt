/*
 * Text styles for the app's screens, each built by a composable getter that reads a color from the
 * current MaterialTheme color scheme and pairs it with a fixed size and weight. Because the
 * getters are composable, they can only be read during composition. Each read builds a fresh
 * TextStyle, so the colors follow whatever scheme the enclosing theme provides. Sizes range from
 * 16 sp to 70 sp.
 */
package online.milalia.ui_theme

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
        fontWeight = FontWeight.Normal,
    )

val disabledTextFieldStyle: TextStyle
    @Composable
    get() = TextStyle(
        color = MaterialTheme.colorScheme.disabledTextFieldColor,
        fontSize = 18.sp,
        fontWeight = FontWeight.Normal,
    )

val disabledTextStyle: TextStyle
    @Composable
    get() = TextStyle(
        color = MaterialTheme.colorScheme.disabledTextColor,
        fontSize = 18.sp,
        fontWeight = FontWeight.Normal,
    )

val smallTextStyle: TextStyle
    @Composable
    get() = TextStyle(
        color = MaterialTheme.colorScheme.baseTextColor,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
    )

val statisticTextStyle: TextStyle
    @Composable
    get() = TextStyle(
        color = MaterialTheme.colorScheme.baseTextColor,
        fontWeight = FontWeight.Bold,
        fontSize = 18.sp,
    )

/**
 * Monospace keeps every digit the same width, so the stopwatch text does not shift sideways as its
 * digits change.
 */
val stopwatchStyle: TextStyle
    @Composable
    get() = TextStyle(
        color = MaterialTheme.colorScheme.accentColor,
        fontSize = 70.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
    )

/**
 * Same as the stopwatch style but 10 sp smaller, 60 sp instead of 70 sp.
 */
val stopwatchLandscapeStyle: TextStyle
    @Composable
    get() = TextStyle(
        color = MaterialTheme.colorScheme.accentColor,
        fontSize = 60.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
    )

/**
 * Uses the accent color like the large stopwatch styles, but at body size and without the
 * monospace family.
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
        fontWeight = FontWeight.Bold,
    )
