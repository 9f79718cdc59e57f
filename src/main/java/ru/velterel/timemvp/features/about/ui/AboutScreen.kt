/*
 * Renders a static information screen: a full-size column whose weighted child scrolls and holds
 * one rounded, colored card of headed text sections, a link row with an animated logo, credits and
 * a version line. Sections are built by calling AboutTitle then AboutBody, which share the file's
 * text color and each add their own spacing above, so the order of calls sets the gaps. Body
 * strings are shown as returned by tidyLineBreaks. Tapping the link text passes a URI to the
 * handler from LocalUriHandler.
 */
package ru.velterel.timemvp.features.about.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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

import ru.velterel.timemvp.core.utils.tidyLineBreaks
import ru.velterel.timemvp.ui_lib.AnimatedLogo
import ru.velterel.timemvp.ui_theme.Dimens

/**
 * Background of the single card that holds all content below.
 */
private val AboutCardBg = Color(0xFFF5C02E)
/**
 * Shared by every text in the card; the version line uses it at half alpha.
 */
private val AboutTextColor = Color(0xFF2A1E00)

@Composable
fun AboutScreen(
    currentPage: Int,
    onSelectPage: (Int) -> Unit,
) {
    // The outer column fills the screen, and weight(1f) gives the inner column all of its height;
    // verticalScroll then lets content taller than that height scroll.
    Column(modifier = Modifier.fillMaxSize()) {
        // Scrollable content
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.horizontalPadding, vertical = Dimens.verticalPadding)
        ) {
        // With padding placed after verticalScroll, the padding sits inside the scrolled content
        // and moves with it.
        val cardShape = RoundedCornerShape(16.dp)
        // clip comes before background so the fill takes the rounded shape; padding after
        // background insets the text 16dp inside the colored area.
        Column(modifier = Modifier.fillMaxWidth()
                .clip(cardShape).background(AboutCardBg)
                .padding(horizontal = 16.dp, vertical = 16.dp)) {
            AboutTitle("About Play of Time")
            // Each continued piece begins with a space, so the concatenated sentences do not run
            // together.
            AboutBody(
                "Play of Time is a training game for precise time perception and self-control." +
                " The objective is simple: stop the timer at exactly three seconds." +
                " As you progress, the challenge becomes increasingly precise — 3, 3.0," +
                " 3.00, or 3.000. It sounds easy, yet consistently achieving it is surprisingly difficult." +
                " The method is inspired by the Soviet psychologist S. Gellerstein, who studied the perception" +
                " of short time intervals and their role in human performance."
            )

            AboutTitle("Self-regulation, not reaction")
            AboutBody(
                "This is not a reaction game. Every attempt is an exercise in self-regulation:" +
                " to stop the timer at the right moment, your conscious mind must compensate for your natural" +
                " temperament — whether you rush ahead or hesitate too long. Each attempt gives immediate," +
                " objective feedback, so you can experiment with focus, relaxation, breathing, or visualization" +
                " and quickly discover what consistently works best for you."
            )

            AboutTitle("Serenity")
            AboutBody(
                "High accuracy requires more than quick reactions — it requires balance. The calmer and more" +
                " stable your internal state, the more consistent your results. Serenity Coins reward steady," +
                " well-controlled performance rather than isolated lucky hits."
            )

            AboutTitle("Luck Coefficient")
            AboutBody(
                "The app compares your actual performance with the theoretical probability of success." +
                " Despite its name, this coefficient does not measure chance — it reflects attention, anticipation," +
                " and movement precision. As these improve, your \"luck\" becomes increasingly under your control."
            )

            AboutTitle("Beyond the game")
            AboutBody(
                "As your ability to regulate yourself grows, the effects extend beyond the game: you get better at" +
                " entering an optimal state before demanding tasks and staying composed under pressure. Many players" +
                " even notice that time itself seems to slow down — the mind fits more perceptions, thoughts, and" +
                " actions into the same interval."
            )

            AboutTitle("Learn more")
            // The text stays at the start, and the weighted spacer pushes the 140dp logo to the
            // end of the row.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Read in composable scope because CompositionLocal values cannot be read inside
                // the click lambda, which captures the handler instead.
                val uriHandler = LocalUriHandler.current
                BasicText(
                    text = "milalia.example",
                    style = TextStyle(
                        color = AboutTextColor, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        textDecoration = TextDecoration.Underline, lineHeight = 20.sp,
                    ),
                    modifier = Modifier.padding(top = 6.dp).clickable {
                        // Runs only on tap, not during composition.
                        uriHandler.openUri("https://milalia.example")
                    },
                )
                Spacer(modifier = Modifier.weight(1f))
                AnimatedLogo(modifier = Modifier.size(140.dp))
            }

            AboutTitle("Credits")
            // Explicit newlines put one entry per line, and this text goes through tidyLineBreaks
            // like every other body.
            AboutBody(
                "Concept & Development: Ivan Petrov\n" +
                "Design: Maria Novak\n" +
                "Financial support: Peter Lund"
            )

            Spacer(modifier = Modifier.height(20.dp))
            // Half alpha dims the version text against the card color.
            BasicText(
                text = "Version 13.57 · 4 Sep 2026",
                style = TextStyle(color = AboutTextColor.copy(alpha = 0.5f), fontSize = 12.sp),
            )
        }

            // Adds bottom space below the card, on top of the column's vertical padding.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

/**
 * The 14dp spacer above each title separates sections; for the first title, this means 16dp card
 * padding plus 14dp, so 30dp from the card's top edge.
 */
@Composable private fun AboutTitle(title: String) {
    Spacer(modifier = Modifier.height(14.dp))
    BasicText(
        text = title,
        style = TextStyle(color = AboutTextColor, fontSize = 15.sp, fontWeight = FontWeight.Bold),
    )
}

/**
 * The 6dp spacer keeps the body close to its title, well below the 14dp gap between sections;
 * fillMaxWidth lets text wrap across the card's full inner width.
 */
@Composable private fun AboutBody(body: String) {
    Spacer(modifier = Modifier.height(6.dp))
    // The displayed text is whatever tidyLineBreaks returns for the raw string, not the literal
    // passed in.
    val cleanBody = tidyLineBreaks(body)
    BasicText(
        text = cleanBody,
        style = TextStyle(color = AboutTextColor, fontSize = 14.sp, lineHeight = 20.sp),
        modifier = Modifier.fillMaxWidth(),
    )
}
