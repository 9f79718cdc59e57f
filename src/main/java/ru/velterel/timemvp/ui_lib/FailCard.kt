/*
 * Renders a full-screen, scrollable card for a closed play window, built from a FailCardData
 * value. FailCard reads data.trigger once and uses it twice: failCopy turns it into the headline,
 * opener and coach text, and the same trigger picks the button label. Counts and task descriptions
 * come straight from data. The attempts and wins figures go through StatChipMini. The only
 * interaction is the bottom button, which calls the caller's onDismiss.
 */
package ru.velterel.timemvp.ui_lib

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.velterel.timemvp.core.utils.CheerUpTrigger
import ru.velterel.timemvp.core.utils.tidyLineBreaks
import ru.velterel.timemvp.features.main.domain.FailCardData
import ru.velterel.timemvp.ui_theme.Dimens
import ru.velterel.timemvp.ui_theme.accentColor
import ru.velterel.timemvp.ui_theme.baseTextColor
import ru.velterel.timemvp.ui_theme.baseTextStyle
import ru.velterel.timemvp.ui_theme.greyBackgroundColor

/**
 * Shown when the play window closes: attempts and wins so far,
 * the previous task and the eased task that follows.
 *
 * [onDismiss] is invoked by the bottom button.
 */
@Composable
fun FailCard(
    data: FailCardData,
    onDismiss: () -> Unit = {},
) {
    // failCopy returns its Triple in headline, opener, coach order, so this destructuring depends
    // on that order; swapping the Triple fields would silently put the texts in the wrong slots.
    val (title, opener, coach) = failCopy(data.trigger)
    // The greyBackgroundColor, baseTextColor and accentColor used below are read through this
    // scheme, so the card follows whichever MaterialTheme wraps it.
    val colors = MaterialTheme.colorScheme

    // The outer Box fills the screen and pins the content to the top, so a short card sits at the
    // top and does not float in the middle.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.greyBackgroundColor),
        contentAlignment = Alignment.TopCenter
    ) {
        // verticalScroll comes before padding, so the 32 dp top and bottom padding scrolls with
        // the content. spacedBy(0.dp) leaves every gap to the explicit Spacers below.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.horizontalPadding, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            // Icon
            Box(
                modifier = Modifier
                    .padding(top = 8.dp, bottom = 20.dp)
                    .size(80.dp)
                    .clip(CircleShape)
                    .background(colors.baseTextColor.copy(alpha = 0.08f)),
                contentAlignment = Alignment.Center
            ) {
                // The glyph is drawn at 40 sp with 0.63 alpha inside the 80 dp circle. The circle
                // comes from clipping to CircleShape before the 0.08-alpha background; the padding
                // before size sits outside the circle.
                BasicText(
                    text = "❍",
                    style = androidx.compose.ui.text.TextStyle(
                        color = colors.baseTextColor.copy(alpha = 0.63f),
                        fontSize = 40.sp
                    )
                )
            }

            // Signal headline
            BasicText(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                style = androidx.compose.ui.text.TextStyle(
                    color = colors.baseTextColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            )

            // The fixed Spacers (16, 20, 12, 20, 24 and 8 dp) are the only vertical gaps in the
            // column; change them here to change the rhythm.
            Spacer(modifier = Modifier.height(16.dp))

            // Stats: attempts vs wins
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = colors.baseTextColor.copy(alpha = 0.06f),
                        shape = RoundedCornerShape(12.dp)
                    )
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // SpaceEvenly puts equal gaps before, between and after the two chips. Both chips
                // sit in the 6 dp spacedBy column together with the task line.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // Both counts are shown with plain toString(), so a value of 0 appears as "0"
                    // and no grouping or formatting is applied.
                    StatChipMini(label = "Attempts", value = data.attempts.toString())
                    StatChipMini(label = "Wins", value = data.wins.toString())
                }
                // This 4 dp is added on top of the column's 6 dp spacedBy, giving 10 dp between
                // the chips and the task line.
                Spacer(modifier = Modifier.height(4.dp))
                // The previous task is prefixed with "Task: " and passed through tidyLineBreaks,
                // as is every other long text on the card.
                BasicText(
                    text = tidyLineBreaks("Task: ${data.prevPhaseDescription}"),
                    modifier = Modifier.fillMaxWidth(),
                    style = baseTextStyle.copy(
                        color = colors.baseTextColor.copy(alpha = 0.68f),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                )
            }

            // Everything from here down is centered, full-width text; only the alpha, size and
            // line height change.
            Spacer(modifier = Modifier.height(20.dp))

            // Learner-voice opener
            BasicText(
                text = tidyLineBreaks(opener),
                modifier = Modifier.fillMaxWidth(),
                style = baseTextStyle.copy(
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp
                )
            )

            // The opener is 14 sp and the coach paragraph 13 sp at 0.9 alpha. Together with their
            // line heights, this makes the coach text read as secondary.
            Spacer(modifier = Modifier.height(12.dp))

            // Coach paragraph
            BasicText(
                text = tidyLineBreaks(coach),
                modifier = Modifier.fillMaxWidth(),
                style = baseTextStyle.copy(
                    color = colors.baseTextColor.copy(alpha = 0.9f),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.sp
                )
            )

            // The new-task line below adds a trailing period, which the previous-task line does
            // not.
            Spacer(modifier = Modifier.height(20.dp))

            // New phase description
            BasicText(
                text = tidyLineBreaks("Now: ${data.newPhaseDescription}."),
                modifier = Modifier.fillMaxWidth(),
                style = androidx.compose.ui.text.TextStyle(
                    color = colors.baseTextColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            )

            // The button Box clips to a 12 dp rounded shape before the background and clickable,
            // so the press ripple stays inside the corners. clickable comes before padding, so the
            // whole 14 dp-padded area responds to taps.
            Spacer(modifier = Modifier.height(24.dp))

            // CTA button
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.accentColor)
                    .clickable(onClick = onDismiss)
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                // The label checks the same trigger as failCopy. When it is
                // AFTER_SUBQUEST_STALLED, the "Time to step away" headline is paired with the rest
                // label; every other trigger gets "GOT IT". If onDismiss is left at its default,
                // tapping does nothing.
                BasicText(
                    text = if (data.trigger == CheerUpTrigger.AFTER_SUBQUEST_STALLED)
                        "REST — I'LL BE BACK"
                    else
                        "GOT IT",
                    style = androidx.compose.ui.text.TextStyle(
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                )
            }
            // This trailing 8 dp keeps the button from touching the bottom padding edge when the
            // content is scrolled to its end.
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

/**
 * Draws one statistic as a bold 22 sp value above a dimmed 11 sp label. It adds no width or
 * padding of its own, so the Row's SpaceEvenly alone decides where it sits.
 */
@Composable
private fun StatChipMini(label: String, value: String) {
    // Reads the same theme scheme as FailCard so the chip colors match the card text.
    val colors = MaterialTheme.colorScheme
    // An empty Modifier lets the column wrap its widest child, which is needed for SpaceEvenly to
    // have room to distribute.
    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The value comes first so the number is the dominant line.
        BasicText(
            text = value,
            style = androidx.compose.ui.text.TextStyle(
                color = colors.baseTextColor,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
        )
        // The label uses the same 0.63 alpha as the icon glyph.
        BasicText(
            text = label,
            style = androidx.compose.ui.text.TextStyle(
                color = colors.baseTextColor.copy(alpha = 0.63f),
                fontSize = 11.sp
            )
        )
    }
}

/**
 * Maps a trigger to its three texts; for example, AFTER_SUBQUEST_DEEPER yields the headline "One
 * more notch of ease" and the advice about slowing the tempo. The else branch gives any other
 * trigger a generic "Task paused" set, so callers never get an empty card.
 */
private fun failCopy(trigger: CheerUpTrigger): Triple<String, String, String> = when (trigger) {
    // Headline, learner-voice opener, coach paragraph
    CheerUpTrigger.AFTER_SUBQUEST_ENTER -> Triple(
        "The mark widens one step",
        "The window ran out this pass, so the mark eases a notch. " +
            "The aim stays the same — you just have more room to land it.",
        "Everything you've built so far is still yours. " +
            "Beat this easier setting cleanly and the original quest counts as done."
    )
    // Each named branch escalates the message: ENTER eases once, DEEPER eases again, CAPPED
    // reports that nothing is left to loosen.
    CheerUpTrigger.AFTER_SUBQUEST_DEEPER -> Triple(
        "One more notch of ease",
        "The threes still scattered. We're loosening the mark once more — no rush, we're not going anywhere.",
        "Try slowing the tempo between attempts. " +
            "Fatigue and rush cost more accuracy than the extra tolerance can give back."
    )
    // CAPPED still ends on "GOT IT", since only STALLED changes the button label.
    CheerUpTrigger.AFTER_SUBQUEST_CAPPED -> Triple(
        "As easy as it gets",
        "The mark is at its widest now. From here on there's nothing left to loosen — it's just you and the rhythm.",
        "Slow your breath before each Run. " +
            "Let the fingers rest between attempts. Precision comes from calm, not from effort."
    )
    // STALLED is the only branch whose copy tells the player to stop, and it matches the rest
    // label on the button.
    CheerUpTrigger.AFTER_SUBQUEST_STALLED -> Triple(
        "Time to step away",
        "Full ease and the threes still scatter — this is a fatigue signal, not a skill signal. " +
            "The window will be here fresh whenever you come back.",
        "Take a real break. Sleep on it. When you return, the same 99 attempts wait — " +
            "and the clarity that comes with rest will carry you through them."
    )
    else -> Triple(
        "Task paused",
        "The window closed — we're easing the conditions to keep you moving.",
        "Come back with fresh focus."
    )
}
