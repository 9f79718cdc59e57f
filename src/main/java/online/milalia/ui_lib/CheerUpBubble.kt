/*
 * Draws a full-width rounded banner that shows a message with an icon and a circular close button
 * in its top-right corner, which calls onDismiss when tapped. The message is split at the first
 * quest marker so the text before it stays plain and the rest is emphasised. A separate Modifier
 * extension blurs whatever its layer draws on Android 12 and later, and changes nothing on older
 * versions.
 */
package online.milalia.ui_lib

import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.milalia.core.utils.tidyLineBreaks

/**
 * Colors are ARGB, so an alpha byte below FF, as here, lets the banner fill show what lies behind
 * it.
 */
private val CheerUpBackground = Color(0xA6F5C02E)

private val CheerUpBorder = Color(0xFFFFD35E)

private val CheerUpTextColor = Color(0xFF2A1E00)

private val CheerUpOpenerColor = Color(0xFF6B5210)

@Composable
fun CheerUpBubble(
    specificText: String,
    generalText: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The clip comes before the background so the fill follows the 16dp corners, and the padding
    // comes last so it insets only the content, not the border.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(CheerUpBackground)
            .border(2.dp, CheerUpBorder, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The 28dp end padding matches the close button's size, so wrapped text never runs
        // underneath it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                BasicText("\uD83D\uDC4B", style = TextStyle(fontSize = 22.sp))
                Spacer(Modifier.width(10.dp))

                // The marker is searched in the tidied text, so the split index refers to
                // fullString and never to the raw specificText.
                val fullString = tidyLineBreaks(specificText)
                // Everything from the quest marker on is shown in bold with an arrow in front
                val splitIndex = Regex("Quest #|SubQuest#").find(fullString)?.range?.first
                val annotatedString = buildAnnotatedString {
                    // A marker at index 0 leaves the plain span empty, so only the arrow and bold
                    // text appear; with no marker, splitIndex is null and the whole string keeps
                    // the plain style.
                    if (splitIndex != null) {
                        withStyle(
                            SpanStyle(
                                color = CheerUpOpenerColor,
                                fontWeight = FontWeight.Normal,
                            ),
                        ) {
                            append(fullString.substring(0, splitIndex))
                        }

                        withStyle(
                            SpanStyle(
                                color = CheerUpTextColor,
                                fontWeight = FontWeight.Bold,
                            ),
                        ) {
                            append("→ ")
                            append(fullString.substring(splitIndex))
                        }
                    } else {
                        withStyle(
                            SpanStyle(
                                color = CheerUpOpenerColor,
                                fontWeight = FontWeight.Normal,
                            ),
                        ) {
                            append(fullString)
                        }
                    }
                }
                // weight(1f) gives the text whatever width the icon and spacer leave, so it wraps
                // instead of pushing the row wider; the span colors override the base color.
                BasicText(
                    text = annotatedString,
                    modifier = Modifier.weight(1f),
                    style = TextStyle(
                        color = CheerUpTextColor,
                        fontSize = 15.sp,
                        lineHeight = 21.sp,
                    ),
                )
            }
        }

        // The 28dp box is the tap target around the smaller 22dp circle, and the offset shifts it
        // 6dp right and 4dp up into the corner padding.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 6.dp, y = (-4).dp)
                .size(28.dp)
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .border(1.dp, CheerUpTextColor, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(
                    "×",
                    style = TextStyle(
                        color = CheerUpTextColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 16.sp,
                    ),
                )
            }
        }
    }
}

/**
 * RenderEffect.createBlurEffect needs API 31 (S), so older devices get the receiver back unchanged
 * and draw without blur; the radius is in pixels on both axes.
 */
fun Modifier.blurBackdrop(radiusPx: Float = 12f): Modifier =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        this.graphicsLayer {
            // DECAL treats pixels outside the layer bounds as transparent, so the edges fade
            // rather than repeating the border pixels.
            val effect = RenderEffect.createBlurEffect(radiusPx, radiusPx, Shader.TileMode.DECAL)
            renderEffect = effect.asComposeRenderEffect()
        }
    } else {
        this
    }
