/*
 * Draws a bottom navigation row of five tabs tied to fixed page indices 0 to 4, and reports taps
 * through onSelectPage. BottomNavBar reads a red/blue balance pair from an injected
 * LocalStorageService flow and hands it to the Analytics tab's custom icon, BalanceGauge, so the
 * gauge redraws whenever the flow emits. NavTab lays out each tab as an equal-width clickable
 * column with either a custom composable or a tinted drawable above a label, and highlights the
 * selected tab in the accent color. BalanceGauge paints a red and blue half-circle with a needle
 * that leans toward the larger count.
 */
package online.milalia.ui_lib

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

import online.milalia.R
import online.milalia.core.data.LocalStorageService
import online.milalia.ui_theme.getAccentColor
import online.milalia.ui_theme.getBaseBackgroundColor
import online.milalia.ui_theme.getBaseTextColor
import online.milalia.ui_theme.resultBlueColor
import online.milalia.ui_theme.resultGreenColor
import online.milalia.ui_theme.resultRedColor

import org.koin.compose.koinInject

@Composable
fun BottomNavBar(currentPage: Int, onSelectPage: (Int) -> Unit, modifier: Modifier = Modifier) {
    val storage = koinInject<LocalStorageService>()
    // collectAsState recomposes this bar on every emission; the first component feeds the red
    // count and the second the blue count.
    val balance by storage.balanceFlow.collectAsState()
    val balanceRed = balance.first
    val balanceBlue = balance.second

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(getBaseBackgroundColor(MaterialTheme.colorScheme))
            .padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each tab's index must match the caller's page order, and each onClick skips the callback
        // when that tab is already current, so tapping it again does nothing. Because a customIcon
        // is passed here, ic_run is never drawn.
        NavTab(
            iconRes = R.drawable.ic_run,
            label = "Play",
            selected = currentPage == 0,
            onClick = { if (currentPage != 0) onSelectPage(0) },
            customIcon = { Text("🏃‍♀️", fontSize = 13.sp) }
        )
        NavTab(
            iconRes = R.drawable.ic_ranks,
            label = "Ranks",
            selected = currentPage == 1,
            onClick = { if (currentPage != 1) onSelectPage(1) }
        )
        // The 32 by 16 dp size gives a width of twice the height, which BalanceGauge needs so its
        // arc center lands on the bottom edge.
        NavTab(
            iconRes = R.drawable.ic_stat,
            label = "Analytics",
            selected = currentPage == 2,
            onClick = { if (currentPage != 2) onSelectPage(2) },
            customIcon = {
                BalanceGauge(
                    redCount = balanceRed, blueCount = balanceBlue,
                    modifier = Modifier.size(32.dp, 16.dp)
                )
            }
        )
        NavTab(
            iconRes = R.drawable.ic_settings,
            label = "Settings",
            selected = currentPage == 3,
            onClick = { if (currentPage != 3) onSelectPage(3) }
        )
        NavTab(
            iconRes = R.drawable.ic_about,
            label = "About",
            selected = currentPage == 4,
            onClick = { if (currentPage != 4) onSelectPage(4) }
        )
    }
}

@Composable
private fun RowScope.NavTab(
    iconRes: Int,
    label: String,
    selected: Boolean,
    customIcon: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    val accent = getAccentColor(MaterialTheme.colorScheme)
    val baseText = getBaseTextColor(MaterialTheme.colorScheme)
    // Unselected icons and labels share the base text color at 63% opacity; the selected tab uses
    // the accent color over a 12% accent background.
    val iconTint = if (selected) accent else baseText.copy(alpha = 0.63f)
    val textColor = if (selected) accent else baseText.copy(alpha = 0.63f)
    val bg = if (selected) accent.copy(alpha = 0.12f) else Color.Transparent

    // weight(1f) splits the row evenly across the five tabs, and clickable comes before padding so
    // the whole padded column takes taps.
    Column(
        modifier = Modifier
            .weight(1f)
            .clickable( onClick = onClick)
            .background(bg, RoundedCornerShape(10.dp))
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (customIcon != null) {
            // Custom icons get a 16 dp tall box to line up with the drawable icons; they receive
            // no tint, so their colors do not follow selection.
            Box(Modifier.height(16.dp), contentAlignment = Alignment.Center) { customIcon() }
        } else {
            Image(
                painter = painterResource(iconRes),
                contentDescription = label,
                modifier = Modifier.size(16.dp),
                colorFilter = ColorFilter.tint(iconTint)
            )
        }
        Spacer(Modifier.height(2.dp))
        BasicText(
            text = label,
            style = TextStyle(
                color = textColor,
                fontSize = 10.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                textAlign = TextAlign.Center
            )
        )
    }
}

@Composable
fun BalanceGauge(redCount: Int, blueCount: Int, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // The arc's square has a side of width minus stroke and is inset by half a stroke so the
        // stroke stays inside the canvas. For a 32 by 16 dp canvas the side is 29 dp and the
        // center sits at (16, 16) dp, the bottom edge, so only the upper half shows.
        val strokeW = 3.dp.toPx()
        val inset = strokeW / 2f
        val arcTopLeft = Offset(inset, inset)
        val arcSize = Size(size.width - strokeW, size.width - strokeW)


        // Angles run clockwise from three o'clock, so 180 to 270 is the upper-left quarter (red)
        // and 270 to 360 the upper-right quarter (blue).
        drawArc(
            color = resultRedColor.copy(alpha = 0.85f),
            startAngle = 180f,
            sweepAngle = 90f,
            useCenter = false,
            topLeft = arcTopLeft,
            size = arcSize,
            style = Stroke(width = strokeW, cap = StrokeCap.Round)
        )
        drawArc(
            color = resultBlueColor.copy(alpha = 0.85f),
            startAngle = 270f,
            sweepAngle = 90f,
            useCenter = false,
            topLeft = arcTopLeft,
            size = arcSize,
            style = Stroke(width = strokeW, cap = StrokeCap.Round)
        )

        // Needle leans up to 80° from straight up toward the larger count
        val total = (redCount + blueCount).toFloat()
        // Dividing by the Float total gives a fractional ratio. For red 3 and blue 1: total 4,
        // ratio -0.5, angle 230°, leaning left toward red. With both counts zero the needle points
        // straight up.
        val ratio = if (total == 0f) 0f else ((blueCount - redCount) / total).coerceIn(-1f, 1f)
        val angleDeg = 270f + (ratio * 80f)
        val rad = Math.toRadians(angleDeg.toDouble())

        // The needle's length equals the arc radius, so its tip lands on the arc only when the
        // height is half the width.
        val r = (size.width - strokeW) / 2f
        val cx = size.width / 2f
        val baseY = size.height
        val tipX = cx + (r * cos(rad)).toFloat()
        // For angles between 190° and 350° the sine is negative, so the tip sits above the base,
        // since y grows downward.
        val tipY = baseY + (r * sin(rad)).toFloat()

        drawLine(
            color = Color.White,
            start = Offset(cx, baseY),
            end = Offset(tipX, tipY),
            strokeWidth = 1.5.dp.toPx(),
            cap = StrokeCap.Round
        )
        drawCircle(
            color = Color.White.copy(alpha = 0.90f),
            radius = 1.6.dp.toPx(),
            center = Offset(cx, baseY)
        )
        // The tip dot turns green when the ratio is within 0.15 of even; the 3-to-1 red example
        // above, at -0.5, shows red.
        drawCircle(
            color = when {
                ratio < -0.15f -> resultRedColor
                ratio > 0.15f -> resultBlueColor
                else -> resultGreenColor
            },
            radius = 2.4.dp.toPx(),
            center = Offset(tipX, tipY)
        )
    }
}
