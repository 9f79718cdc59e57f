/*
 * Renders an About screen as a scrollable card of titled text sections, a tappable link, a version
 * line and a tappable animated logo. A remembered showMeditation flag decides what is composed:
 * while it is false the card is shown, and tapping the logo sets it to true. On the next
 * recomposition the card is replaced by MeditationFullscreen, which ticks the vibration service in
 * a loop until a tap anywhere calls onDismiss and clears the flag. AboutTitle and AboutBody keep
 * the spacing and text styles of every section the same.
 */
package online.milalia.features.about.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import online.milalia.core.services.VibrationService
import online.milalia.core.utils.tidyLineBreaks
import online.milalia.ui_lib.AnimatedLogo
import online.milalia.ui_theme.Dimens
import org.koin.compose.koinInject

/**
 * Card background and base text colour for every text style on the card; secondary lines reuse the
 * text colour with a lower alpha instead of defining new colours.
 */
private val AboutCardBg = Color(0xFFF5C02E)
private val AboutTextColor = Color(0xFF2A1E00)

@Composable
fun AboutScreen(
    currentPage: Int,
    onSelectPage: (Int) -> Unit,
) {
    // remember keeps the flag across recompositions only, so it resets to false if AboutScreen
    // leaves the composition or the activity is recreated.
    var showMeditation by remember { mutableStateOf(false) }

    // Returning early means nothing below is composed while the fullscreen view is up, including
    // rememberScrollState. When the card comes back, it therefore gets a fresh scroll state and
    // opens at the top rather than where the user left it.
    if (showMeditation) {
        MeditationFullscreen(onDismiss = { showMeditation = false })
        return
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // weight(1f) gives this column all the height the outer Column has left. verticalScroll
        // comes before padding, so the padding scrolls together with the content instead of
        // staying fixed at the edges.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Dimens.horizontalPadding, vertical = Dimens.verticalPadding),
        ) {
            // clip comes before background so the fill is cut to the 16 dp rounded corners. The
            // padding after background insets the content inside the coloured area rather than
            // around it.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(AboutCardBg)
                        .padding(16.dp),
            ) {
                AboutTitle("About Play of Time")
                AboutBody(
                    "Play of Time is a training game for precise time perception and self-control. " +
                        "The objective is simple: stop the timer at exactly three seconds. " +
                        "As you progress, the challenge becomes increasingly precise — 3, 3.0, 3.00, or 3.000. " +
                        "It sounds easy, yet consistently achieving it is surprisingly difficult. " +
                        "The method is inspired by the Soviet psychologist S. Gellerstein, " +
                        "who studied the perception of short time intervals and their role in human performance.",
                )

                AboutTitle("Self-regulation, not reaction")
                AboutBody(
                    "This is not a reaction game. Every attempt is an exercise in self-regulation: " +
                        "to stop the timer at the right moment, your conscious mind must compensate for " +
                        "your natural temperament — whether you rush ahead or hesitate too long. " +
                        "Each attempt gives immediate, objective feedback, so you can experiment with focus, " +
                        "relaxation, breathing, or visualization and quickly discover what consistently works best for you.",
                )

                AboutTitle("Serenity")
                AboutBody(
                    "High accuracy requires more than quick reactions — it requires balance. " +
                        "The calmer and more stable your internal state, the more consistent your results. " +
                        "Serenity Coins reward steady, well-controlled performance rather than isolated lucky hits.",
                )

                AboutTitle("Luck Coefficient")
                AboutBody(
                    "The app compares your actual performance with the theoretical probability of success. " +
                        "Despite its name, this coefficient does not measure chance — it reflects attention, " +
                        "anticipation, and movement precision. As these improve, your \"luck\" becomes increasingly under your control.",
                )

                AboutTitle("Beyond the game")
                AboutBody(
                    "As your ability to regulate yourself grows, the effects extend beyond the game: " +
                        "you get better at entering an optimal state before demanding tasks and staying " +
                        "composed under pressure. Many players even notice that time itself seems to slow down — " +
                        "the mind fits more perceptions, thoughts, and actions into the same interval.",
                )


                AboutTitle("Learn more")
                // The URI handler is read here, in composable scope, because a CompositionLocal
                // cannot be read inside the clickable lambda, which is not a composable function.
                Row(modifier = Modifier.fillMaxWidth()) {
                    val uriHandler = LocalUriHandler.current
                    BasicText(
                        text = "Learn more at ",
                        style =
                            TextStyle(
                                color = AboutTextColor,
                                fontSize = 14.sp,
                                lineHeight = 20.sp,
                            ),
                    )
                    // Only this second text carries the clickable modifier, so the tap target is
                    // just the underlined link and not the leading words.
                    BasicText(
                        text = "timegame.example",
                        modifier = Modifier.clickable { uriHandler.openUri("https://timegame.example") },
                        style =
                            TextStyle(
                                color = AboutTextColor,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                textDecoration = TextDecoration.Underline,
                                lineHeight = 20.sp,
                            ),
                    )
                }

                Spacer(modifier = Modifier.height(10.dp))
                // The hint text takes weight(1f), meaning whatever width is left after the fixed
                // 140 dp logo. Its end padding keeps a 12 dp gap so the text never touches the
                // logo.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BasicText(
                        text =
                            "Need to tune into the target time? Tap the logo — its full turn takes exactly three seconds. Watch it to feel the rhythm you need.",
                        modifier = Modifier.weight(1f).padding(end = 12.dp),
                        style =
                            TextStyle(
                                color = AboutTextColor.copy(alpha = 0.8f),
                                fontSize = 12.5.sp,
                                lineHeight = 17.sp,
                            ),
                    )
                    // Tapping the logo only flips showMeditation; the swap to the fullscreen view
                    // happens on the recomposition that this state change triggers.
                    AnimatedLogo(
                        modifier =
                            Modifier
                                .size(140.dp)
                                .clickable { showMeditation = true },
                    )
                }



                AboutTitle("Credits")
                AboutBody("Concept & Development: Jordan Pike\nDesign: Morgan Vale\nFinancial support: Casey Reed")

                Spacer(modifier = Modifier.height(20.dp))
                BasicText(
                    text = "Version 14.93 · 27 Sep 2026",
                    style =
                        TextStyle(
                            color = AboutTextColor.copy(alpha = 0.5f),
                            fontSize = 12.sp,
                        ),
                )
            }

            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

/**
 * Shows the animated logo enlarged on a black background while pulsing the vibration service, as
 * an aid to feeling the three-second rhythm.
 */
@Composable
private fun MeditationFullscreen(onDismiss: () -> Unit) {
    // koinInject resolves the VibrationService from the Koin container for this composition.
    val vibrationService: VibrationService = koinInject()
    // One vibration tick every 3 s, matching the target time of the game.
    val period = 3000L
    // With the key Unit, the effect starts once when the view enters the composition and is
    // cancelled when it leaves, which happens after onDismiss clears the flag. delay is the
    // suspension point where that cancellation stops the otherwise endless loop. The first tick
    // fires immediately, so ticks fall at roughly 0 s, 3 s and 6 s after the view opens.
    LaunchedEffect(Unit) {
        while (true) {
            vibrationService.tick()
            delay(period)
        }
    }
    // The clickable sits on the full-size box, so a tap anywhere on the screen, including on the
    // logo, dismisses the view.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable { onDismiss() },
        contentAlignment = Alignment.Center,
    ) {
        AnimatedLogo(modifier = Modifier.size(260.dp))
    }
}

/**
 * Each title starts with a 14 dp spacer, so sections are separated by spacing inside this helper
 * rather than by the caller. The first title, "About Play of Time", gets this gap on top of the
 * card's 16 dp padding.
 */
@Composable
private fun AboutTitle(title: String) {
    Spacer(modifier = Modifier.height(14.dp))
    BasicText(
        text = title,
        style =
            TextStyle(
                color = AboutTextColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            ),
    )
}

/**
 * Body text goes through tidyLineBreaks before display and is set 6 dp below its title.
 * fillMaxWidth makes the text wrap at the card's inner width.
 */
@Composable
private fun AboutBody(body: String) {
    Spacer(modifier = Modifier.height(6.dp))
    BasicText(
        text = tidyLineBreaks(body),
        modifier = Modifier.fillMaxWidth(),
        style =
            TextStyle(
                color = AboutTextColor,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            ),
    )
}
