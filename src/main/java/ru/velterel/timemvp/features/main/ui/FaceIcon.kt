package ru.velterel.timemvp.features.main.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Canvas-иконка «лица».
 *
 * Круг с обводкой, две вытянутые брови, глаза (точки / подмигивание правым глазом: [winkFactor]),
 * блики в глазах (только для [FaceKind.READY]) и рот, форма которого зависит от [kind] и [mouthStretch].
 *
 * Цвета лица по умолчанию выбираются по [kind]; если задан [tint], он используется для обводки,
 * а заливка становится прозрачной.
 *
 * @param winkFactor 0f = оба глаза круглые, 1f = правый глаз полностью закрыт (полоска).
 * @param mouthStretch 0f..1f — усиление изгиба рта для [FaceKind.NICE] и [FaceKind.SAD].
 */
@Composable
fun FaceIcon(
    kind: FaceKind,
    modifier: Modifier = Modifier,
    size: Dp = 26.dp,
    tint: Color? = null,
    winkFactor: Float = 0f,
    mouthStretch: Float = 0f
) {
    // An explicit tint overrides the per-kind outline colour for the circle, brows, eyes and
    // mouth.
    val stroke = tint ?: when (kind) {
        FaceKind.READY -> Color(0xFFD9A22A)
        FaceKind.NICE -> Color(0xFF3FA864)
        FaceKind.SAD -> Color(0xFFB8B8B8)
    }
    // With a tint the face body is transparent, so only the outline shows.
    val fill = if (tint != null) Color.Transparent else when (kind) {
        FaceKind.READY -> Color(0xFFFFF7E0)
        FaceKind.NICE -> Color(0xFFEAF8EF)
        FaceKind.SAD -> Color(0xFFF2F2F2)
    }
    Canvas(modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        val cx = w / 2f
        val cy = h / 2f
        // Radius is inset by 1dp so the stroked circle stays inside the canvas; for 26dp that is
        // 13dp - 1dp = 12dp.
        val r = minOf(w, h) / 2f - 1.dp.toPx()
        val faceStroke = 1.4.dp.toPx()
        val featStroke = 1.2.dp.toPx()

        // --- Тело лица: круг ---
        drawCircle(color = fill, radius = r, center = Offset(cx, cy))
        drawCircle(
            color = stroke,
            radius = r,
            center = Offset(cx, cy),
            style = Stroke(faceStroke)
        )

        // --- Брови: две вытянутые дуги (мягкие кривые, не прямые/изломанные) ---
        val browY = cy - r * 0.45f
        // All feature offsets scale with r, so the face keeps its proportions at any size.
        val browDx = r * 0.55f
        val browDy = r * 0.12f
        val leftBrow = Path().apply {
            moveTo(cx - browDx, browY)
            // The control point sits browDy above the ends, so each brow arches upward.
            quadraticBezierTo(cx - browDx * 0.5f, browY - browDy, cx - browDx * 0.18f, browY)
        }
        val rightBrow = Path().apply {
            moveTo(cx + browDx * 0.18f, browY)
            quadraticBezierTo(cx + browDx * 0.5f, browY - browDy, cx + browDx, browY)
        }
        drawPath(leftBrow, color = stroke, style = Stroke(featStroke))
        drawPath(rightBrow, color = stroke, style = Stroke(featStroke))

        // --- Глаза: левый — всегда точка, правый — точка либо полоска (подмигивание) ---
        val eyeY = cy - r * 0.1f
        val eyeDx = r * 0.35f
        val eyeR = r * 0.09f
        drawCircle(color = stroke, radius = eyeR, center = Offset(cx - eyeDx, eyeY))
        // Clamped so out-of-range input cannot grow the line past its wink=1 size.
        val wink = winkFactor.coerceIn(0f, 1f)
        // Below 0.05 the right eye stays a dot, so tiny wink values do not flicker into a line.
        if (wink < 0.05f) {
            drawCircle(color = stroke, radius = eyeR, center = Offset(cx + eyeDx, eyeY))
        } else {
            // интерполируем ширину полоски от точки (wink=0) до полоски (wink=1)
            val lineHalfW = eyeR * (1f + wink * 0.6f)
            drawLine(
                color = stroke,
                start = Offset(cx + eyeDx - lineHalfW, eyeY),
                end = Offset(cx + eyeDx + lineHalfW, eyeY),
                strokeWidth = featStroke * (1f + wink * 0.4f),
                cap = StrokeCap.Round
            )
        }

        // --- Блики в глазах на лице радости ---
        if (kind == FaceKind.READY) {
            // The highlight is drawn in the fill colour, shifted up and right inside each eye.
            val hR = eyeR * 0.32f
            drawCircle(color = fill, radius = hR, center = Offset(cx - eyeDx + hR * 0.4f, eyeY - hR * 0.6f))
            drawCircle(color = fill, radius = hR, center = Offset(cx + eyeDx + hR * 0.4f, eyeY - hR * 0.6f))
        }

        // --- Рот: форма зависит от kind, изгиб для NICE и SAD усиливается через [mouthStretch] ---
        val stretch = mouthStretch.coerceIn(0f, 1f)
        val mouthDx = r * 0.45f
        val mouthY = cy + r * 0.42f
        val mouthPath = Path()
        when (kind) {
            FaceKind.READY -> {
                mouthPath.moveTo(cx - mouthDx * 0.85f, mouthY)
                mouthPath.quadraticBezierTo(cx, mouthY + r * 0.1f, cx + mouthDx * 0.85f, mouthY)
            }
            FaceKind.NICE -> {
                // Stretch widens the smile by up to 10% and deepens the curve from 0.4r to 0.5r.
                val w = mouthDx * (1f + stretch * 0.1f)
                val yEnd = mouthY - r * 0.05f
                val yCtrl = mouthY + r * (0.4f + stretch * 0.1f)
                mouthPath.moveTo(cx - w, yEnd)
                mouthPath.quadraticBezierTo(cx, yCtrl, cx + w, yEnd)
            }
            FaceKind.SAD -> {
                // The control point above the ends bends the mouth upward into a frown; at stretch
                // 1 it rises 0.55r and the ends drop to 0.38r below mouthY.
                val sad = r * (0.2f + stretch * 0.35f)
                val yEnd = mouthY + r * (0.2f + stretch * 0.18f)
                mouthPath.moveTo(cx - mouthDx, yEnd)
                mouthPath.quadraticBezierTo(cx, mouthY - sad, cx + mouthDx, yEnd)
            }
        }
        // Adds 0.4 px, not dp, so the mouth is only slightly thicker than the other features.
        drawPath(mouthPath, color = stroke, style = Stroke(featStroke + 0.4f))
    }
}
