package ru.velterel.timemvp.ui_theme

/**
 * Режим темы приложения: светлая или тёмная.
 */
enum class ThemeMode { LIGHT, DARK }
