/*
 * Draws a compact chart of up to three timing values (early, absolute, late) on a symmetric
 * millisecond scale, with a row of formatted second values beneath it. GeomMeanRow builds one
 * marker list from its inputs; the canvas turns each marker into an x position and draws the
 * zones, the axis, the centre tick and the triangles, while the text row below looks the same
 * markers up by label and shows their preformatted text. The label strings "Early", "Absolute" and
 * "Late" connect the marker list, the zone drawing and the value row, so all three places must
 * agree on them.
 */
package online.milalia.features.main.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.absoluteValue
import online.milalia.core.utils.Accuracy
import online.milalia.ui_theme.getBaseTextColor
import online.milalia.ui_theme.resultBlueColor
import online.milalia.ui_theme.resultRedColor

/**
 * Compact scale row showing geometric-mean markers (Early / Absolute / Late)
 * positioned on a fixed symmetric scale
 * (−scaleMaxMs … +scaleMaxMs mapped to canvas 0‥1).
 *
 * Markers: coloured ▲ triangles above the axis with dashed tick-lines.
 */
@Composable
fun GeomMeanRow(
    earlyMs: Double,
    absoluteMs: Double,
    lateMs: Double,
    /** Symmetric scale range in ms. −scaleMax maps to 0, +scaleMax maps to 1. */
    scaleMaxMs: Double = 200.0,
    accuracy: Accuracy = Accuracy.DECISECONDS,
    modifier: Modifier = Modifier
) {
    // Clamping to at least 1 ms keeps msToX from dividing by zero or by a negative range that
    // would mirror the scale; for example, scaleMaxMs 0 becomes 1.
    val safeScale     = scaleMaxMs.coerceAtLeast(1.0)
    val axisColor     = getBaseTextColor(MaterialTheme.colorScheme).copy(alpha = 0.20f)
    val neutralColor  = getBaseTextColor(MaterialTheme.colorScheme).copy(alpha = 0.9f)
    val labelStyle    = TextStyle(color = neutralColor.copy(alpha = 0.5f), fontSize = 9.sp, fontWeight = FontWeight.Normal)

    // signedMs carries the direction used for placement, while text is already formatted from the
    // magnitude with an explicit sign prefix.
    data class Marker(val signedMs: Double, val text: String, val color: Color, val label: String)
    val markers = buildList {
        // Early is added only when it is positive, and it is negated so it lands left of centre; a
        // zero or negative value adds no marker, and the value row then shows a dash.
        if (earlyMs > 0.0) {
            add(Marker(-earlyMs, fmtMs(accuracy, earlyMs, "−"), resultRedColor, "Early"))
        }
        // Absolute keeps its own sign, and only exactly 0.0 is skipped; for example, −120 ms at
        // DECISECONDS shows "−0.1" and sits left of centre.
        if (absoluteMs != 0.0) {
            add(
                Marker(
                    absoluteMs,
                    fmtMs(accuracy, absoluteMs.absoluteValue, if (absoluteMs >= 0) "+" else "−"),
                    neutralColor,
                    "Absolute"
                )
            )
        }
        // Late is added only when it is positive, and it stays positive so it lands right of
        // centre.
        if (lateMs > 0.0) {
            add(Marker(lateMs, fmtMs(accuracy, lateMs, "+"), resultBlueColor, "Late"))
        }
    }

    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        // Scale row: label-width spacer, then the chart canvas.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This spacer has the same width as the caption in the row below, so the canvas and
            // the value row start at the same x.
            Spacer(Modifier.width(CHART_LABEL_WIDTH))
            // Canvas — chart area only, with CHART_SC_PAD reserved on the right.
            Canvas(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = CHART_SC_PAD)
                    .height(20.dp)
            ) {
                val w         = size.width
                // On the 20 dp canvas, the axis sits at 12 dp, each triangle spans 4 to 12 dp, and
                // each dashed line runs from the triangle tip up to the top.
                val axisY     = 12.dp.toPx()
                val triH      = 8.dp.toPx()
                val triW      = 7.dp.toPx()
                val dashEffect    = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()), 0f)

                // Map signedMs to clamped canvas x (symmetric scale).
                fun msToX(signedMs: Double) =
                    (((signedMs / safeScale + 1.0) / 2.0).toFloat()).coerceIn(0.02f, 0.98f) * w

                // msToX maps −scale…+scale onto 0…1 of the width, clamped to 0.02–0.98 so
                // triangles stay visible; with scale 200, −50 ms gives 0.375·w, while 500 ms gives
                // 1.75 and is clamped to 0.98·w.
                val positions = markers.map { it to msToX(it.signedMs) }

                // Zones: red tint left of Early, blue tint right of Late.
                val earlyX = positions.firstOrNull { it.first.label == "Early"  }?.second
                val lateX  = positions.firstOrNull { it.first.label == "Late"   }?.second
                // The zones are painted before the axis and markers so those draw on top of the
                // tint.
                if (earlyX != null)
                    drawRect(color = resultRedColor.copy(alpha = 0.07f), topLeft = Offset(0f, 0f), size = Size(earlyX, size.height))
                if (lateX != null)
                    drawRect(color = resultBlueColor.copy(alpha = 0.07f), topLeft = Offset(lateX, 0f), size = Size(size.width - lateX, size.height))

                // Axis line.
                drawLine(axisColor, Offset(0f, axisY), Offset(w, axisY), strokeWidth = 1.dp.toPx())

                // Centre (zero) reference tick.
                val cx = w * 0.5f
                // The centre tick sits at half the width, which is where signedMs 0 maps.
                drawLine(axisColor.copy(alpha = 0.55f), Offset(cx, 0f), Offset(cx, axisY), strokeWidth = 1.dp.toPx())

                // Dashed lines + triangles.
                positions.forEach { (m, cx2) ->
                    drawLine(m.color.copy(alpha = 0.90f), Offset(cx2, axisY - triH), Offset(cx2, 0f), strokeWidth = 1.2.dp.toPx(), pathEffect = dashEffect)
                    // The apex is at the top and the base rests on the axis, centred on the marker
                    // x.
                    val tri = Path().apply {
                        moveTo(cx2,           axisY - triH)
                        lineTo(cx2 - triW / 2, axisY)
                        lineTo(cx2 + triW / 2, axisY)
                        close()
                    }
                    // The triangle is drawn after its dashed line, so it covers the line's lower
                    // end.
                    drawPath(tri, color = m.color)
                }
            }
        }

        // Caption plus one value per marker, spread evenly across the chart width.
        Row(
            modifier = Modifier.fillMaxWidth().padding(end = CHART_SC_PAD),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {

            BasicText(
                text = "Geom. Mean",
                modifier = Modifier.width(CHART_LABEL_WIDTH),
                style = TextStyle(
                    color = getBaseTextColor(MaterialTheme.colorScheme).copy(alpha = 0.63f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Normal
                )
            )

            // The values appear in the fixed order Early, Absolute, Late and are spaced evenly,
            // not placed at their markers' x positions.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.CenterVertically
            ) {
                val earlyM     = markers.firstOrNull { it.label == "Early"    }
                val absoluteM  = markers.firstOrNull { it.label == "Absolute" }
                val lateM      = markers.firstOrNull { it.label == "Late"     }

                // A missing marker shows an em dash in a faint neutral colour, so the three slots
                // never shift.
                @Composable
                fun valueLabel(m: Marker?) =
                    BasicText(m?.text ?: "—", style = TextStyle(color = if (m != null) m.color else neutralColor.copy(alpha = 0.3f), fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace))

                valueLabel(earlyM)
                valueLabel(absoluteM)
                valueLabel(lateM)
            }
        }
    }
}

/**
 * Converts ms to seconds with as many decimals as the accuracy asks for; for example, 1234 ms at
 * CENTISECONDS with "+" gives "+1.23". String.format uses the default locale, so the decimal
 * separator can be a comma.
 */
private fun fmtMs(accuracy: Accuracy, ms: Double, prefix: String): String = when (accuracy) {
    Accuracy.SECONDS       -> "$prefix${"%.0f".format(ms / 1000.0)}"
    Accuracy.DECISECONDS   -> "$prefix${"%.1f".format(ms / 1000.0)}"
    Accuracy.CENTISECONDS  -> "$prefix${"%.2f".format(ms / 1000.0)}"
    Accuracy.MILLISECONDS  -> "$prefix${"%.3f".format(ms / 1000.0)}"
}
