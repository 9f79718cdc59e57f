/*
 * Builds the typography and layout pieces for a dark stats card. It defines an Inter font family
 * fetched through the Google Play services font provider, and two style builders that share it:
 * tight tracking for metric numbers and wide tracking for labels. It also holds card colour
 * constants and fixed column widths for the Skill Tree rows. SlashCell uses those widths so that
 * "a / b" pairs line up vertically from one row to the next.
 */
package ru.velterel.timemvp.features.stats.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.googlefonts.Font
import androidx.compose.ui.text.googlefonts.GoogleFont
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import ru.velterel.timemvp.R

// ─── Fonts ────────────────────────────────────────────────────────

private val interProvider = GoogleFont.Provider(
    providerAuthority = "com.google.android.gms.fonts",
    providerPackage   = "com.google.android.gms",
    certificates      = R.array.com_google_android_gms_fonts_certs,
)

/**
 * All four weights come from the same provider. A style asking for a weight outside Normal,
 * Medium, SemiBold or Bold is served by Compose's nearest listed weight.
 */
private val InterFamily = FontFamily(
    Font(GoogleFont("Inter"), interProvider, weight = FontWeight.Normal),
    Font(GoogleFont("Inter"), interProvider, weight = FontWeight.Medium),
    Font(GoogleFont("Inter"), interProvider, weight = FontWeight.SemiBold),
    Font(GoogleFont("Inter"), interProvider, weight = FontWeight.Bold),
)

// ─── Text styles ──────────────────────────────────────────────────

private fun metricStyle(
    size: TextUnit,
    weight: FontWeight = FontWeight.Bold,
    color: Color = Color.Unspecified,
) = TextStyle(
    fontFamily    = InterFamily,
    fontWeight    = weight,
    fontSize      = size,
    color         = color,
    letterSpacing = (-0.02).em,
)

/**
 * Tracking is in em, so it scales with size: at the default 11.sp, 0.08.em adds about 0.88sp per
 * character. metricStyle uses -0.02.em to tighten numbers instead.
 */
private fun labelStyle(
    size: TextUnit = 11.sp,
    weight: FontWeight = FontWeight.Normal,
    color: Color = Color.Unspecified,
) = TextStyle(
    fontFamily    = InterFamily,
    fontWeight    = weight,
    fontSize      = size,
    color         = color,
    letterSpacing = 0.08.em,
)

// ─── Card base ────────────────────────────────────────────────────

private val cardBg    = Color(0xFF1A1A1A)
/**
 * Sits a step lighter than cardBg, so dividers read as faint lines on the card.
 */
private val dividerClr = Color(0xFF2A2A2A)
private val subtleText = 0.53f

// ═══════════════════════════════════════════════════════════════════
// Skill Tree card — layout constants
// ═══════════════════════════════════════════════════════════════════

private val TREE_COL_LUCKY      = 40.dp
/**
 * The three element widths add up to 66dp (28 + 10 + 28), which is the full width of one
 * SlashCell.
 */
private val TREE_EL_LEFT_W      = 28.dp
private val TREE_EL_SLASH_W     = 10.dp
private val TREE_EL_RIGHT_W     = 28.dp
private val TREE_COL_ATT4WIN    = 44.dp

/** Shows [leftText] and [rightText] separated by a slash, each in a fixed-width cell. */
@Composable
private fun SlashCell(
    leftText:   String,
    rightText:  String,
    leftStyle:  TextStyle,
    slashStyle: TextStyle,
    rightStyle: TextStyle,
    leftW:      Dp,
    slashW:     Dp,
    rightW:     Dp,
) {
    // The Row's width is fixed at leftW + slashW + rightW, whatever the text lengths are.
    Row(
        verticalAlignment     = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // End alignment pushes the left value against the slash. Text wider than its cell wraps
        // onto more lines rather than widening the cell.
        BasicText(leftText, modifier = Modifier.width(leftW), style = leftStyle.copy(textAlign = TextAlign.End))
        BasicText("/", modifier = Modifier.width(slashW), style = slashStyle.copy(textAlign = TextAlign.Center))
        // Start alignment pulls the right value up to the slash, so the slash stays at the same x
        // position in every row.
        BasicText(rightText, modifier = Modifier.width(rightW), style = rightStyle.copy(textAlign = TextAlign.Start))
    }
}
