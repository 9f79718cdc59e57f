/*
 * These are fixed ARGB colours for the app theme; the result colours add a second set, partly
 * reused from the main palette.
 */
package ru.velterel.timemvp.ui_theme

import androidx.compose.ui.graphics.Color

val blueColor = Color(0xFF1C84FF)
val blueVariantColor = Color(0xFF39A0FF)
val redColor = Color(0xFFFF3F56)
val redVariantColor = Color(0xFFED3611)
val darkGreyColor = Color(0xFF3D3D3D)
/**
 * Its alpha is E6, so this grey is slightly see-through, unlike the opaque ones.
 */
val greyVariantColor = Color(0xE60A0A0A)
val sandColor = Color(0xFFE6A440)
val roseColor = Color(0xFFF6B49E)
val greenColor = Color(0xFF59DF4D)
val lightGreyColor = Color(0xFFEEEEEE)
val whiteBaseColor = Color(0xFFFFFFFF)
val blackColor = Color(0xFF000000)
val orangeColor = Color(0xFFFF551C)
val orangeShadeColor = Color(0xFFFFB79F)
/**
 * With zero alpha it is fully transparent.
 */
val transparentColor = Color(0x00000000)
val extraLightGreyColor = Color(0xFFEBEBEB)
val extraGreyVariantColor = Color(0xFFA9A9A9)

val resultRedColor = Color(0xFFDE4264)
val resultBlueColor = Color(0xFF0CA8CC)
val resultGreenColor = Color(0xFF8EFF51)
/**
 * It shares sandColor's value, so changing sandColor changes this too.
 */
val resultYellowColor = sandColor
