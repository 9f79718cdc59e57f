package online.milalia.core.utils

import java.util.Locale

/**
 * Returns a human-readable description of a quest phase:
 * "<aim>[ ± <tolerance>], <goal>", e.g. "3.00 ± 0.05, twice in a row".
 *
 * [effectiveN]: attempt budget for IN_N quests; when null the quest's default
 * budget is used, and 33 when that is missing too.
 * [effectiveTMs]: tolerance in milliseconds; no tolerance is shown when it is 0 or less.
 */
fun describePhase(
    quest           : Quest,
    effectiveN      : Int?,
    effectiveTMs    : Int,
): String {
    // Non-breaking space keeps "±", its value and "attempts" on the same line as the preceding
    // number.
    val nb = '\u00A0'

    // -------------------------------------------------------------------------
    // STEP 1 : build the aim-precision label  e.g. "3.0"  or  "3.00"  or  "3.000"
    // -------------------------------------------------------------------------
    val aim = when (quest.accuracy) {
        // The aim is always three seconds; only the number of decimals changes with accuracy.
        Accuracy.SECONDS      -> "3"       // seconds precision — no decimal
        Accuracy.DECISECONDS   -> "3.0"     // deciseconds — 1 dp
        Accuracy.CENTISECONDS -> "3.00"    // centiseconds — 2 dp
        Accuracy.MILLISECONDS     -> "3.000"    // milliseconds   — 3 dp
    }

    // -------------------------------------------------------------------------
    // STEP 2 : build tolerance suffix  e.g. " ± 0.1"  or  " ± 0.22"  or  " ± 0.217"
    // (joined with non-breaking spaces)
    // -------------------------------------------------------------------------
    val toleranceSuffix: String = if (effectiveTMs > 0) {
        // Decimals match the aim label, so 50 ms shows as "0.05" at CENTISECONDS but "0" at
        // SECONDS.
        nb.toString() + "±" + nb + when (quest.accuracy) {
            Accuracy.SECONDS      -> String.format(Locale.ROOT, "%.0f", effectiveTMs / 1000.0)
            Accuracy.DECISECONDS  -> String.format(Locale.ROOT, "%.1f", effectiveTMs / 1000.0)
            Accuracy.CENTISECONDS -> String.format(Locale.ROOT, "%.2f", effectiveTMs / 1000.0)
            Accuracy.MILLISECONDS -> String.format(Locale.ROOT, "%.3f", effectiveTMs / 1000.0)
        }
    } else {
        ""
    }

    val target = aim + toleranceSuffix

    // -------------------------------------------------------------------------
    // STEP 3 : success clause based on the victory condition
    // -------------------------------------------------------------------------
    val successClause = when (quest.victory.victoryCondition) {

        // Any count other than 1 or 2, including 0 or more than 3, is described as "three times".
        VictoryCondition.SESSION -> when (quest.victory.victoryCount) {
            1 -> "once"
            2 -> "twice"
            else -> "three times"
        }

        // Only a count of 2 gets "twice"; every other count reads "three times in a row".
        VictoryCondition.ROW ->
            if (quest.victory.victoryCount == 2) "twice in a row" else "three times in a row"

        VictoryCondition.IN_N -> {
            // Fallback order is explicit override, then the quest default, then 33.
            val n = effectiveN ?: quest.maxAttemptsDefault ?: 33
            when (quest.victory.victoryCount) {
                1 -> "once in $n${nb}attempts"
                2 -> "twice in $n${nb}attempts"
                else -> "three times in $n${nb}attempts"
            }
        }
    }

    return "$target, $successClause"
}

// ---------------------------------------------------------------------------
// tidyLineBreaks — replaces a space with a non-breaking space where a line
// break would look bad:
//   1. after a short function word (a, an, the, and, of, …), unless the
//      previous word ends a sentence or clause (. ! ? :);
//   2. before a standalone dash "—" or middle dot "·".
// ---------------------------------------------------------------------------
fun tidyLineBreaks(text: String): String {
    val nbsp = '\u00A0'
    val glueAfter = setOf("a", "an", "the", "and", "or", "but", "of", "in", "on",
        "at", "to", "for", "per", "as", "by", "is", "are", "was", "it", "no")

    val tokens = text.split(' ')
    // With no space there is nothing to join, so the text is returned unchanged.
    if (tokens.size < 2) return text

    val sb = StringBuilder(tokens[0])
    for (i in 1 until tokens.size) {
        val prev = tokens[i - 1]
        val curr = tokens[i]
        val prevEndsSentence =
            prev.endsWith('.') || prev.endsWith('!') || prev.endsWith('?') || prev.endsWith(':')
        // Trailing commas and semicolons are stripped before the lookup, so "of," still glues to
        // the next word.
        val gluePrev = !prevEndsSentence && prev.lowercase(Locale.ROOT).trim(',', ';') in glueAfter
        // The dash or dot is glued to the word before it, so a line never starts with one.
        val glueCurr = curr == "—" || curr == "·"
        // Splitting on a single space keeps empty tokens from double spaces, so the spacing count
        // is preserved.
        sb.append(if (gluePrev || glueCurr) nbsp else ' ').append(curr)
    }
    return sb.toString()
}
