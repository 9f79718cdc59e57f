// A small stand-in for the unserved package androidx.compose.ui:ui-text-google-fonts: GoogleFont and its Provider.
package androidx.compose.ui.text.googlefonts

import androidx.annotation.ArrayRes

/**
 * A font family known by its Google Fonts name, such as "Inter". Only the name is used here: the
 * stand-in [Font] looks the family up on the device under this name.
 */
class GoogleFont(val name: String, val bestEffort: Boolean = true) {
    init {
        require(name.isNotEmpty()) { "name cannot be empty" }
    }

    /**
     * The downloadable-fonts provider the real package asks for the font (authority, package and
     * the certificate array that signs it). The stand-in keeps these values but asks no provider.
     */
    class Provider(
        val providerAuthority: String,
        val providerPackage: String,
        @param:ArrayRes val certificates: Int,
    )

    override fun toString(): String = "GoogleFont(name=\"$name\", bestEffort=$bestEffort)"
}
