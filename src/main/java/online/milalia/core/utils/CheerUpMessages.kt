/*
 * Turns milestone events into display text. specificText asks pickOpener for an opener matching
 * the CheerUpTrigger and joins it with a quest line built from the caller's label and phase
 * description. For the game-end trigger it appends attempt and clean-three counts formatted by
 * fmt. praiseFor separately picks a praise line from the arrival (level, task) pair and rotates
 * its choice by wall-clock time. Nothing is stored between calls, so wording varies only through
 * the caller's phraseIndex or the clock.
 */
package online.milalia.core.utils

import java.util.Locale

/**
 * CheerUpMessages — texts shown for each milestone.
 *
 * SPECIFIC text: built from the user's data (quest label, phase description,
 * attempt counts, total time) and an opener picked per trigger.
 *
 * [generalTexts] is currently empty.
 */

object CheerUpMessages {

    val generalTexts: List<String> = emptyList()

    /**
     * Builds the specific cheer-up text for any milestone.
     * All parameters are optional — pass only what is meaningful for the trigger.
     */
    fun specificText(
        trigger            : CheerUpTrigger,
        nextQuestLabel     : String = "",
        phaseDescription   : String = "",
        completedLevelId   : Int    = 0,
        nextPrecision      : String = "",
        attempts           : Int    = 0,
        trueThrees         : Int    = 0,
        totalTimeStr       : String = "",
        arrivalLevelId     : Int    = 0,
        arrivalTaskId      : Int    = 0,
        phraseIndex        : Int    = 0,       // rotates the opener
        inNGapNote         : Boolean = false,  // appends the note about hits landing close enough together
    ): String {
        // NONE and AFTER_SESSION get an empty opener here and an empty base below, so for those
        // triggers the whole result is an empty string.
        val opener = pickOpener(trigger, phraseIndex)
        // The quest line is built for every trigger; with the default arguments it reads ": hit
        // .", so callers of the quest and sub-quest triggers must pass both the label and the
        // phase description.
        val questBlock = "$nextQuestLabel: hit $phaseDescription."
        // This when is exhaustive over CheerUpTrigger, so adding a constant to that enum will not
        // compile until a branch exists here and in pickOpener.
        val base = when (trigger) {
            CheerUpTrigger.NONE   -> ""

            CheerUpTrigger.AFTER_SESSION   -> ""

            CheerUpTrigger.AFTER_QUEST         -> "$opener\n$questBlock"
            CheerUpTrigger.AFTER_LEVEL         -> "$opener\n$questBlock"

            CheerUpTrigger.AFTER_GAME -> buildString {
                append(opener).append(" All 15 quests done: ")
                // Counts go through fmt, so 12345 attempts print as "12 345" and 999 as "999";
                // totalTimeStr is inserted exactly as given.
                append("${fmt(attempts)} attempts, ${fmt(trueThrees)} clean threes, $totalTimeStr.")
                append(" Take a bow! Export and share your Excel (anonymised) at feedback@studio.example · fresh news at www.studio.example")
            }

            CheerUpTrigger.AFTER_SUBQUEST_ENTER ->
                "$opener\n$questBlock Beat this and the original quest returns."

            CheerUpTrigger.AFTER_SUBQUEST_DEEPER -> "$opener\n$questBlock"
            CheerUpTrigger.AFTER_SUBQUEST_CAPPED -> "$opener\n$questBlock"
            // Only the stalled case keeps the quest line behind a "When you come back:" lead-in on
            // the opener's line; every other quest trigger puts the quest line on its own line.
            CheerUpTrigger.AFTER_SUBQUEST_STALLED -> "$opener When you come back:\n$questBlock"
            CheerUpTrigger.AFTER_SUBQUEST_STEPBACK -> "$opener\n$questBlock"
            CheerUpTrigger.AFTER_SUBQUEST_TO_BASELINE -> "$opener\n$questBlock"
            CheerUpTrigger.AFTER_SIMPLIFIED_QUEST_DONE -> "$opener\n$questBlock"
        }
        // The note is only added to a non-empty text.
        return if (inNGapNote && base.isNotEmpty())
            base + "\n\nWorth noting: the hits landed close enough together to count on the original pace anyway — cleared it without even needing the extra room."
        else base
    }

    /** Opener for the given trigger, picked from its bank by [index] (wraps around, also for negative values). */
    private fun pickOpener(trigger: CheerUpTrigger, index: Int): String {
        // The early return for the two silent triggers skips bank lookup entirely, so they never
        // reach the modulo below.
        val bank = when (trigger) {
            CheerUpTrigger.NONE, CheerUpTrigger.AFTER_SESSION -> return ""
            CheerUpTrigger.AFTER_QUEST -> listOf("Quest cleared.", "Quest done — nailed it.",
                "That’s the quest, cleared.", "Quest done — good control.")
            CheerUpTrigger.AFTER_LEVEL -> listOf("Level cleared.", "That’s a level down.",
                "Level done — bar moves up.")
            CheerUpTrigger.AFTER_GAME -> listOf("All levels cleared.", "Full game — done.")
            CheerUpTrigger.AFTER_SUBQUEST_ENTER ->
                listOf("Window missed — easing one step.", "Not quite — one step easier.",
                    "Short this round — widening the mark.")
            CheerUpTrigger.AFTER_SUBQUEST_DEEPER ->
                listOf("Still scattering — easing once more.", "One more notch of ease.",
                    "Loosening the mark again.")
            CheerUpTrigger.AFTER_SUBQUEST_CAPPED -> listOf("Full ease reached.",
                "As easy as it gets.", "Widest the mark goes.")
            CheerUpTrigger.AFTER_SUBQUEST_STALLED ->
                listOf("Floor reached — rest up.", "Take a break — that’s fatigue, not skill.",
                    "Nothing left to soften — step away.")
            CheerUpTrigger.AFTER_SUBQUEST_STEPBACK ->
                listOf("Good pass — tightening one step.", "Nice hits — one notch tighter.",
                    "Well done — mark snugs in.")
            CheerUpTrigger.AFTER_SUBQUEST_TO_BASELINE ->
                listOf("Clean threes — ladder skipped.", "Landed clean — quest counts as done.",
                    "Eased version, cracked clean.")
            CheerUpTrigger.AFTER_SIMPLIFIED_QUEST_DONE ->
                listOf("Back at the original — and it fell.", "Full loop closed.",
                    "Climb paid off — you’re there.")
        }
        // Guards the modulo below against division by zero if a bank is ever empty.
        if (bank.isEmpty()) return ""
        // Adding the size before the second modulo maps any Int into range: with 3 entries, index
        // -1 gives ((-1 % 3) + 3) % 3 = 2 and index 7 gives 1.
        return bank[((index % bank.size) + bank.size) % bank.size]
    }

    /**
     * Praise line for arriving at the given level and task.
     * The phrasing is picked by the current time, so it varies between calls.
     */
    fun praiseFor(arrivalLevelId: Int, arrivalTaskId: Int): String {
        // Matching on a Pair compares by value, so any arrival at level 2, task 1 hits its branch;
        // every pair not listed falls through to the single generic line.
        val bank = when (arrivalLevelId to arrivalTaskId) {
            1 to 2 -> listOf("Nice start!", "Good opening pass.", "Off the mark cleanly — keep going.")
            1 to 3 -> listOf("Excellent!", "Well played.", "Coming together.", "That was a clean pass.")
            1 to 4 -> listOf("You’re on a roll!", "Rhythm found.", "Fluent now — nice.")
            1 to 5 -> listOf("That was impressive.", "Level 1 owned.", "Last one of the tier — clean.")
            2 to 1 -> listOf("First level done — the stopwatch tightens now.", "Precision moved up. You’re in the hundredths league.", "The stopwatch has just grown sharper. You’re ready for it.")
            2 to 2 -> listOf("Quest done — keep it up!", "That’s another one done.", "Steady work. Next.")
            2 to 3 -> listOf("And done! Keep it rolling.", "Solid pass. On we go.", "Ticked off. Next up.")
            2 to 4 -> listOf("Nicely done! Time to raise the bar.", "Well earned. The next mark tightens.", "Neatly landed — stepping up.")
            2 to 5 -> listOf("Two in a row? No sweat for you. But can you do three?", "Level 2 nearly closed — one final push.", "Almost through the tier. One quest to go.")
            3 to 1 -> listOf("Level cleared — welcome to the top league.", "Second level done. Precision goes to the thousandth now.", "You’re into the sharpest tier. Enjoy it.")
            3 to 2 -> listOf("Welcome to the millisecond league.", "First thousandth-level quest, done.", "The smallest units — and you landed them.")
            3 to 3 -> listOf("You make it look easy.", "Smooth pass. Rare precision.", "Cleanly done at the sharpest scale.")
            3 to 4 -> listOf("Steady hands! Now the real test.", "Three quests deep at the top tier. Two to go.", "Poise under pressure. Final stretch ahead.")
            3 to 5 -> listOf("One step from the crown.", "Last quest before the finish line.", "Everything you’ve built — one quest away from complete.")
            else    -> listOf("Quest done!")
        }
        // The time slot changes every ten seconds, so repeated calls within one slot return the
        // same line, and the wrap-safe index below keeps any slot value inside the bank.
        val idx = (System.currentTimeMillis() / 10_000L).toInt()  // rotates every 10s
        return bank[((idx % bank.size) + bank.size) % bank.size]
    }

    /**
     * Returns false for every trigger, which is consistent with generalTexts being empty.
     */
    fun hasGeneralPart(trigger: CheerUpTrigger): Boolean = false

    /** Formats an integer with thousand spaces: 1234 → "1 234" */
    private fun fmt(n: Int): String =
        if (n >= 1000) "%,d".format(Locale.US, n).replace(',', ' ') else n.toString()
}
