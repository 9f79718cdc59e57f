/*
 * Draws a small face on a Canvas of the given size: a filled circle with an outline, two brows,
 * two eyes and a mouth whose shape depends on FaceKind. Colors come from the kind unless tint is
 * set; tint replaces the outline color and makes the fill transparent. winkFactor and
 * mouthStretch, each clamped to 0..1, close the right eye and reshape the mouth. All geometry
 * scales from the radius r, so the face keeps its proportions at any size.
 */
package online.milalia.features.main.ui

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

@Composable
fun FaceIcon(
    kind: FaceKind,
    modifier: Modifier = Modifier,
    size: Dp = 26.dp,
    tint: Color? = null,
    winkFactor: Float = 0f,
    mouthStretch: Float = 0f,
) {
    // A non-null tint always overrides the per-kind outline color, and the when needs no else
    // because it covers every FaceKind.
    val outline = tint ?: when (kind) {
        FaceKind.READY -> Color(0xFFD9A22A)
        FaceKind.NICE -> Color(0xFF3FA864)
        FaceKind.SAD -> Color(0xFFB8B8B8)
    }
    // With a tint, the icon is drawn with strokes only; otherwise each kind pairs a pale fill with
    // its outline.
    val fill = if (tint != null) Color.Transparent else when (kind) {
        FaceKind.READY -> Color(0xFFFFF7E0)
        FaceKind.NICE -> Color(0xFFEAF8EF)
        FaceKind.SAD -> Color(0xFFF2F2F2)
    }
    Canvas(modifier = modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        val cx = w / 2f
        val cy = h / 2f
        // The 1dp margin keeps the 1.4dp outline inside the canvas, since half of the stroke falls
        // outside r. At the default 26dp, r is 12dp.
        val r = (minOf(w, h) / 2f) - 1.dp.toPx()
        val strokeW = 1.4.dp.toPx()
        val featureStroke = 1.2.dp.toPx()

        // The fill is drawn first so the outline stroke lands on top of it.
        drawCircle(color = fill, radius = r, center = Offset(cx, cy))
        drawCircle(
            color = outline,
            radius = r,
            center = Offset(cx, cy),
            style = Stroke(width = strokeW),
        )

        // Brows — short curves above eyes.
        val browY = cy - r * 0.45f
        val browDx = r * 0.55f
        val browDy = r * 0.12f
        // Each brow spans from 18% to 100% of browDx out from the center. Its control point sits
        // browDy higher, and Canvas y grows downward, so each brow arches upward.
        val leftBrow = Path().apply {
            moveTo(cx - browDx, browY)
            quadraticBezierTo(cx - browDx * 0.5f, browY - browDy, cx - browDx * 0.18f, browY)
        }
        val rightBrow = Path().apply {
            moveTo(cx + browDx * 0.18f, browY)
            quadraticBezierTo(cx + browDx * 0.5f, browY - browDy, cx + browDx, browY)
        }
        drawPath(path = leftBrow, color = outline, style = Stroke(width = featureStroke))
        drawPath(path = rightBrow, color = outline, style = Stroke(width = featureStroke))

        // Eyes — filled circles. winkFactor drives the right eye.
        val eyeY = cy - r * 0.1f
        val eyeDx = r * 0.35f
        val eyeR = r * 0.09f
        drawCircle(color = outline, radius = eyeR, center = Offset(cx - eyeDx, eyeY))
        // Right eye turns into a short line segment once the wink passes a
        // small threshold.
        val wink = winkFactor.coerceIn(0f, 1f)
        // Values under 0.05 still draw the open eye dot.
        if (wink < 0.05f) {
            drawCircle(color = outline, radius = eyeR, center = Offset(cx + eyeDx, eyeY))
        } else {
            // closed-eye line; grows longer and thicker as winkFactor rises.
            val lineHalfW = eyeR * (1f + wink * 0.6f)
            // At 26dp with wink 0.5, eyeR is about 1.08dp. The line is then about 2.8dp long, and
            // its stroke is 1.2dp × 1.2 = 1.44dp.
            drawLine(
                color = outline,
                start = Offset(cx + eyeDx - lineHalfW, eyeY),
                end = Offset(cx + eyeDx + lineHalfW, eyeY),
                strokeWidth = featureStroke * (1f + wink * 0.4f),
                cap = StrokeCap.Round,
            )
        }
        // The highlights use the fill color and are drawn after the eyes, offset up and to the
        // right, so they sit on top of each eye.
        if (kind == FaceKind.READY) {
            // sparkle dots in both eyes
            val highlightR = eyeR * 0.32f
            drawCircle(
                color = fill,
                radius = highlightR,
                center = Offset(cx - eyeDx + highlightR * 0.4f, eyeY - highlightR * 0.6f),
            )
            drawCircle(
                color = fill,
                radius = highlightR,
                center = Offset(cx + eyeDx + highlightR * 0.4f, eyeY - highlightR * 0.6f),
            )
        }

        // Mouth — varies by kind. mouthStretch widens and deepens the
        // mouth curve.
        val stretch = mouthStretch.coerceIn(0f, 1f)
        val mouthDx = r * 0.45f
        val mouthCy = cy + r * 0.42f
        val mouth = Path().apply {
            when (kind) {
                FaceKind.READY -> {
                    // neutral-bright smile
                    moveTo(cx - mouthDx * 0.85f, mouthCy)
                    quadraticBezierTo(cx, mouthCy + r * 0.10f, cx + mouthDx * 0.85f, mouthCy)
                }
                FaceKind.NICE -> {
                    // wide smile — widens with stretch
                    val extra = 1f + stretch * 0.1f
                    val armDx = mouthDx * extra
                    val armDy = mouthCy - r * 0.05f
                    moveTo(cx - armDx, armDy)
                    quadraticBezierTo(cx, mouthCy + r * (0.40f + stretch * 0.10f), cx + armDx, armDy)
                }
                FaceKind.SAD -> {
                    // downturned mouth
                    val armDy = mouthCy + r * (0.20f + 0.18f * stretch)
                    val ctrlOffset = -r * (0.20f + 0.35f * stretch)
                    moveTo(cx - mouthDx, armDy)
                    quadraticBezierTo(cx, mouthCy + ctrlOffset, cx + mouthDx, armDy)
                }
            }
        }
        // The extra 0.4 is added in raw pixels, not dp.
        drawPath(
            path = mouth,
            color = outline,
            style = Stroke(width = featureStroke + 0.4f),
        )
    }
}
