/*
 * Draws a looping fireworks show over a spinning three-layer logo. A frame loop adds up elapsed
 * milliseconds, and that total taken modulo the 4000 ms cycle gives a phase. The phase sets the
 * logo rotations and decides which particles are visible. Rocket and burst specs are built once
 * from fixed seeds, so every run shows the same pattern. Each particle is drawn in logical units
 * scaled to pixels. The same loop asks the sound player for a salute whenever the phase crosses
 * either touch moment.
 */
package ru.velterel.timemvp.ui_lib

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import kotlinx.coroutines.isActive
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import ru.velterel.timemvp.R

/**
 * One full turn per cycle for the ring and both Y-axis flips.
 */
private const val RING_SWEEP_DEG = 360f

/**
 * Horizontal pivot fractions of the letter and triangle images for their Y-axis rotation.
 */
private const val LETTER_AXIS_X_PCT = 0.485f
private const val TRIANGLE_AXIS_X_PCT = 0.50f

// Размеры фрагментов и канвы — в логических единицах лого (320×320 поле).
private const val MARGIN_SIDE = 60f
/**
 * The canvas is 60+320+60 = 440 units wide and 170+320+30 = 520 units tall.
 */
private const val MARGIN_TOP = 170f
private const val MARGIN_BOTTOM = 30f

/**
 * Launch points of the left and right rockets, in logo units.
 */
private const val OX_L = 41.875f
private const val OY_L = 156.875f
private const val OX_R = 278.125f
private const val OY_R = 156.25f

private const val APEX_TARGET_X = 160f
private const val H_ROCKET_BASE = 170f
/**
 * Explosion heights lie above the logo top, e.g. 156.875 − 170 = −13.125.
 */
private val EXPLODE_Y_L = OY_L - H_ROCKET_BASE
private val EXPLODE_Y_R = OY_R - H_ROCKET_BASE

/**
 * Counts per side, giving 10 rockets and 68 burst pieces in total.
 */
private const val ROCKET_PIECES = 5
private const val BURST_PIECES = 34

// Хронометраж цикла.
private const val ROCKET_RISE_MS = 550f
private const val BURST_MS = 950f
private const val P0_DEG = 60.515f
/**
 * Moments in the cycle when rockets launch and the salute sound plays.
 */
private const val T_TOUCH_MS = 2062.2f
private const val T_TOUCH_R_MS = 3895.6f
private const val CYCLE_MS = 4000f
/**
 * The left burst starts at 2062.2 + 550 = 2612.2 ms.
 */
private val EXPLODE_MS_L = T_TOUCH_MS + ROCKET_RISE_MS
/**
 * 3895.6 + 550 = 4445.6, and mod 4000 this is 445.6, so the right burst fires early in the next
 * cycle.
 */
private val EXPLODE_MS_R = (T_TOUCH_R_MS + ROCKET_RISE_MS) % CYCLE_MS

/**
 * With 200 spare units of height, the bias 0.7 puts the logo top at (1+0.7)/2·200 = 170 =
 * MARGIN_TOP. Horizontal bias 0 gives (440−320)/2 = 60 = MARGIN_SIDE, so particle coordinates line
 * up with the logo.
 */
private val LOGO_VERTICAL_BIAS = 0.7f

private val ROCKET_COLORS = listOf(Color(0xFFFFE07A), Color(0xFFFFD35E), Color.White)

private val BURST_COLORS = listOf(
    Color(0xFFE63946),
    Color(0xFFFF5C5C),
    Color(0xFF3A86FF),
    Color(0xFF4CC9F0),
    Color(0xFF2ECC71),
    Color(0xFF6BCB77),
)

// Частицы ракет, взлетающих из точки (originX, originY) к вершине лого.
private fun buildRockets(rnd: Random, originX: Float, originY: Float, launchMs: Float): List<RocketSpec> {
    // Each rocket rises 150..190 units, starts up to ±10 units off, and spins 300..620° in a
    // random direction.
    val list = ArrayList<RocketSpec>(ROCKET_PIECES)
    for (i in 0 until ROCKET_PIECES) {
        val rot0 = rnd.nextFloat() * 360f
        val sweep = (rnd.nextFloat() * 320f + 300f) * (if (rnd.nextBoolean()) 1f else -1f)
        list.add(
            RocketSpec(
                originX = originX, originY = originY, launchMs = launchMs,
                height = H_ROCKET_BASE + rnd.nextFloat() * 40f - 20f,
                dxLaunch = rnd.nextFloat() * 20f - 10f,
                width = 3f + rnd.nextFloat() * 2f, heightPx = 7f + rnd.nextFloat() * 5f,
                color = ROCKET_COLORS[rnd.nextInt(ROCKET_COLORS.size)],
                rot0 = rot0, rot1 = rot0 + sweep,
                wAmp = 10f + rnd.nextFloat() * 12f, wFreq = 1.2f + rnd.nextFloat() * 1.2f,
                wPhase = rnd.nextFloat() * (2f * Math.PI.toFloat()),
            )
        )
    }
    return list
}

// Осколки взрыва разлетаются от точки взрыва в случайную сторону по горизонтали.
private fun buildBursts(rnd: Random, originX: Float, originY: Float, explodeMs: Float): List<BurstSpec> {
    val list = ArrayList<BurstSpec>(BURST_PIECES)
    for (i in 0 until BURST_PIECES) {
        val sign = if (rnd.nextBoolean()) 1f else -1f
        val rot0 = rnd.nextFloat() * 360f
        val sweep = (rnd.nextFloat() * 300f + 260f) * (if (rnd.nextBoolean()) 1f else -1f)
        // The horizontal travel is 60..210 units either way, the peak height is 30..130 units, and
        // the peak comes at 25..45% of the burst.
        val dxTotal = sign * (150f * rnd.nextFloat() + 60f)

        list.add(
            BurstSpec(
                originX = originX, originY = originY, explodeMs = explodeMs,
                dxTotal = dxTotal, height = 30f + rnd.nextFloat() * 100f,
                apexFrac = 0.25f + rnd.nextFloat() * 0.2f,
                width = 5f + rnd.nextFloat() * 6f, heightPx = 3f + rnd.nextFloat() * 3f,
                color = BURST_COLORS[rnd.nextInt(BURST_COLORS.size)],
                rot0 = rot0, rot1 = rot0 + sweep,
                wAmp = 20f + rnd.nextFloat() * 25f, wFreq = 1.5f + rnd.nextFloat() * 1.7f,
                wPhase = rnd.nextFloat() * (2f * Math.PI.toFloat()),
            )
        )
    }
    return list
}

// Парабола высотой height с вершиной в момент apexFrac.
private fun projectileY(height: Float, apexFrac: Float, tFrac: Float): Float {
    // The peak is reached at u = 1, and past it the value falls below zero. With height 100,
    // apexFrac 0.4 and t = 1: u = 2.5, so y = 100·2.5·(−0.5) = −125, i.e. the piece ends 125 units
    // below its start.
    val u = tFrac / apexFrac
    return height * u * (2f - u)
}

private fun wobbleRotation(
    t: Float, rot0: Float, rot1: Float, amp: Float, freq: Float, phase: Float,
): Float {
    // Linear spin from rot0 to rot1 plus a sine wobble. At t = 0 the result is rot0 +
    // amp·sin(phase), not exactly rot0.
    val baseRot = rot0 + (rot1 - rot0) * t
    val wobble = sin((2 * PI * freq * t + phase).toFloat()) * amp
    return baseRot + wobble
}

// Доля прохождения окна [start, start + dur] с учётом перехода через конец цикла; null — вне окна.
private fun windowTFrac(phase: Float, start: Float, dur: Float): Float? {
    // Without wrap both ends are inclusive; with wrap the window covers start..4000 and
    // 0..endWrapped.
    val end = start + dur
    if (end <= CYCLE_MS) {
        return if (phase in start..end) (phase - start) / dur else null
    }
    // Example for the right rocket: endWrapped = 445.6, and phase 100 gives (4000+100−3895.6)/550
    // ≈ 0.372.
    val endWrapped = end - CYCLE_MS
    return when {
        phase >= start -> (phase - start) / dur
        phase < endWrapped -> (CYCLE_MS + phase - start) / dur
        else -> null
    }
}

private fun DrawScope.drawParticle(
    canvasX: Float, canvasY: Float,
    wUnits: Float, hUnits: Float, rotDeg: Float, particleScale: Float,
    color: Color, unitScale: Float,
) {
    // Converts logical units to pixels. The rectangle is centred on the point and rotated about
    // it, so it spins in place.
    val cx = canvasX * unitScale
    val cy = canvasY * unitScale
    val w = wUnits * unitScale * particleScale
    val h = hUnits * unitScale * particleScale

    rotate(degrees = rotDeg, pivot = Offset(cx, cy)) {
        drawRect(
            color = color,
            topLeft = Offset(cx - w / 2f, cy - h / 2f),
            size = Size(w, h),
        )
    }
}

@Composable
fun SaluteCelebration(
    modifier: Modifier = Modifier,
) {
    // Density scales cameraDistance for the Y-axis flips.
    val density = LocalDensity.current.density
    val ringSizeUnits = 320f

    // Built once per composition. Both sides draw from one Random, so the right side continues the
    // left side's sequence.
    val rockets = remember {
        val rnd = Random(31)
        buildRockets(rnd, OX_L, OY_L, T_TOUCH_MS) + buildRockets(rnd, OX_R, OY_R, T_TOUCH_R_MS)
    }
    val bursts = remember {
        val rnd = Random(37)
        buildBursts(rnd, APEX_TARGET_X, EXPLODE_Y_L, EXPLODE_MS_L) +
            buildBursts(rnd, APEX_TARGET_X, EXPLODE_Y_R, EXPLODE_MS_R)
    }

    // elapsed holds milliseconds since the loop started. lastPhase −1 marks that no frame has been
    // seen yet.
    val elapsed = remember { mutableFloatStateOf(0f) }
    val lastPhase = remember { mutableFloatStateOf(-1f) }
    val context = LocalContext.current
    val sound = remember { SaluteSoundPlayer(context) }

    // The player is loaded on entry and released when the composable leaves composition.
    DisposableEffect(Unit) {
        sound.load()
        onDispose { sound.release() }
    }
    LaunchedEffect(sound) {
        // The ambient sound gets this effect's coroutine scope, which is cancelled when the
        // composable leaves composition.
        sound.startAmbient(this)
    }

    LaunchedEffect(Unit) {
        // The first frame time serves only as a baseline, so the first step measures frame 1 to
        // frame 2.
        var last = withFrameNanosCompat()
        while (isActive) {
            val now = withFrameNanosCompat()
            val dtMs = (now - last) / 1_000_000f
            last = now
            // Writing this state each frame makes the composable recompose and re-read the phase.
            elapsed.floatValue = elapsed.floatValue + dtMs

            val phase = elapsed.floatValue.mod(CYCLE_MS)

            // The first frame has no previous phase to compare against.
            if (lastPhase.floatValue >= 0f) {
                // The threshold counts as crossed if the phase passed it within the cycle, or if
                // the phase wrapped and the threshold lay at or after the last phase. Example:
                // last 3890, now 10, and 3895.6 ≥ 3890, so the right side hits.
                val hitLeft = (phase >= T_TOUCH_MS && lastPhase.floatValue < T_TOUCH_MS) ||
                    (phase < lastPhase.floatValue && T_TOUCH_MS >= lastPhase.floatValue)
                val hitRight = (phase >= T_TOUCH_R_MS && lastPhase.floatValue < T_TOUCH_R_MS) ||
                    (phase < lastPhase.floatValue && T_TOUCH_R_MS >= lastPhase.floatValue)

                if (hitLeft || hitRight) {
                    sound.playSalute()
                }
            }

            lastPhase.floatValue = phase
        }
    }

    val phase = elapsed.floatValue.mod(CYCLE_MS)
    // The ring starts offset by P0_DEG and turns forward, the triangle flips forward, and the
    // letter flips backward.
    val ringAngle = P0_DEG + RING_SWEEP_DEG * (phase / CYCLE_MS)
    val triangleAngle = RING_SWEEP_DEG * (phase / CYCLE_MS)
    val letterAngle = -(phase / CYCLE_MS) * RING_SWEEP_DEG

    val canvasUnitsW = MARGIN_SIDE + 320f + MARGIN_SIDE
    val canvasUnitsH = MARGIN_TOP + 320f + MARGIN_BOTTOM

    Box(
        modifier = modifier.aspectRatio(canvasUnitsW / canvasUnitsH),
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Pixels per unit. Since aspectRatio keeps 440:520, width alone fixes the scale, e.g.
            // 880 px wide gives 2.
            val unitScale = size.width / canvasUnitsW

            for (r in rockets) {
                val t = windowTFrac(phase, r.launchMs, ROCKET_RISE_MS) ?: continue
                // Blends from the random offset to the apex x. At t = 1 the left rocket sits at
                // 41.875 + (160 − 41.875) = 160, where its burst starts.
                val dx = r.dxLaunch * (1f - t) + (APEX_TARGET_X - r.originX) * t
                // Negated because canvas y grows downward. At t = 1 the rocket is at its full
                // height.
                val dy = -projectileY(r.height, 1f, t)
                val rot = wobbleRotation(t, r.rot0, r.rot1, r.wAmp, r.wFreq, r.wPhase)
                // Rockets shrink to 85% by the end of the rise.
                val s = 1f - 0.15f * t
                drawParticle(
                    canvasX = r.originX + MARGIN_SIDE + dx,
                    canvasY = r.originY + MARGIN_TOP + dy,
                    wUnits = r.width, hUnits = r.heightPx, rotDeg = rot, particleScale = s,
                    color = r.color, unitScale = unitScale,
                )
            }

            for (b in bursts) {
                val t = windowTFrac(phase, b.explodeMs, BURST_MS) ?: continue
                val dx = b.dxTotal * t
                val dy = -projectileY(b.height, b.apexFrac, t)
                val rot = wobbleRotation(t, b.rot0, b.rot1, b.wAmp, b.wFreq, b.wPhase)
                // Burst pieces shrink from 120% to 70%.
                val s = 1.2f - 0.5f * t
                drawParticle(
                    canvasX = b.originX + MARGIN_SIDE + dx,
                    canvasY = b.originY + MARGIN_TOP + dy,
                    wUnits = b.width, hUnits = b.heightPx, rotDeg = rot, particleScale = s,
                    color = b.color, unitScale = unitScale,
                )
            }
        }

        // The logo box takes 320/440 of the width and 320/520 of the height.
        Box(modifier = Modifier
            .fillMaxWidth(ringSizeUnits / canvasUnitsW)
            .fillMaxHeight(ringSizeUnits / canvasUnitsH)
            .align(BiasAlignment(0f, LOGO_VERTICAL_BIAS))
        ) {
            Image(
                painter = painterResource(R.drawable.pot_logo_ring),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().graphicsLayer { rotationZ = ringAngle },
            )

            Image(
                painter = painterResource(R.drawable.pot_logo_triangle),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().graphicsLayer {
                    rotationY = triangleAngle
                    // Camera distance is scaled by density so the flip's perspective stays the
                    // same across screen densities.
                    cameraDistance = 12f * density
                    transformOrigin = TransformOrigin(TRIANGLE_AXIS_X_PCT, 0.5f)
                },
            )

            Image(
                painter = painterResource(R.drawable.pot_logo_letter),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().graphicsLayer {
                    rotationY = letterAngle
                    cameraDistance = 12f * density
                    transformOrigin = TransformOrigin(LETTER_AXIS_X_PCT, 0.5f)
                },
            )
        }
    }
}

/**
 * Suspends until the next frame and returns its time in nanoseconds.
 */
private suspend fun withFrameNanosCompat(): Long = withFrameNanos { it }
