/*
 * Holds one shared composable lambda that draws nothing when invoked.
 */
package online.milalia.features.main.ui

import androidx.compose.runtime.Composable

object ComposableSingletonsQuestProgress {
    // Empty composable content.
    internal val `lambda$626580810`: @Composable () -> Unit = {}
}
