/*
 * The two theme modes the UI can be shown in.
 */
package online.milalia.ui_theme

enum class ThemeMode {
    LIGHT,
    DARK
}
