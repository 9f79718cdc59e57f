package ru.velterel.timemvp.features.main.ui

import androidx.compose.runtime.Composable

/**
 * Single shared lambda instance so this composition site reuses one object.
 */
object ComposableSingletonsQuestProgressKt {

    // Shared singleton instances — one lambda per composition site to prevent recreation
    @JvmField
    internal val lambda568874784: @Composable () -> Unit = {
        // no-op by default
    }

}
