/*
 * Renders the full-screen card shown after a subquest fails, along with the copy it shows for each
 * cheer-up trigger. FailCard gets a (title, opener, coach) triple from failCopy and measures part
 * of the title to size a circular session face. It then stacks, in one scrolling column, the face,
 * the title, an attempts/wins panel with the previous task, the coach lines, the next phase and a
 * dismiss button. The trigger is read twice: failCopy uses it for the copy and FailCard uses it
 * for the button label, so the two must be kept in step. The card's only output is the onDismiss
 * callback, and its only remembered value is the face width.
 */
package online.milalia.ui_lib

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.text.Regex

import online.milalia.core.utils.CheerUpTrigger
import online.milalia.core.utils.tidyLineBreaks
import online.milalia.features.main.domain.FailCardData
import online.milalia.ui_theme.Dimens
import online.milalia.ui_theme.accentColor
import online.milalia.ui_theme.baseTextColor
import online.milalia.ui_theme.baseTextStyle
import online.milalia.ui_theme.greyBackgroundColor

/**
 * Cheer-up card shown when a subquest fails.
 *
 * Shows: what the session was, what the new phase asks, and coach-voice
 * encouragement that directs focus forward rather than dwelling on the miss.
 *
 * The dismiss call-to-action text is [FailCardData.trigger]-specific:
 * most triggers get "GOT IT"; [CheerUpTrigger.AFTER_SUBQUEST_STALLED]
 * gets "REST — I'LL BE BACK".
 */
@Composable
fun FailCard(
    data: FailCardData,
    onDismiss: () -> Unit = {},
) {
    // failCopy runs on every recomposition, but it only builds a Triple of constant strings, so
    // nothing here needs remembering.
    val (title, opener, coach) = failCopy(data.trigger)

    // Size the face from the measured width of the "more … of" phrase in
    // the title; 80.dp when the title has no such phrase.
    val density = LocalDensity.current
    // The measurer is remembered across recompositions and is used only inside the remember block
    // below, so text is measured when the title changes rather than on every recomposition.
    val textMeasurer = rememberTextMeasurer()
    // Must match the font size and weight of the title BasicText further down, or the measured
    // phrase width will drift from what is actually drawn.
    val titleStyle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold)
    // The lazy match runs from a whole word "more" to the first whole word "of" after it, across
    // line breaks if there are any. Of the titles in failCopy, only "One more notch of ease"
    // matches, giving "more notch of", whose measured width at 18sp bold is then doubled for the
    // face. Every other title yields null and an 80.dp width, so a 160.dp circle. "moreover" would
    // not match because of the word boundary. Only title is a key, so the result is reused until
    // the title string changes.
    val markWidth: Dp = remember(title) {
        val phrase = Regex("""\bmore\b[\s\S]*?\bof\b""").find(title)?.value
        with(density) {
            // measure returns pixels, and toDp converts them with the current density so the
            // result can be multiplied and passed to size().
            phrase?.let { textMeasurer.measure(it, titleStyle).size.width.toDp() }
                ?: 80.dp
        }
    }

    // Fills the whole screen with the grey background and pins the content column to the top
    // centre.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                MaterialTheme.colorScheme.greyBackgroundColor,
            ),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Vertical scrolling keeps the dismiss button reachable when long copy or large fonts
        // overflow the screen. spacedBy(0.dp) leaves every gap to the explicit Spacers and
        // paddings below.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.horizontalPadding, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            // Session face, clipped to a circle twice the measured phrase width.
            Box(
                modifier = Modifier
                    .padding(top = 8.dp, bottom = 20.dp)
                    .size(markWidth * 2)
                    .clip(CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // size is passed the same doubled width as the clipping Box, so the face
                // is drawn at the size of the circle that clips it.
                SessionFaceView(
                    fromMs = data.fromMs,
                    toMs = data.toMs,
                    size = markWidth * 2,
                )
            }

            // Title — no tint, blends with page text
            BasicText(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                style = TextStyle(
                    color = MaterialTheme.colorScheme.baseTextColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                ),
            )

            Spacer(Modifier.height(16.dp))

            // Session stats — attempts / wins + what the task was
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.06f),
                        shape = RoundedCornerShape(12.dp),
                    )
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // SpaceEvenly spreads the two chips across the panel width regardless of how many
                // digits each value has.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Counts are shown as plain toString output, with no formatting or grouping.
                    StatChipMini(label = "Attempts", value = data.attempts.toString())
                    StatChipMini(label = "Wins", value = data.wins.toString())
                }
                Spacer(Modifier.height(4.dp))
                // The "Task:" prefix is added before tidyLineBreaks runs, so that call sees the
                // whole displayed string, prefix included.
                BasicText(
                    text = tidyLineBreaks("Task: ${data.prevPhaseDescription}"),
                    modifier = Modifier.fillMaxWidth(),
                    style = baseTextStyle.copy(
                        color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.68f),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    ),
                )
            }

            Spacer(Modifier.height(20.dp))

            // Coach voice — opener
            BasicText(
                text = tidyLineBreaks(opener),
                modifier = Modifier.fillMaxWidth(),
                style = baseTextStyle.copy(
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                ),
            )

            Spacer(Modifier.height(12.dp))

            // Coach voice — the one concrete suggestion
            BasicText(
                text = tidyLineBreaks(coach),
                modifier = Modifier.fillMaxWidth(),
                style = baseTextStyle.copy(
                    color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.9f),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.sp,
                ),
            )

            Spacer(Modifier.height(20.dp))

            // Forward-looking: what the new phase asks
            BasicText(
                text = tidyLineBreaks("Now: ${data.newPhaseDescription}."),
                modifier = Modifier.fillMaxWidth(),
                style = TextStyle(
                    color = MaterialTheme.colorScheme.baseTextColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                ),
            )

            Spacer(Modifier.height(24.dp))

            // Dismiss button
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.accentColor)
                    .clickable { onDismiss() }
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The whole padded Box is the tap target because clickable is applied before
                // padding; the label itself has no click handling and is drawn black on the accent
                // fill.
                BasicText(
                    // Stalled sessions get a rest label, all others a plain acknowledgement.
                    text = when (data.trigger) {
                        CheerUpTrigger.AFTER_SUBQUEST_STALLED -> "REST — I'LL BE BACK"
                        else -> "GOT IT"
                    },
                    style = TextStyle(
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    ),
                )
            }

            // Leaves a little room below the button, on top of the column's own 32.dp bottom
            // padding, when scrolled to the end.
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Draws one figure in the stats panel: the value in large bold type above a smaller label at 63%
 * alpha, both centred in their own column.
 */
@Composable
private fun StatChipMini(label: String, value: String) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BasicText(
            text = value,
            style = TextStyle(
                color = MaterialTheme.colorScheme.baseTextColor,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        BasicText(
            text = label,
            style = TextStyle(
                color = MaterialTheme.colorScheme.baseTextColor.copy(alpha = 0.63f),
                fontSize = 11.sp,
            ),
        )
    }
}

/**
 * Triple of (title, opener, coach) per trigger.
 */
private fun failCopy(trigger: CheerUpTrigger): Triple<String, String, String> = when (trigger) {
    // The four named branches carry copy for entering a subquest, easing it again, reaching the
    // widest mark, and stalling at that widest mark. Any other trigger falls to the generic "Task
    // paused" copy. A new trigger needs a branch here, and also one in the dismiss label if it
    // should not read "GOT IT".
    CheerUpTrigger.AFTER_SUBQUEST_ENTER -> Triple(
        "The mark widens one step",
        "The window ran out this pass, so the mark eases a notch. The aim stays the same — you just have more room to land it.",
        "Everything you've built so far is still yours. Beat this easier setting cleanly and the original quest counts as done.",
    )
    CheerUpTrigger.AFTER_SUBQUEST_DEEPER -> Triple(
        "One more notch of ease",
        "The threes still scattered. We're loosening the mark once more — no rush, we're not going anywhere.",
        "Try slowing the tempo between attempts. Fatigue and rush cost more accuracy than the extra tolerance can give back.",
    )
    CheerUpTrigger.AFTER_SUBQUEST_CAPPED -> Triple(
        "As easy as it gets",
        "The mark is at its widest now. From here on there's nothing left to loosen — it's just you and the rhythm.",
        "Slow your breath before each Run. Let the fingers rest between attempts. Precision comes from calm, not from effort.",
    )
    // This copy tells the user to take a break, which matches the "REST — I'LL BE BACK" label that
    // FailCard picks for the same trigger, so the two must change together.
    CheerUpTrigger.AFTER_SUBQUEST_STALLED -> Triple(
        "Time to step away",
        "Full ease and the threes still scatter — this is a fatigue signal, not a skill signal. The window will be here fresh whenever you come back.",
        "Take a real break. Sleep on it. When you return, the same 99 attempts wait — and the clarity that comes with rest will carry you through them.",
    )
    else -> Triple(
        "Task paused",
        "The window closed — we're easing the conditions to keep you moving.",
        "Come back with fresh focus.",
    )
}
