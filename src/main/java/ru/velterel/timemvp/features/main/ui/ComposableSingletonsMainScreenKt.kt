/*
 * Holds two shared composable lambdas. One renders MainScreen with 0 and an empty trailing lambda.
 * The other is a backdrop block meant for an AnimatedVisibility content slot.
 */
package ru.velterel.timemvp.features.main.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ComposableSingletonsMainScreenKt {

    // Shared singleton instances — one lambda per composition site to prevent recreation
    @JvmField
    internal val lambda421509816: @Composable () -> Unit = {
        MainScreen(0) {}
    }

    /**
     * The AnimatedVisibilityScope receiver means this block only fits slots that supply that
     * scope. The childless Box fills its parent with a 14%-alpha tint clipped to 14.dp rounded
     * corners.
     */
    @JvmField
    internal val lambda2027644637: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    color = Color(0xFFF5C02E).copy(alpha = 0.14f),
                    shape = RoundedCornerShape(14.dp)
                )
        )
    }

}
