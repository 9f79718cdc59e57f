/*
 * Builds the end-of-quest result screen in Compose: a salute graphic, an optional greeting and,
 * when stats are passed, a level badge, a level-complete banner, play-time and coin lines, a
 * session-versus-history comparison, a praise line and the next-quest button. Data flows one way
 * out of QuestCompletionStats. Each of seven measured parameters becomes display strings, a
 * verdict from verdictOf and wordings picked by interpRow, and the resulting InterpRowData feeds
 * both the CompareRow table and the tappable prose under it. The only UI state is the remembered
 * name of the spotlighted parameter. It links a tap on a name in the prose to a shaded row in the
 * table, and helpers at the end turn minutes, coin amounts and counts into text.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.roundToInt
import online.milalia.core.utils.CheerUpMessages
import online.milalia.core.utils.tidyLineBreaks
import online.milalia.features.main.domain.QuestCompletionStats
import online.milalia.ui_theme.Dimens
import online.milalia.ui_theme.baseTextStyle
import online.milalia.ui_theme.getAccentColor
import online.milalia.ui_theme.getBaseTextColor
import online.milalia.ui_theme.getGreyBackgroundColor
import online.milalia.ui_theme.resultGreenColor
import online.milalia.ui_theme.resultRedColor

// Shared column widths so the session and overall number columns line up in
// the comparison block: [metric name][session value][“vs”][overall value].
private val CMP_COL_W = 58.dp
/**
 * The "vs" gap width; the header row reserves CMP_COL_W, CMP_VS_W, CMP_COL_W with the same 2 dp
 * side padding as CompareRow, so changing one of these widths moves both the headers and the
 * values together and keeps them lined up.
 */
private val CMP_VS_W = 26.dp

// ─── Salute ──────────────────────────────────────────────────────────────────

@Composable
private fun SaluteIcon() {
    // The salute box takes 94 % of the available width but never more than 420 dp, so it stops
    // growing on wide screens and keeps a small margin on narrow ones; the celebration inside
    // fills the box and scales with it.
    Box(
        modifier = Modifier
            .padding(vertical = 8.dp)
            .fillMaxWidth(0.94f)
            .widthIn(max = 420.dp),
    ) {
        SaluteCelebration(Modifier.fillMaxWidth())
    }
}

/**
 * End-of-quest result screen: a salute at the top, an optional greeting and,
 * when [questStats] is given, the quest results with the next-quest button.
 */
@Composable
fun GreetingView(
    greetingText: String = "",
    questStats: QuestCompletionStats? = null,
    onClick: () -> Unit = {},
) {
    // Grey full-screen backdrop with the content anchored at top centre; the inner column scrolls
    // on its own, so a long comparison block stays reachable on short screens.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(getGreyBackgroundColor(MaterialTheme.colorScheme)),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.horizontalPadding, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ── Salute block (top) ──────────────────────────────────────────
            SaluteIcon()
            // On early levels (levelId < 2) the greeting and the coin line are hidden.
            val isEarlyLevel = questStats != null && questStats.levelId < 2
            // With no stats at all isEarlyLevel is false, so a non-empty greeting still shows; it
            // is hidden only when stats are present and report levelId 0 or 1.
            if (greetingText.isNotEmpty() && !isEarlyLevel) {
                BasicText(
                    text = greetingText,
                    modifier = Modifier.fillMaxWidth(),
                    style = baseTextStyle.copy(
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    ),
                )
                Spacer(Modifier.height(16.dp))
            }

            // ── Quest results block ─────────────────────────────────────────
            // Shown when quest stats are given.
            if (questStats != null) {
                // Level / quest badge
                val levelTitle = "Level ${questStats.levelId} · Quest ${questStats.taskId} — Complete!"
                // The ids are shown as given, e.g. levelId 3 and taskId 2 read "Level 3 · Quest 2
                // — Complete!".
                BasicText(
                    text = levelTitle,
                    modifier = Modifier.fillMaxWidth(),
                    style = TextStyle(
                        color = resultGreenColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    ),
                )
                Spacer(Modifier.height(20.dp))

                // ── Level-advance banner ────────────────────────────────────
                // Shown when the level is complete; names the next precision
                // target, or marks the game as finished.
                if (questStats.isLevelComplete) {
                    // Opaque gold used for the headline text and, at 10 % alpha, for the banner
                    // background.
                    val goldColor = Color(0xFFFFD700)
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(goldColor.copy(alpha = 0.10f), RoundedCornerShape(12.dp))
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        BasicText(
                            text = "★ LEVEL ${questStats.levelId} COMPLETE",
                            style = TextStyle(goldColor, 17.sp, textAlign = TextAlign.Center,
                                fontWeight = FontWeight.Bold),
                        )
                        // isGameComplete is read only inside the level-complete banner, so the
                        // game-finished line needs isLevelComplete as well; otherwise the line
                        // names nextPrecisionLabel from the stats.
                        val nextLine = if (questStats.isGameComplete)
                            "All 15 quests done — game finished!"
                        else
                            "Precision moves to ${questStats.nextPrecisionLabel}"
                        BasicText(
                            text = tidyLineBreaks(nextLine),
                            modifier = Modifier.fillMaxWidth(),
                            style = baseTextStyle.copy(
                                fontSize = 13.sp, textAlign = TextAlign.Center,
                            ),
                        )
                        // No attempt summary when the level counted zero attempts. Levels 1 and 2
                        // show only the attempt count; from level 3 on the clean-threes count is
                        // appended. For example, 12345 attempts on level 4 reads "5/5 quests · 12
                        // 345 attempts · …".
                        if (questStats.levelAttempts > 0) {
                            // The clean-three count is shown from level 3 on.
                            val unitsLine = if (questStats.levelId >= 3)
                                "5/5 quests · ${formatCount(questStats.levelAttempts)} attempts · " +
                                    "${formatCount(questStats.levelTrueThrees)} clean threes"
                            else
                                "5/5 quests · ${formatCount(questStats.levelAttempts)} attempts"
                            BasicText(
                                text = unitsLine,
                                modifier = Modifier.fillMaxWidth(),
                                style = baseTextStyle.copy(
                                    color = getBaseTextColor(MaterialTheme.colorScheme).copy(alpha = 0.83f),
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center,
                                ),
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }

                // Pure play time spent on this quest.
                if (questStats.hasQuestStats) {
                    // formatPureTime turns the minute total into words, e.g. 135 minutes becomes
                    // "2 h 15 min"; the "across N days" clause appears only for two or more days,
                    // so 0 or 1 day gives the short sentence.
                    val pureTime = formatPureTime(questStats.questPureTimeMinutes)
                    val pureStr = if (questStats.questDays > 1)
                        "You spent $pureTime of pure play time on this quest across ${questStats.questDays} days."
                    else
                        "You spent $pureTime of pure play time on this quest."
                    BasicText(
                        text = tidyLineBreaks(pureStr),
                        modifier = Modifier.fillMaxWidth(),
                        style = baseTextStyle.copy(fontSize = 14.sp, textAlign = TextAlign.Center),
                    )
                    Spacer(Modifier.height(8.dp))

                    // Coins earned for this quest; hidden on early levels.
                    if (!isEarlyLevel) {
                        // formatScm sets precision by size, e.g. 3.456 reads "3.46" and 250.0
                        // reads "250.0".
                        val scmStr = formatScm(questStats.scmEarned)
                        BasicText(
                            text = "Your coins: $scmStr Serenity.",
                            modifier = Modifier.fillMaxWidth(),
                            style = baseTextStyle.copy(
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                            ),
                        )
                    }
                    // This spacer sits outside the coin condition, so the gap before the
                    // interpretation stays the same on early levels where the coin line is hidden.
                    Spacer(Modifier.height(20.dp))

                    // ── Per-quest interpretation ─────────────────────────────
                    // Each measurable parameter gets a session-vs-history row plus a
                    // short note whose wording is picked deterministically from a
                    // small pool of equivalent templates.
                    if (questStats.interpretationUnlocked) {
                    // Seed from fixed multipliers, so the same stats always give the same wording,
                    // e.g. 20 attempts, 45 minutes, taskId 3, levelId 2 gives 20*131 + 45*17 + 3*7
                    // + 2 = 2620 + 765 + 21 + 2 = 3408. Every parameter receives this same seed;
                    // interpRow mixes in the key so parameters can differ.
                    val seed = questStats.sessionAttempts * 131 +
                        questStats.questPureTimeMinutes * 17 +
                        questStats.taskId * 7 + questStats.levelId

                    // Rows are appended in a fixed order: Precision, Luck, Excitation, Inhibition,
                    // Focus, Consistency, Pace. That order drives both the table and the prose; a
                    // parameter whose interpRow returns null is simply absent, leaving no empty
                    // line.
                    val rows = mutableListOf<InterpRowData>()
                    // Precision (ms): lower is better.
                    interpRow(
                        key = "Precision",
                        sessText = questStats.sessPrecisionMs.takeIf { it > 0 }?.let { "${it.roundToInt()} ms" },
                        histText = questStats.histPrecisionMs.takeIf { it > 0 }?.let { "${it.roundToInt()} ms" },
                        verdict = verdictOf(questStats.sessPrecisionMs, questStats.histPrecisionMs, lowerBetter = true),
                        seed = seed,
                        better = listOf(
                            " was sharper than usual — your errors ran smaller.",
                            " tightened — you were closer to the mark than your average.",
                            " gained an edge — smaller errors than your typical run.",
                        ),
                        worse = listOf(
                            " slipped — your errors ran bigger than usual.",
                            " loosened — the misses landed farther out than your average.",
                            " drifted wider — errors were larger than you usually manage.",
                        ),
                        onPar = listOf(
                            " held right at your usual level.",
                            " sat right where your average sits.",
                            " kept exactly your usual range.",
                        ),
                    )?.let { rows.add(it) }
                    // Luck: higher is better; a negative session value means unmeasurable.
                    interpRow(
                        key = "Luck",
                        sessText = questStats.sessLucky.takeIf { it >= 0.0 }?.let { "%.2f".format(it) },
                        histText = questStats.histLucky.takeIf { it > 0.0 }?.let { "%.2f".format(it) },
                        verdict = verdictOf(questStats.sessLucky, questStats.histLucky, lowerBetter = false),
                        seed = seed,
                        better = listOf(
                            " was on your side — more clean hits than chance predicts.",
                            " ran hot — more zero-error landings than you usually catch.",
                            " favoured you — clean threes above your typical rate.",
                        ),
                        worse = listOf(
                            " stepped back — fewer clean hits than usual.",
                            " ran cool — clean landings under your typical share.",
                            " dipped — the exact-mark hits didn’t come as easy.",
                        ),
                        onPar = listOf(
                            " stayed at its usual level.",
                            " held to your baseline rate.",
                            " kept its usual share of exacts.",
                        ),
                    )?.let { rows.add(it) }
                    // Excitation (ms): lower is better.
                    interpRow(
                        key = "Excitation",
                        sessText = questStats.sessExcitationMs.takeIf { it > 0 }?.let { "${it.roundToInt()} ms" },
                        histText = questStats.histExcitationMs.takeIf { it > 0 }?.let { "${it.roundToInt()} ms" },
                        verdict = verdictOf(questStats.sessExcitationMs, questStats.histExcitationMs, lowerBetter = true),
                        seed = seed,
                        better = listOf(
                            " eased — your early stops came closer to the mark.",
                            " settled — less rushing ahead of the aim than usual.",
                            " calmed — the jumps ahead of time ran smaller.",
                        ),
                        worse = listOf(
                            " ran high — you kept firing ahead of the mark.",
                            " spiked — early stops came in wider than your usual.",
                            " pushed you — more rushing before the aim than normal.",
                        ),
                        onPar = listOf(
                            " stayed at its usual level.",
                            " matched your typical early lean.",
                            " kept its usual measure.",
                        ),
                    )?.let { rows.add(it) }
                    // Inhibition (ms): lower is better.
                    interpRow(
                        key = "Inhibition",
                        sessText = questStats.sessInhibitionMs.takeIf { it > 0 }?.let { "${it.roundToInt()} ms" },
                        histText = questStats.histInhibitionMs.takeIf { it > 0 }?.let { "${it.roundToInt()} ms" },
                        verdict = verdictOf(questStats.sessInhibitionMs, questStats.histInhibitionMs, lowerBetter = true),
                        seed = seed,
                        better = listOf(
                            " lifted — your late stops came closer to the mark.",
                            " loosened its grip — less lag behind the aim than usual.",
                            " thinned — the overshoots past the mark ran smaller.",
                        ),
                        worse = listOf(
                            " weighed on you — stops kept landing past the mark.",
                            " deepened — late stops came in wider than your usual.",
                            " held you back — more lag behind the aim than normal.",
                        ),
                        onPar = listOf(
                            " stayed at its usual level.",
                            " matched your typical late lean.",
                            " kept its usual measure.",
                        ),
                    )?.let { rows.add(it) }
                    // Focus (%): higher is better.
                    interpRow(
                        key = "Focus",
                        sessText = questStats.sessFocusPct.takeIf { it >= 0 }?.let { "$it%" },
                        histText = questStats.histFocusPct.takeIf { it > 0 }?.let { "$it%" },
                        verdict = verdictOf(questStats.sessFocusPct.toDouble(), questStats.histFocusPct.toDouble(), lowerBetter = false),
                        seed = seed,
                        better = listOf(
                            " was sharper — your misses balanced evenly around the aim.",
                            " read cleaner — early and late errors kept swapping sides.",
                            " showed poise — no lean toward early or late this session.",
                        ),
                        worse = listOf(
                            " wavered — misses kept leaning to one side.",
                            " slipped — the errors clustered on one side of the mark.",
                            " ran one-sided — most misses fell in the same direction.",
                        ),
                        onPar = listOf(
                            " held steady at its usual level.",
                            " matched your usual balance.",
                            " kept its typical spread of early and late.",
                        ),
                    )?.let { rows.add(it) }
                    // Consistency (%): higher is better.
                    interpRow(
                        key = "Consistency",
                        sessText = questStats.sessConsistPct.takeIf { it >= 0 }?.let { "$it%" },
                        histText = questStats.histConsistPct.takeIf { it > 0 }?.let { "$it%" },
                        verdict = verdictOf(questStats.sessConsistPct.toDouble(), questStats.histConsistPct.toDouble(), lowerBetter = false),
                        seed = seed,
                        better = listOf(
                            " grew — error after error kept shrinking.",
                            " tightened attempt by attempt — a proper build.",
                            " climbed — each miss came in smaller than the one before.",
                        ),
                        worse = listOf(
                            " sagged — errors grew back instead of shrinking.",
                            " reversed — the misses got bigger as the session ran on.",
                            " gave ground — attempts drifted wider, not tighter.",
                        ),
                        onPar = listOf(
                            " stayed at its usual level.",
                            " held to your baseline curve.",
                            " matched your typical build.",
                        ),
                    )?.let { rows.add(it) }
                    // Pace (pause minutes before the session): shorter is better.
                    interpRow(
                        key = "Pace",
                        sessText = questStats.sessPauseMin.takeIf { it >= 0 }?.let { "$it min" },
                        histText = questStats.histPauseMin.takeIf { it > 0 }?.let { "$it min" },
                        verdict = verdictOf(questStats.sessPauseMin.toDouble(), questStats.histPauseMin.toDouble(), lowerBetter = true),
                        seed = seed,
                        better = listOf(
                            " picked up — you came back to play sooner than usual.",
                            " sharpened — a shorter pause than your typical gap.",
                            " warmed — the return between sessions came quicker.",
                        ),
                        worse = listOf(
                            " cooled — the pause before this session was longer than usual.",
                            " slowed — a bigger gap than your usual before returning.",
                            " stretched — more time off than your typical rhythm.",
                        ),
                        onPar = listOf(
                            " kept your usual rhythm.",
                            " held to your typical gap.",
                            " matched your usual pace between sessions.",
                        ),
                    )?.let { rows.add(it) }

                    // Parameter table and notes, shown only when at least one row
                    // is measurable.
                    val interpRows = rows.toList()
                    // If no parameter has both sides measured, the whole table, prose and trailing
                    // spacer are skipped; the summary below therefore always works on a non-empty
                    // list.
                    if (interpRows.isNotEmpty()) {
                        // Which parameter the player tapped to spotlight (null = none).
                        // In the table its row is boxed; in the prose its name is shaded.
                        var highlighted by remember { mutableStateOf<String?>(null) }
                        // Faintly tinted panel holding the column header and one CompareRow per
                        // entry of interpRows, in list order.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    getBaseTextColor(MaterialTheme.colorScheme).copy(alpha = 0.06f),
                                    RoundedCornerShape(12.dp),
                                )
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Column header: labels the two number columns (this session
                            // vs history), end-aligned over the values below; the weighted
                            // Spacer stands in for the name column.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 2.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start,
                            ) {
                                Spacer(Modifier.weight(1f))
                                BasicText(
                                    text = "session",
                                    modifier = Modifier.width(CMP_COL_W),
                                    style = TextStyle(
                                        color = getBaseTextColor(MaterialTheme.colorScheme).copy(alpha = 0.53f),
                                        fontSize = 11.sp,
                                        textAlign = TextAlign.End,
                                    ),
                                )
                                // Empty gap of the same width as the "vs" cell in CompareRow, so
                                // "session" and "history" end exactly over their values.
                                Spacer(Modifier.width(CMP_VS_W))
                                BasicText(
                                    text = "history",
                                    modifier = Modifier.width(CMP_COL_W),
                                    style = TextStyle(
                                        color = getBaseTextColor(MaterialTheme.colorScheme).copy(alpha = 0.53f),
                                        fontSize = 11.sp,
                                        textAlign = TextAlign.End,
                                    ),
                                )
                            }
                            // One comparison row per measurable parameter.
                            for (r in interpRows) {
                                // A verdict of 0 sets neither sessGood nor sessBad, so on-par
                                // values keep the neutral colour; highlighted is true only for the
                                // row whose label equals the spotlit name, so at most one row is
                                // boxed.
                                CompareRow(
                                    key = r.label,
                                    sessText = r.sessText,
                                    histText = r.histText,
                                    sessGood = r.verdict > 0,
                                    sessBad = r.verdict < 0,
                                    highlighted = highlighted == r.label,
                                )
                            }
                        }
                        Spacer(Modifier.height(12.dp))

                        // Closing summary, chosen by how many parameters declined.
                        val declining = interpRows.filter { it.verdict < 0 }
                        val improving = interpRows.filter { it.verdict > 0 }
                        // Branches are tried in order. No declines with at least one gain is
                        // "strong"; no declines and no gains means every row is on par, "steady".
                        // Every row declining is "tough". Otherwise the declining labels are
                        // listed in lowercase in row order, e.g. Precision and Pace declining
                        // among five rows gives "give a little extra care to precision, pace; the
                        // rest is already working for you."
                        val summary = when {
                            declining.isEmpty() && improving.isNotEmpty() ->
                                "All in all — a strong session. Keep doing what you're doing."
                            declining.isEmpty() ->
                                "All in all — steady as usual, right on your track."
                            declining.size == interpRows.size ->
                                "All in all — a tough session, but you pushed through. " +
                                    "Next quest, slow down and rebuild your rhythm."
                            else ->
                                "All in all — next quest, give a little extra care to " +
                                    "${declining.joinToString(", ") { it.label.lowercase() }}; " +
                                    "the rest is already working for you."
                        }

                        // Tappable prose: each parameter name opens (spotlights) its row in
                        // the table above; tap again to dismiss. One block, flowing rows +
                        // the synthesis.
                        val bodyStyle = baseTextStyle.copy(
                            color = getBaseTextColor(MaterialTheme.colorScheme).copy(alpha = 0.90f),
                            fontSize = 13.sp,
                            textAlign = TextAlign.Start,
                            lineHeight = 18.sp,
                        )
                        // Prose column: one tappable paragraph per row, then the bold summary, 7
                        // dp apart.
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            // Rows stacked tight; a small gap before the bold summary.
                            verticalArrangement = Arrangement.spacedBy(7.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Each row is its own full-width tappable paragraph: the
                            // bold name, then the wording for its verdict.
                            for (row in interpRows) {
                                // Only the wording matching the verdict is shown; the other two
                                // picks stored in the row go unused for this render.
                                val sentence = when {
                                    row.verdict > 0 -> row.better
                                    row.verdict < 0 -> row.worse
                                    else -> row.onPar
                                }
                                // The background span depends on highlighted, so rowText is
                                // rebuilt whenever the spotlight changes, and the tap handler
                                // remembered against it is rebuilt along with it.
                                val rowText = buildAnnotatedString {
                                    // The "param" annotation spans exactly the label characters,
                                    // so only a tap on the name finds an annotation; a tap on the
                                    // sentence finds none.
                                    pushStringAnnotation(tag = "param", annotation = row.label)
                                    withStyle(
                                        SpanStyle(
                                            fontWeight = FontWeight.Bold,
                                            // Shade the name when this is the tapped
                                            // (highlighted) parameter.
                                            background = if (highlighted == row.label)
                                                Color(0x59F5C02E) else Color.Unspecified,
                                        ),
                                    ) { append(row.label) }
                                    // Closing the annotation here keeps the appended sentence
                                    // outside the tappable range.
                                    pop()
                                    append(sentence)
                                }
                                // Tap handler remembered per row text.
                                val rowHandleTap = remember(rowText) {
                                    { offset: Int ->
                                        val hit = rowText.getStringAnnotations(
                                            tag = "param", start = offset, end = offset,
                                        ).firstOrNull()?.item
                                        // Toggle: tap the spotlit parameter again (or anywhere
                                        // off the names) to clear it.
                                        highlighted = if (hit == highlighted) null else hit
                                    }
                                }
                                // ClickableText hands the handler the tapped character offset.
                                // Tapping another name moves the spotlight to it; tapping the
                                // spotlit name again, or any sentence text while something is
                                // spotlit, sets highlighted to null; with nothing spotlit, a
                                // sentence tap leaves it null.
                                ClickableText(
                                    text = rowText,
                                    modifier = Modifier.fillMaxWidth(),
                                    style = bodyStyle,
                                    onClick = rowHandleTap,
                                )
                            }
                            // Bold one-line summary.
                            val summaryBody = summary.removePrefix("All in all")
                            // Every summary string begins with "All in all", so stripping that
                            // prefix and re-adding it in bold leaves the text unchanged except for
                            // weight; a summary without the prefix would show "All in all"
                            // followed by the full text.
                            val summaryAnn = buildAnnotatedString {
                                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                                    append("All in all")
                                }
                                append(summaryBody)
                            }
                            // The 5 dp top padding adds to the column's 7 dp spacing to set the
                            // summary a little apart from the rows.
                            BasicText(
                                text = summaryAnn,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 5.dp),
                                style = bodyStyle,
                            )
                        }
                        Spacer(Modifier.height(16.dp))
                    }
                }

                // Closing gap after the per-quest block, added whether or not the interpretation
                // was unlocked or had rows.
                Spacer(Modifier.height(12.dp))
                } else {
                // Without quest stats, show the absolute session numbers as tiles.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Reached when stats exist but hasQuestStats is false; the tiles show the
                    // session attempts, wins and hit-rate percentage as stored, with no formatting
                    // or grouping.
                    StatChip(label = "Attempts", value = questStats.sessionAttempts.toString())
                    StatChip(label = "Wins", value = questStats.sessionWins.toString())
                    StatChip(label = "Hit Rate", value = "${questStats.winRatePct}%")
                }
                Spacer(Modifier.height(28.dp))
                } // end interpretation or quick-stats branch
                // Soft applause keyed by the completed quest's level and quest
                // (arrivalLevelId/arrivalTaskId).
                if (questStats.arrivalLevelId > 0) {
                    // Shown only for a positive arrivalLevelId; the praise text comes from
                    // CheerUpMessages.praiseFor for that level and quest pair.
                    BasicText(
                        text = CheerUpMessages.praiseFor(
                            questStats.arrivalLevelId,
                            questStats.arrivalTaskId,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        style = baseTextStyle.copy(
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        ),
                    )
                    Spacer(Modifier.height(14.dp))
                }

                // ── Next quest button ───────────────────────────────────────
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(getAccentColor(MaterialTheme.colorScheme))
                        .clickable(onClick = onClick)
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The button is built only inside the questStats branch, so onClick is wired
                    // to the screen only when stats are passed.
                    BasicText(
                        text = "TAKE NEXT QUEST",
                        style = TextStyle(
                            color = Color.Black,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        ),
                    )
                }

                // Small bottom gap after the button, still inside the scrolling column.
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

// ─── Compare row ──────────────────────────────────────────────────────────────
// One parameter line in the comparison block:
//   [name]   [session value] (green/red by verdict)   vs   [history value]
// `highlighted` shades the whole row, linking the table to the
// tap-to-highlight prose.
@Composable
private fun CompareRow(
    key: String,
    sessText: String,
    histText: String,
    sessGood: Boolean,
    sessBad: Boolean,
    highlighted: Boolean = false,
) {
    // Session value colour: green when better than history, red when worse, base text colour when
    // on par; sessGood is checked first.
    val sessColor = when {
        sessGood -> resultGreenColor
        sessBad  -> resultRedColor
        else     -> getBaseTextColor(MaterialTheme.colorScheme)
    }
    // One base colour reused at different alphas for the name (0.78), the "vs" label (0.53) and
    // the history value (full).
    val neutral = getBaseTextColor(MaterialTheme.colorScheme)
    // Highlighted row: translucent amber box behind the whole row.
    val rowHl = if (highlighted)
        // Same amber hue as the name shading in the prose but lighter, so the boxed row and the
        // shaded name read as one spotlight.
        Modifier.background(Color(0x33F5C02E), RoundedCornerShape(6.dp))
    else Modifier
    // The name cell takes weight 1f and absorbs all free width, pushing the three fixed-width
    // cells to the end so they line up under the header; SpaceBetween then has no leftover space
    // to spread.
    Row(
        modifier = Modifier.fillMaxWidth().then(rowHl).padding(horizontal = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(
            text = key,
            modifier = Modifier.weight(1f),
            style = TextStyle(
                color = neutral.copy(alpha = 0.78f),
                fontSize = 13.sp,
            ),
        )
        // Session value is bold and end-aligned in its fixed column so numbers of different
        // lengths line up on the right.
        BasicText(
            text = sessText,
            modifier = Modifier.width(CMP_COL_W),
            style = TextStyle(
                color = sessColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
            ),
        )
        BasicText(
            text = "vs",
            modifier = Modifier.width(CMP_VS_W),
            style = TextStyle(
                color = neutral.copy(alpha = 0.53f),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            ),
        )
        // History value is never coloured; only the session side carries the verdict.
        BasicText(
            text = histText,
            modifier = Modifier.width(CMP_COL_W),
            style = TextStyle(
                color = neutral,
                fontSize = 13.sp,
                textAlign = TextAlign.End,
            ),
        )
    }
}

/**
 * "%,d" groups digits with commas under Locale.US, and each comma is swapped for a space, so 12345
 * becomes "12 345".
 */
private fun formatCount(n: Int): String = "%,d".format(Locale.US, n).replace(',', ' ')

/** One measurable parameter of the interpretation: its table cells and its picked wordings. */
private data class InterpRowData(
    val label: String,
    val sessText: String,
    val histText: String,
    val verdict: Int,
    val better: String,
    val worse: String,
    val onPar: String,
)

/**
 * Build one interpretation row, or null when either side or the verdict is missing.
 * Picks the wording line deterministically from [seed] and [key] so identical stats
 * render the same sentence.
 */
private fun interpRow(
    key: String,
    sessText: String?,
    histText: String?,
    verdict: Int?,
    seed: Int,
    better: List<String>,
    worse: List<String>,
    onPar: List<String>,
): InterpRowData? {
    // A row needs a displayable session value, a displayable history value and a verdict; callers
    // pass null for an unmeasured side, e.g. a negative Luck session, and the parameter is then
    // dropped.
    if (sessText == null || histText == null || verdict == null) return null
    fun pick(list: List<String>): String {
        // An empty template list gives an empty wording, so the paragraph shows only the bold
        // label.
        if (list.isEmpty()) return ""
        // The same h is used for better, worse and onPar. When the three lists have the same
        // length, all three picks land on the same index. Mixing in key.hashCode() lets parameters
        // that share one seed pick different templates.
        val h = (seed * 31 + key.hashCode())
        // Adding list.size and taking the remainder again keeps the index in range when h is
        // negative, which happens when hashCode() is negative or seed * 31 wraps past Int.MAX_VALUE.
        // For example, h = -7 with three templates: -7 % 3 = -1, then (-1 + 3) % 3 = 2.
        val idx = ((h % list.size) + list.size) % list.size
        // With seed 3408 and three templates, the index is (3408*31 + key.hashCode()) reduced into
        // 0..2, so it changes with the key but stays fixed for the same stats and key.
        return list[idx]
    }
    // All three wordings are picked up front; GreetingView chooses among them by verdict when it
    // builds the prose.
    return InterpRowData(
        label = key,
        sessText = sessText,
        histText = histText,
        verdict = verdict,
        better = pick(better),
        worse = pick(worse),
        onPar = pick(onPar),
    )
}

/**
 * Session-vs-history verdict with a ±10 % deadband ("stays close").
 * Returns null when the session value is negative or the history value is not positive.
 * @param lowerBetter when true, a lower session value is the improvement
 *   (Precision, Excitation, Inhibition, Pace); when false, a higher one is.
 */
private fun verdictOf(
    sess: Double,
    hist: Double,
    lowerBetter: Boolean,
): Int? {
    val s = sess
    val h = hist
    // A negative session or a non-positive history counts as unmeasured and yields null, which
    // makes interpRow drop the row; a session of exactly 0 still gets a verdict.
    if (s < 0 || h <= 0.0) return null
    // ±10 % relative deadband around the all-time value.
    val close = kotlin.math.abs(s - h) <= 0.10 * h
    // Within 10 % of history counts as on par: with history 200 ms the band is 180 to 220 ms
    // inclusive, giving 0.
    if (close) return 0
    // Outside the band the direction decides: with lowerBetter, history 200 and session 170 gives
    // +1 and session 230 gives −1; with higher-better Focus, history 60 and session 70 is 10 > 6
    // off, giving +1.
    val betterSession = if (lowerBetter) s < h else s > h
    return if (betterSession) +1 else -1
}

/**
 * One quick-stat tile: a large bold value above a smaller faded label, both centred in a column.
 */
@Composable
private fun StatChip(label: String, value: String) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        BasicText(
            text = value,
            style = TextStyle(
                color = getBaseTextColor(MaterialTheme.colorScheme),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        BasicText(
            text = label,
            style = TextStyle(
                color = getBaseTextColor(MaterialTheme.colorScheme).copy(alpha = 0.68f),
                fontSize = 12.sp,
            ),
        )
    }
}

/** Format total pure-play-time minutes into a human-readable string. */
private fun formatPureTime(minutes: Int): String = when {
    // Below 1, including 0 and negatives, reads "less than a minute"; 1 to 59 show minutes only;
    // from 60 on, hours and the remainder, e.g. 60 gives "1 h 0 min" and 135 gives "2 h 15 min".
    minutes < 1  -> "less than a minute"
    minutes < 60 -> "$minutes min"
    else         -> "${minutes / 60} h ${minutes % 60} min"
}

/** Format SCM earned into a compact string: decimals under 1 000, a grouped integer above. */
private fun formatScm(scm: Double): String = when {
    // Below 10 (negatives included) two decimals, e.g. 7.5 gives "7.50"; from 10 up to under 1000
    // one decimal, e.g. 123.46 gives "123.5"; from 1000 the value is truncated toward zero by
    // toLong and digit-grouped, e.g. 1234.9 gives "1,234" under a locale that groups with commas.
    scm < 10.0   -> "%.2f".format(scm)
    scm < 1_000.0 -> "%.1f".format(scm)
    else          -> "%,d".format(scm.toLong())
}
