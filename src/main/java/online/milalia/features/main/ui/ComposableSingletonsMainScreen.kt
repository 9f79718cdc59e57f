/*
 * Holds one shared composable lambda that calls MainScreen with 0 and an empty trailing lambda.
 */
package online.milalia.features.main.ui

import androidx.compose.runtime.Composable

object ComposableSingletonsMainScreen {
    internal val `lambda$-1532105086`: @Composable () -> Unit = {
            MainScreen(0) {}
        }
}
