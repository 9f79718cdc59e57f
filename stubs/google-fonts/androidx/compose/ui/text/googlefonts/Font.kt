// A small stand-in for the unserved package androidx.compose.ui:ui-text-google-fonts: the Font(googleFont, fontProvider, weight) factory.
package androidx.compose.ui.text.googlefonts

import androidx.compose.ui.text.font.DeviceFontFamilyName
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * A font of [googleFont] at [weight] and [style]. In place of a download through [fontProvider],
 * the family is resolved by its name among the fonts on the device (Compose's
 * [DeviceFontFamilyName]). Like the real provider's font, it is optional: when the device has no
 * family of that name, the FontFamily resolution falls back to its next font, and at the end to the
 * platform default typeface.
 */
@Suppress("UNUSED_PARAMETER")
fun Font(
    googleFont: GoogleFont,
    fontProvider: GoogleFont.Provider,
    weight: FontWeight = FontWeight.W400,
    style: FontStyle = FontStyle.Normal,
): Font = Font(DeviceFontFamilyName(googleFont.name), weight, style)
