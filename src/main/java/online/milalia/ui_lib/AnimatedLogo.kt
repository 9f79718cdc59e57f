/*
 * Draws a square logo from three stacked drawables: a ring that rests, then swings a full turn
 * with an overshoot, and a triangle and a letter that spin endlessly about vertical axes in
 * opposite directions. The ring runs from a coroutine loop, and each spinning layer runs its own
 * infinite transition. Every spin lasts SPIN_DURATION_MS, which also sets how long the ring rests.
 * The letter is drawn five times: four fainter copies start later and trail the front copy. Later
 * children of the Box draw on top, so each front copy comes after its trail.
 */
package online.milalia.ui_lib

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.StartOffsetType
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import kotlinx.coroutines.delay
import online.milalia.R

/**
 * Default pivot for SpinningLayer as a fraction of layer width, so the letter turns about a line
 * just left of centre.
 */
private const val LETTER_AXIS_X_PCT = 0.485f

/**
 * Length of one full Y turn for every spinning layer; the ring also rests this long plus 200 ms
 * between swings.
 */
const val SPIN_DURATION_MS = 3_000

private const val TRIANGLE_AXIS_X_PCT = 0.5f

/**
 * Squares the incoming modifier so that every fillMaxSize layer covers the same area and pivots
 * line up.
 */
@Composable
fun AnimatedLogo(modifier: Modifier = Modifier) {
    val density = LocalDensity.current.density
    // The value is read only inside graphicsLayer, so each frame updates the layer without
    // recomposing AnimatedLogo.
    val ringRotation = remember { Animatable(0f) }

    // The Unit key starts the loop once when the logo enters composition; leaving composition
    // cancels it, delays included.
    LaunchedEffect(Unit) {
        delay(SPIN_DURATION_MS + 200L)
        while (true) {
            // overshoot past a full turn, swing back, settle on 360°, then rest
            ringRotation.animateTo(
                372f,
                tween(durationMillis = 1_500, easing = FastOutSlowInEasing),
            )
            // The swing runs 0 → 372 in 1500 ms, back to 355 in 850 ms, then to 360 in 650 ms,
            // 3000 ms in all.
            ringRotation.animateTo(
                355f,
                tween(durationMillis = 850),
            )
            ringRotation.animateTo(
                360f,
                tween(durationMillis = 650),
            )
            // 360° and 0° look the same, so the reset is invisible, and the next swing starts from
            // 0 rather than 360.
            ringRotation.snapTo(0f)
            // One full cycle is 3000 ms of swing plus 3200 ms of rest, 6200 ms.
            delay(SPIN_DURATION_MS + 200L)
        }
    }

    Box(
        modifier = modifier.aspectRatio(1f),
    ) {
        Image(
            painter = painterResource(R.drawable.pot_logo_ring),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { rotationZ = ringRotation.value },
        )

        // Trail copies of the triangle (shared pivot)
        TRAIL_TRIANGLE.forEach { (delay, alpha) ->
            SpinningLayer(
                drawable = R.drawable.pot_logo_triangle,
                direction = 1f,
                delay = delay,
                alpha = alpha,
                density = density,
                axisXPct = TRIANGLE_AXIS_X_PCT
            )
        }
        // Clean front copy of the triangle (full alpha, shares pivot)
        SpinningLayer(
            drawable = R.drawable.pot_logo_triangle,
            direction = 1f,
            delay = 0,
            alpha = 1f,
            density = density,
            axisXPct = TRIANGLE_AXIS_X_PCT
        )

        // Letter trail copies
        TRAIL_LETTER.forEach { (delay, alpha) ->
            SpinningLayer(
                drawable = R.drawable.pot_logo_letter,
                direction = -1f,
                delay = delay,
                alpha = alpha,
                density = density,
            )
        }
        // Clean front copy of the letter
        SpinningLayer(
            drawable = R.drawable.pot_logo_letter,
            direction = -1f,
            delay = 0,
            alpha = 1f,
            density = density,
        )
    }
}

// Trail copies as (start delay in ms, alpha); the triangle has none.
private val TRAIL_TRIANGLE = emptyList<Pair<Int, Float>>()

/**
 * A later copy is fainter; at 240 ms it lags 240 / 3000 × 360 = 28.8° behind the front letter.
 */
private val TRAIL_LETTER = listOf(
    50 to 0.55f,
    100 to 0.42f,
    160 to 0.28f,
    240 to 0.15f,
)

// Spins a drawable endlessly around the Y axis, pivoting on a vertical line at
// axisXPct of its width; the start delay lets trail copies lag behind the front one.
@Composable
private fun SpinningLayer(
    drawable: Int,
    direction: Float,
    delay: Int,
    alpha: Float,
    density: Float,
    axisXPct: Float = LETTER_AXIS_X_PCT
) {
    // Each layer owns its transition, and all share one duration, so the start offset keeps copies
    // apart on every turn.
    val transition = rememberInfiniteTransition(label = "pot-spin")
    // With direction -1 the angle runs 0 → -360, so the letter turns the opposite way to the
    // triangle.
    val rotationY by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f * direction,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = SPIN_DURATION_MS,
                easing = LinearEasing,
            ),
            repeatMode = RepeatMode.Restart,
            initialStartOffset = StartOffset(
                offsetMillis = delay,
                offsetType = StartOffsetType.Delay
            ),
        ),
        label = "pot-spin-angle",
    )

    Image(
        painter = painterResource(drawable),
        contentDescription = null,
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                this.rotationY = rotationY
                // cameraDistance is in pixels; scaling by density keeps the perspective depth the
                // same across screen densities.
                cameraDistance = 12f * density
                transformOrigin = TransformOrigin(
                    pivotFractionX = axisXPct,
                    pivotFractionY = 0.5f
                )
            },
        alpha = alpha // Apply the opacity here
    )
}
