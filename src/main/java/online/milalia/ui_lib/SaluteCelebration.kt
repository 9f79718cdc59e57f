/*
 * Draws a looping salute around a three-part logo. A frame loop adds elapsed milliseconds to
 * Compose state, and each recomposition folds that time into a phase within a 4000 ms cycle.
 * Rocket and burst specs are generated once from fixed seeds. On each draw, windowTFrac maps the
 * phase to a 0..1 progress per particle, projectileY and wobbleRotation turn it into an offset and
 * an angle, and drawParticle paints a rotated rectangle. The same phase rotates the logo images
 * drawn on top, and a salute sound is triggered whenever the phase passes either launch time.
 */
package online.milalia.ui_lib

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import online.milalia.R
import online.milalia.core.data.LocalStorageService
import org.koin.compose.koinInject

/**
 * Logo coordinates are shifted by MARGIN_SIDE and MARGIN_TOP into the 440-wide canvas, so
 * APEX_TARGET_X lands at 160 + 60 = 220, the horizontal centre.
 */
private const val APEX_TARGET_X = 160f
private const val BURST_MS = 950f
private const val BURST_PIECES = 34
private const val CYCLE_MS = 4000f
private const val H_ROCKET_BASE = 170f
private const val LETTER_AXIS_X_PCT = 0.485f
private const val MARGIN_BOTTOM = 30f
private const val MARGIN_SIDE = 60f
private const val MARGIN_TOP = 170f
/**
 * Launch origins of the left and right rocket series in logo units; the left series launches at
 * T_TOUCH_MS, the right at T_TOUCH_R_MS.
 */
private const val OX_L = 41.875f
private const val OX_R = 278.125f
private const val OY_L = 156.875f
private const val OY_R = 156.25f
private const val P0_DEG = 60.515f
private const val RING_SWEEP_DEG = 360f
private const val ROCKET_PIECES = 5
private const val ROCKET_RISE_MS = 550f
private const val TRIANGLE_AXIS_X_PCT = 0.5f
private const val T_TOUCH_MS = 2062.2f
private const val T_TOUCH_R_MS = 3895.6f

/** Точки разрыва — вершины взлёта ракет. */
private val EXPLODE_Y_L = OY_L - H_ROCKET_BASE
/**
 * With these constants the bursts sit at −13.125 (left) and −13.75 (right), above the logo's top
 * edge, where rockets of the base height peak; actual rocket heights vary by ±20 around it.
 */
private val EXPLODE_Y_R = OY_R - H_ROCKET_BASE

/** Разрыв наступает сразу после взлёта ракет (с переходом через конец цикла). */
private val EXPLODE_MS_L = T_TOUCH_MS + ROCKET_RISE_MS
/**
 * Left: 2062.2 + 550 = 2612.2 ms stays inside the cycle; right: 3895.6 + 550 = 4445.6 wraps to
 * 445.6 ms, so the right burst plays early in the next cycle.
 */
private val EXPLODE_MS_R = (T_TOUCH_R_MS + ROCKET_RISE_MS) % CYCLE_MS

/** Вертикальное смещение логотипа так, чтобы сверху оставалось MARGIN_TOP, снизу — MARGIN_BOTTOM. */
private val LOGO_VERTICAL_BIAS = (MARGIN_TOP - MARGIN_BOTTOM) / (MARGIN_TOP + MARGIN_BOTTOM)

/**
 * Анимация салюта вокруг логотипа:
 *  - две серии ракет (слева/справа) взлетают к вершине над логотипом,
 *  - в вершине каждая серия разрывается на обломки, летящие по параболе,
 *  - кольцо, треугольник и буква логотипа вращаются с периодом цикла [CYCLE_MS],
 *  - при включённых звуках (см. [LocalStorageService]) играет фон и звук салюта на каждом взлёте.
 *
 * Все координаты внутри — в юнитах холста 440×520, логотип занимает 320×320.
 */

@Composable
fun SaluteCelebration(modifier: Modifier = Modifier) {
    val density = LocalDensity.current.density
    val context = LocalContext.current
    val localStorage: LocalStorageService = koinInject()
    // Read once while this composable stays in composition, so changing the stored setting does
    // not affect an animation already on screen.
    val soundEnabled = remember { localStorage.getCelebrationSoundsEnabled() }

    val rockets = remember {
        // A fixed seed yields the same layout on every display; one generator feeds both series,
        // so left and right pieces differ.
        val random = Random(31)
        buildRockets(random, OX_L, OY_L, T_TOUCH_MS) + buildRockets(random, OX_R, OY_R, T_TOUCH_R_MS)
    }
    val bursts = remember {
        val random = Random(37)
        buildBursts(random, APEX_TARGET_X, EXPLODE_Y_L, EXPLODE_MS_L) +
            buildBursts(random, APEX_TARGET_X, EXPLODE_Y_R, EXPLODE_MS_R)
    }

    /** Время с запуска анимации, мс. */
    var elapsedMs by remember { mutableFloatStateOf(0f) }
    /** Прошлое значение [phase] для детекта пересечения порогов в цикле анимации. */
    var lastPhase by remember { mutableFloatStateOf(-1f) }

    // One remembered player, so load, ambient start and release all act on the same instance.
    val player = remember { SaluteSoundPlayer(context) }

    // Sounds are loaded only when enabled, but release runs on every disposal.
    DisposableEffect(Unit) {
        if (soundEnabled) player.load()
        onDispose { player.release() }
    }
    LaunchedEffect(player) {
        if (soundEnabled) player.startAmbient(this)
    }

    LaunchedEffect(Unit) {
        // The first frame only sets the reference time; dt is measured from the second frame on.
        var last = withFrameNanosCompat()
        while (isActive) {
            val now = withFrameNanosCompat()
            // Nanoseconds to milliseconds; a 16 666 667 ns frame adds about 16.67 ms.
            val dt = (now - last) / 1_000_000f
            last = now
            // Writing this state schedules recomposition, which recomputes phase and redraws the
            // canvas and the logo.
            elapsedMs += dt

            val phase = elapsedMs.mod(CYCLE_MS)
            // Детект пересечения красных линий (T=2.0622с, T=3.8956с) с переходом через 0.
            if (lastPhase >= 0f) {
                // A threshold counts as crossed when it lies in (lastPhase, phase], or, after the
                // phase wrapped to a smaller value, when it is at or after lastPhase; e.g.
                // lastPhase 3890 and phase 5 set cross2, since 3895.6 ≥ 3890.
                val cross1 = lastPhase < T_TOUCH_MS && phase >= T_TOUCH_MS ||
                    phase < lastPhase && T_TOUCH_MS >= lastPhase
                val cross2 = lastPhase < T_TOUCH_R_MS && phase >= T_TOUCH_R_MS ||
                    phase < lastPhase && T_TOUCH_R_MS >= lastPhase

                // The thresholds equal the two rocket launch times, so each series' take-off gets
                // one salute sound.
                if (soundEnabled && (cross1 || cross2)) {
                    player.playSalute()
                }
            }
            lastPhase = phase
        }
    }

    // Фаза для окон ракет/разрывов — нормирована в [0, CYCLE_MS).
    val phase = elapsedMs.mod(CYCLE_MS)

    // Углы фигур логотипа — функция от фазы (один оборот за цикл).
    val baseRingAngle = (phase / CYCLE_MS) * RING_SWEEP_DEG + P0_DEG
    val baseTriangleAngle = (phase / CYCLE_MS) * 360f
    // Negative sweep, so the letter turns against the triangle about the vertical axis.
    val baseCenterAngle = -(phase / CYCLE_MS) * 360f

    val LOGO_PX_UNITS = 320f

    val canvasW = LOGO_PX_UNITS + MARGIN_SIDE * 2f
    // 520 units is the 320-unit logo plus MARGIN_TOP 170 and MARGIN_BOTTOM 30; with
    // LOGO_VERTICAL_BIAS = 140 / 200 = 0.7, BiasAlignment puts the logo (1 + 0.7) / 2 · 200 = 170
    // units from the top.
    val canvasH = 520f
    val aspect = canvasW / canvasH

    Box(
        modifier = modifier.aspectRatio(aspect),
    ) {
        // Everything is drawn in canvas units scaled by size.width / 440; the fixed aspect ratio
        // keeps the same scale vertically.
        Canvas(modifier = Modifier.fillMaxSize()) {
            /** Юниты холста → px. */
            val unitScale = size.width / canvasW

            // Ракеты: видны только в окне взлёта длиной ROCKET_RISE_MS.
            for (rocket in rockets) {
                // Null outside the launch window skips the rocket; u is 0 at launch and 1 at the
                // apex.
                val u = windowTFrac(phase, rocket.launchMs, ROCKET_RISE_MS) ?: continue
                // Moves linearly from the random dxLaunch offset to APEX_TARGET_X, so every rocket
                // converges on the same apex column.
                val xRel = rocket.dxLaunch * (1f - u) + (APEX_TARGET_X - rocket.originX) * u
                // With apexFrac 1 the whole window is the rise to the top of the parabola; the
                // sign flips because canvas y grows downward.
                val yRel = -projectileY(rocket.height, 1f, u)

                val rotation = wobbleRotation(u, rocket.rot0, rocket.rot1, rocket.wAmp, rocket.wFreq, rocket.wPhase)
                // Rockets shrink from full size to 0.85 as they rise.
                val scale = 1f - 0.15f * u

                drawParticle(
                    canvasX = rocket.originX + MARGIN_SIDE + xRel,
                    canvasY = rocket.originY + MARGIN_TOP + yRel,
                    wUnits = rocket.width,
                    hUnits = rocket.heightPx,
                    rotDeg = rotation,
                    particleScale = scale,
                    color = rocket.color,
                    unitScale = unitScale,
                )
            }

            // Обломки: после разрыва летят по параболе в течение BURST_MS.
            for (burst in bursts) {
                // uu runs 0..1 over BURST_MS from the explosion time; the right window starts at
                // 445.6 ms and does not wrap.
                val uu = windowTFrac(phase, burst.explodeMs, BURST_MS) ?: continue
                val xRel = burst.dxTotal * uu
                // Fragments rise until uu reaches apexFrac, then fall below the burst point:
                // height 50, apexFrac 0.25 and uu 1 give u = 4 and Y = 50·4·(2−4) = −400, so yRel
                // is +400 units downward.
                val yRel = -projectileY(burst.height, burst.apexFrac, uu)

                val rotation = wobbleRotation(uu, burst.rot0, burst.rot1, burst.wAmp, burst.wFreq, burst.wPhase)
                // Fragments shrink from 1.2 at the burst to 0.7 at the end of the window.
                val scale = 1.2f - 0.5f * uu

                drawParticle(
                    canvasX = burst.originX + MARGIN_SIDE + xRel,
                    canvasY = burst.originY + MARGIN_TOP + yRel,
                    wUnits = burst.width,
                    hUnits = burst.heightPx,
                    rotDeg = rotation,
                    particleScale = scale,
                    color = burst.color,
                    unitScale = unitScale,
                )
            }
        }

        // Логотип (кольцо + треугольник + буква) — рисуется ПОВЕРХ салюта,
        // так что обломки визуально вылетают «из-за» фигуры.
        Box(
            modifier = Modifier
                .fillMaxWidth(LOGO_PX_UNITS / canvasW)
                .fillMaxHeight(LOGO_PX_UNITS / canvasH)
                .align(BiasAlignment(horizontalBias = 0f, verticalBias = LOGO_VERTICAL_BIAS)),
        ) {
            // Box paints children in order, so the ring lies under the triangle and the triangle
            // under the letter.
            Image(
                painter = painterResource(R.drawable.pot_logo_ring),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().graphicsLayer { rotationZ = baseRingAngle },
            )
            Image(
                painter = painterResource(R.drawable.pot_logo_triangle),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Turns the image about a vertical axis through TRIANGLE_AXIS_X_PCT of its
                        // width, one turn per cycle.
                        rotationY = baseTriangleAngle
                        // cameraDistance is in pixels, so scaling by density keeps the perspective
                        // depth the same across screen densities.
                        cameraDistance = 12f * density
                        transformOrigin = TransformOrigin(TRIANGLE_AXIS_X_PCT, 0.5f)
                    },
            )
            Image(
                painter = painterResource(R.drawable.pot_logo_letter),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        rotationY = baseCenterAngle
                        cameraDistance = 12f * density
                        // The letter's axis sits at LETTER_AXIS_X_PCT of the width instead of the
                        // exact centre.
                        transformOrigin = TransformOrigin(LETTER_AXIS_X_PCT, 0.5f)
                    },
            )
        }
    }
}

/* ────────────────────────────────── helpers ────────────────────────────────── */

/**
 * Y квадратной траектории: `K_Y · u · (2 − u)`, где `u = tFrac / apexFrac`.
 * При u=0 Y=0, в зените (u=1) Y=K_Y. Значение — смещение по вертикали от точки старта.
 */
private fun projectileY(height: Float, apexFrac: Float, tFrac: Float): Float {
    // u reaches 1 at tFrac = apexFrac; past that, (2 − u) shrinks, the value returns to 0 at u = 2
    // and then goes below the start.
    val u = tFrac / apexFrac
    return height * u * (2f - u)
}

/** Вращение: линейно между rot0 и rot1 плюс колебание ±amp. */
private fun wobbleRotation(tFrac: Float, rot0: Float, rot1: Float, amp: Float, freq: Float, phase: Float): Float {
    // Example: tFrac 0.5, rot0 10, rot1 370, freq 2 and phase 0 give base 190 and sin(2π) = 0, so
    // 190 degrees.
    val baseRot = rot0 + (rot1 - rot0) * tFrac
    val wobble = sin((2.0 * PI * freq * tFrac + phase).toFloat()) * amp
    return wobble + baseRot
}

/**
 * Доля пройденного окна [start, start + dur] внутри цикла с учётом перехода через 0;
 * null — фаза вне окна.
 */
private fun windowTFrac(phase: Float, start: Float, dur: Float): Float? {
    val end = start + dur
    // A window that ends inside the cycle is inclusive at both ends, so phase == end yields 1.
    return if (end <= CYCLE_MS) {
        if (phase in start..end) (phase - start) / dur else null
    } else {
        // A wrapping window is split into start..cycle end and 0..wrappedEnd; with start 3895.6
        // and dur 550, wrappedEnd is 445.6, and phase 100 gives (4000 + 100 − 3895.6) / 550 ≈
        // 0.372.
        val wrappedEnd = end - CYCLE_MS
        when {
            phase >= start -> (phase - start) / dur
            phase < wrappedEnd -> (CYCLE_MS + phase - start) / dur
            else -> null
        }
    }
}

/**
 * Each rocket takes one entry by a random index; bursts pick from BURST_COLORS the same way.
 */
private val ROCKET_COLORS: List<Color> = listOf(
    Color(0xFFFFE07A),
    Color(0xFFFFD35E),
    Color.White,
)

private val BURST_COLORS: List<Color> = listOf(
    Color(0xFFE63946),
    Color(0xFFFF5C5C),
    Color(0xFF3A86FF),
    Color(0xFF4CC9F0),
    Color(0xFF2ECC71),
    Color(0xFF6BCB77),
)

/**
 * Builds ROCKET_PIECES specs that share origin and launch time; nextFloat lies in [0, 1), so
 * height is 150..190 units, dxLaunch −10..10, and the spin sweep is 300..620 degrees in a random
 * direction.
 */
private fun buildRockets(rnd: Random, originX: Float, originY: Float, launchMs: Float): List<RocketSpec> {
    val out = ArrayList<RocketSpec>(ROCKET_PIECES)
    // The order of rnd calls fixes every value; reordering or adding a call changes the whole
    // layout for the seed.
    repeat(ROCKET_PIECES) {
        val rot0 = rnd.nextFloat() * 360f
        val rotExceed = (300f + rnd.nextFloat() * 320f) * (if (rnd.nextBoolean()) 1f else -1f)
        out += RocketSpec(
            originX = originX,
            originY = originY,
            launchMs = launchMs,
            height = H_ROCKET_BASE + rnd.nextFloat() * 40f - 20f,
            dxLaunch = rnd.nextFloat() * 20f - 10f,
            width = 3f + rnd.nextFloat() * 2f,
            heightPx = 7f + rnd.nextFloat() * 5f,
            color = ROCKET_COLORS[rnd.nextInt(ROCKET_COLORS.size)],
            rot0 = rot0,
            rot1 = rot0 + rotExceed,
            wAmp = 10f + rnd.nextFloat() * 12f,
            wFreq = 1.2f + rnd.nextFloat() * 1.2f,
            wPhase = rnd.nextFloat() * 2f * PI.toFloat(),
        )
    }
    return out
}

/**
 * Builds BURST_PIECES fragments from one point and time; each drifts 60..210 units to a random
 * side, rises 30..130 units and peaks at 25..45 % of the window.
 */
private fun buildBursts(rnd: Random, originX: Float, originY: Float, explodeMs: Float): List<BurstSpec> {
    val out = ArrayList<BurstSpec>(BURST_PIECES)
    repeat(BURST_PIECES) {
        val sign = if (rnd.nextBoolean()) 1f else -1f
        val rot0 = rnd.nextFloat() * 360f
        val rotExceed = (260f + rnd.nextFloat() * 300f) * (if (rnd.nextBoolean()) 1f else -1f)
        out += BurstSpec(
            originX = originX,
            originY = originY,
            explodeMs = explodeMs,
            dxTotal = sign * (60f + rnd.nextFloat() * 150f),
            height = 30f + rnd.nextFloat() * 100f,
            apexFrac = 0.25f + rnd.nextFloat() * 0.2f,
            width = 5f + rnd.nextFloat() * 6f,
            heightPx = 3f + rnd.nextFloat() * 3f,
            color = BURST_COLORS[rnd.nextInt(BURST_COLORS.size)],
            rot0 = rot0,
            rot1 = rot0 + rotExceed,
            wAmp = 20f + rnd.nextFloat() * 25f,
            wFreq = 1.5f + rnd.nextFloat() * 1.7f,
            wPhase = rnd.nextFloat() * 2f * PI.toFloat(),
        )
    }
    return out
}

/**
 * Converts canvas units to pixels and paints a rectangle centred on the point, scaled by
 * particleScale and rotated about that centre.
 */
private fun DrawScope.drawParticle(
    canvasX: Float,
    canvasY: Float,
    wUnits: Float,
    hUnits: Float,
    rotDeg: Float,
    particleScale: Float,
    color: Color,
    unitScale: Float,
) {
    val cx = canvasX * unitScale
    val cy = canvasY * unitScale
    // Example: 4 units wide, unitScale 2 and scale 0.85 give 6.8 px.
    val effW = wUnits * unitScale * particleScale
    val effH = hUnits * unitScale * particleScale
    rotate(degrees = rotDeg, pivot = Offset(cx, cy)) {
        drawRect(
            color = color,
            topLeft = Offset(cx - effW / 2f, cy - effH / 2f),
            size = Size(effW, effH),
        )
    }
}

/** Обёртка над [androidx.compose.runtime.withFrameNanos]. */
private suspend fun withFrameNanosCompat(): Long = withFrameNanos { it }
