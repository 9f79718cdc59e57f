/*
 * Draws a full-screen introduction: a rounded amber card on the theme's base background, holding a
 * scrolling title and paragraphs above a fixed pill-shaped button that calls onDismiss. The text
 * column takes whatever card height the button leaves, so long text scrolls while the button stays
 * pinned at the bottom. The card and the button share two colors, swapped between fill and text,
 * so the button reads as an inverted card.
 */
package online.milalia.ui_lib

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.milalia.core.utils.tidyLineBreaks
import online.milalia.ui_theme.getBaseBackgroundColor

/**
 * WelcomeCardBg is both the card fill and the button label color, and WelcomeTextColor is both the
 * body text and the button fill, so changing either color changes the button's contrast too.
 */
private val WelcomeCardBg = Color(0xFFF5C02E)
private val WelcomeTextColor = Color(0xFF2A1E00)

/**
 * Each entry is shown as its own text block in list order, after passing through tidyLineBreaks.
 */
private val welcomeParagraphs = listOf(
    "Time is a tool for self-control. The objective is simple: stop the timer at exactly three seconds. As you progress, the challenge becomes increasingly precise — 3, 3.0, 3.00, or 3.000 seconds. It sounds easy, yet consistently achieving it is surprisingly difficult.",
    "This is not a reaction game. Every attempt is an exercise in self-regulation. To stop the timer at the right moment, your conscious mind must compensate for your natural temperament — whether you tend to rush ahead or hesitate too long. With practice, you learn to deliberately bring yourself into the mental state that produces the most accurate action.",
    "Each attempt lasts only a few seconds and provides immediate, objective feedback. This rapid learning cycle allows you to experiment with different approaches — focus, relaxation, breathing, visualization, or any strategy of your own — and quickly discover what consistently works best for you. Over time, your brain learns this optimal state and begins to reproduce it automatically.",
    "As your ability to regulate yourself improves, the effects extend beyond the game. You become better at entering an optimal mental state before demanding tasks, maintaining composure under pressure, and producing consistent results. Your history of attempts also becomes a record of your functional state, reflecting changes in focus, confidence, stress, and fatigue over time.",
    "Many players eventually notice that time itself seems to slow down. The clock does not change, but your mind begins to fit more perceptions, thoughts, and actions into the same interval. This ability can be valuable in any activity that demands speed, precision, and sound decision-making.",
    "Ultimately, Play of Time is not about stopping a timer at exactly three seconds. It is about experiencing deliberate control over your own performance, replacing uncertainty with confidence, and discovering that consistent success can become the result of intention rather than chance."
)

/**
 * The overlay keeps no visibility state. It only reports a tap on the button through onDismiss, so
 * the caller must stop composing it to hide it.
 */
@Composable
fun WelcomeOverlay(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(getBaseBackgroundColor(MaterialTheme.colorScheme)),
        contentAlignment = Alignment.TopStart
    ) {
        // Modifier order matters here. The first 14dp padding comes before clip and background, so
        // it acts as a margin that shows the base background around the card. The 16dp padding
        // after background insets the content inside the amber card.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp, vertical = 14.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(WelcomeCardBg)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f) gives this column only the height left after the button is measured.
            // Without it, long text could fill the card and push the button out of view.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The 12dp spacedBy gap also sits between this spacer and the title, so the title
                // starts 18 + 12 = 30dp below the card's top edge.
                Spacer(modifier = Modifier.height(18.dp))
                BasicText(
                    text = "Play of Time",
                    style = TextStyle(
                        color = WelcomeTextColor,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold
                    )
                )

                // Emits one BasicText per paragraph, and the parent arrangement places them 12dp
                // apart.
                for (paragraph in welcomeParagraphs) {
                    BasicText(
                        text = tidyLineBreaks(paragraph),
                        style = TextStyle(
                            color = WelcomeTextColor,
                            fontSize = 14.sp,
                            lineHeight = 20.sp
                        )
                    )
                }

                // Gives 12 + 6 = 18dp of space after the last paragraph at the end of the scroll.
                Spacer(modifier = Modifier.height(6.dp))
            }

            // This Box sits outside the scrolling column, so the button stays visible. A 999dp
            // corner radius is larger than half the button's height, which rounds both ends fully.
            // clickable comes after clip, so the ripple stays inside the pill. It also comes
            // before the 13dp padding, so the padded area is tappable as well.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp, bottom = 16.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(WelcomeTextColor)
                    .clickable(onClick = onDismiss)
                    .padding(vertical = 13.dp),
                contentAlignment = Alignment.Center
            ) {
                BasicText(
                    text = "Start playing",
                    style = TextStyle(
                        color = WelcomeCardBg,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                )
            }
        }
    }
}
