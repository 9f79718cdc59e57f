/*
 * Builds the small visual pieces of a dark stats screen. Text styles come from two helpers, and
 * both use an Inter family that is fetched at runtime through the Google Play services
 * downloadable-font provider. Metric text uses slightly tightened tracking and label text uses
 * widened tracking. SlashCell lines up "left / right" pairs into fixed-width lanes. The two Canvas
 * icons are drawn only from the canvas size they are given. The tab and bottom-nav models are
 * plain data holders. The preview renders only placeholder text inside a dark theme.
 */
package online.milalia.features.stats.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.googlefonts.Font
import androidx.compose.ui.text.googlefonts.GoogleFont
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import online.milalia.R

// Вспомогательный стиль для метрик: Inter + tracking
private fun metricStyle(
    fontSize: TextUnit,
    fontWeight: FontWeight = FontWeight.Bold,
    color: Color = Color.Unspecified,
) = TextStyle(
    fontSize = fontSize,
    fontWeight = fontWeight,
    fontFamily = InterFamily,
    letterSpacing = (-0.02).em,
    color = color,
)

// Вспомогательный стиль для подписей: Inter + tracking
private fun labelStyle(
    fontSize: TextUnit = 11.sp,
    fontWeight: FontWeight = FontWeight.Normal,
    color: Color = Color.Unspecified,
) = TextStyle(
    fontSize = fontSize,
    fontWeight = fontWeight,
    fontFamily = InterFamily,
    letterSpacing = 0.08.em,
    color = color,
)

/** Дуэльная ячейка «лев/прав»: два BasicText + статичный "/" строго по центру ячейки.
 *  Лейн "/" рисуется отдельным BasicText на фиксированной ширине — вся колонка дерева с
 *  чётким "/" по центру строк равна. */
@Composable
private fun SlashCell(
    left: String,
    right: String,
    leftStyle: TextStyle,
    slashStyle: TextStyle,
    rightStyle: TextStyle,
    leftWidth: Dp,
    slashWidth: Dp,
    rightWidth: Dp,
) {
    // Each of the three texts gets a fixed width, so the slash sits at the same horizontal offset
    // in every row that passes the same widths. With 28, 10 and 28 dp, the slash centre always
    // falls 33 dp from the row start, whatever the values are.
    androidx.compose.foundation.layout.Row(
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
    ) {
        // End alignment pushes the left value against the slash lane, so short and long numbers
        // both finish at the same edge.
        BasicText(
            text = left,
            modifier = Modifier.width(leftWidth),
            style = leftStyle.copy(textAlign = TextAlign.End),
        )
        // The slash has its own centred lane rather than being part of either value, so a change
        // in value length never shifts it.
        BasicText(
            text = "/",
            modifier = Modifier.width(slashWidth),
            style = slashStyle.copy(textAlign = TextAlign.Center),
        )
        // Start alignment makes the right value begin immediately after the slash lane, mirroring
        // the left side.
        BasicText(
            text = right,
            modifier = Modifier.width(rightWidth),
            style = rightStyle.copy(textAlign = TextAlign.Start),
        )
    }
}

// ─── Константы ──────────────────────────────────────────────────────────────

private val interProvider = GoogleFont.Provider(
    providerAuthority = "com.google.android.gms.fonts",
    providerPackage = "com.google.android.gms",
    certificates = R.array.com_google_android_gms_fonts_certs,
)

/**
 * Each weight the style helpers may request is registered as its own face: Normal for labels, Bold
 * by default for metrics, and Medium or SemiBold when passed. This lets each weight resolve to a
 * downloaded face of that weight.
 */
private val InterFamily = FontFamily(
    Font(googleFont = GoogleFont("Inter"), fontProvider = interProvider, weight = FontWeight.Normal),
    Font(googleFont = GoogleFont("Inter"), fontProvider = interProvider, weight = FontWeight.Medium),
    Font(googleFont = GoogleFont("Inter"), fontProvider = interProvider, weight = FontWeight.SemiBold),
    Font(googleFont = GoogleFont("Inter"), fontProvider = interProvider, weight = FontWeight.Bold),
)

/**
 * This value is not private, unlike the other colours here, so code outside this file can
 * reference it.
 */
val cardBg = Color(0xFF1A1A1A)
private val dividerClr = Color(0xFF2A2A2A)
/**
 * This is a plain Float factor rather than a Color, so it has to be applied as an alpha or
 * multiplier on some base colour.
 */
private val subtleText = 0.53f

// Ширины колонок дерева
private val TREE_COL_LUCKY = 40.dp
/**
 * Together these three widths make a 66 dp cell when all are passed to SlashCell.
 */
private val TREE_EL_LEFT_W = 28.dp
private val TREE_EL_SLASH_W = 10.dp
private val TREE_EL_RIGHT_W = 28.dp
private val TREE_COL_ATT4WIN = 44.dp

// Иконка "самонаведение" — круг-радар + перекрестие.
@Composable
private fun HouseIcon(tint: Color, modifier: Modifier = Modifier) {
    // All radii and strokes scale with the canvas width, while the height only sets the vertical
    // centre. On a canvas shorter than it is wide, the rings can therefore extend past the top and
    // bottom.
    androidx.compose.foundation.Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Перекрестие самонаведения: круг-радар + прицел, plus прицела по краям
        val cx = w * 0.5f
        val cy = h * 0.5f
        // On a 24 dp wide canvas the outer radius is 10.56, the inner radius 4.32 and the base
        // stroke 1.92. That gives ring strokes of about 1.15 and 1.73 and line strokes of about
        // 1.34.
        val rOuter = w * 0.44f
        val rInner = w * 0.18f
        val strokeW = w * 0.08f

        // Внешний круг радара
        drawCircle(tint, rOuter, androidx.compose.ui.geometry.Offset(cx, cy),
            style = Stroke(width = strokeW * 0.6f))
        // Внутренний круг — центр захвата
        drawCircle(tint, rInner, androidx.compose.ui.geometry.Offset(cx, cy),
            style = Stroke(width = strokeW * 0.9f))
        // Перекрестие линии
        drawLine(tint,
            androidx.compose.ui.geometry.Offset(cx - rOuter * 0.85f, cy),
            androidx.compose.ui.geometry.Offset(cx + rOuter * 0.85f, cy),
            strokeWidth = strokeW * 0.7f,
            cap = androidx.compose.ui.graphics.StrokeCap.Round)
        // Lines reach 0.374w from the centre, and their round caps add 0.035w to reach 0.409w.
        // That stops just inside the outer ring's inner edge at 0.416w, so the crosshair never
        // touches the ring.
        drawLine(tint,
            androidx.compose.ui.geometry.Offset(cx, cy - rOuter * 0.85f),
            androidx.compose.ui.geometry.Offset(cx, cy + rOuter * 0.85f),
            strokeWidth = strokeW * 0.7f,
            cap = androidx.compose.ui.graphics.StrokeCap.Round)
    }
}

// Полый ring + контрастная точка в центре — мишень.
@Composable
private fun TargetIcon(tint: Color, modifier: Modifier = Modifier) {
    androidx.compose.foundation.Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val cx = w * 0.5f
        val cy = h * 0.5f
        // The ring's outer edge lies at 0.42w + 0.055w = 0.475w, which keeps it inside the width.
        // Its inner edge at 0.365w leaves a 0.225w gap around the 0.14w centre dot.
        val rOuter = w * 0.42f
        val strokeW = w * 0.11f
        // Внешний ring (мишень)
        drawCircle(tint, rOuter, androidx.compose.ui.geometry.Offset(cx, cy),
            style = Stroke(width = strokeW))
        // Центральная точка (попадание)
        drawCircle(tint, w * 0.14f, androidx.compose.ui.geometry.Offset(cx, cy))
    }
}

// ─── Модели табов ────────────────────────────────────────────────────────────

data class EventTab(val id: String, val eventName: String, val subtitle: String? = null)

// ─── Главный экран ───────────────────────────────────────────────────────────


@Composable
private fun SectionCaps(text: String, color: Color) {
    /**
     * A middle-dot prefix is added, and at 10 sp with 0.08 em tracking the letters are spaced 0.8
     * sp apart.
     */
    Text("· $text", style = labelStyle(fontSize = 10.sp, color = color))
}

// ─── BOTTOM NAV ─────────────────────────────────────────────────────────────

data class BottomNavItem3(val label: String, val icon: ImageVector)

// ─── ПРЕВЬЮ ──────────────────────────────────────────────────────────────────

@Preview(showBackground = true, backgroundColor = 0xFF0F100F)
@Composable
private fun StatScreenPreview() {
    /**
     * The theme surface colour matches the preview background, so the placeholder renders on the
     * same dark tone.
     */
    MaterialTheme(colorScheme = darkColorScheme(surface = Color(0xFF0F100F))) {
        BasicText("Preview", style = TextStyle(color = Color.White, fontSize = 16.sp))
    }
}
