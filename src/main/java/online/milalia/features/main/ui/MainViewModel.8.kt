package online.milalia.features.main.ui

import android.media.MediaPlayer
import online.milalia.core.BaseViewModel
import online.milalia.core.data.LocalStorageService
import online.milalia.core.utils.CheerUpTrigger
import online.milalia.core.utils.Quest
import online.milalia.core.utils.describePhase
import online.milalia.features.main.domain.FailCardData
import online.milalia.use_case.ContextUseCase
import java.util.Calendar
import kotlin.math.ceil
import kotlin.math.min

class MainViewModel(
    private val context: ContextUseCase,
    private val localStorage: LocalStorageService
) : BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>() {

    private val activeSoundPlayers = mutableListOf<MediaPlayer>()

    private fun onQuestWindowFailure(quest: Quest) {
        val windowL = currentWindowLimit()
        val windowT = getEffectiveToleranceMs()

        // Snapshot the phase from the attempts in state before the settings and window counters
        // change below.
        val phaseAttempts = viewState.value.attempts
        val prevPhaseHuman = describePhase(quest, windowL, windowT)
        val phaseAttemptsBefore = phaseAttempts.size
        val phaseWinsBefore = phaseAttempts.count { it.isWin }
        // Non-positive timestamps are dropped, and 0 is used when no attempt has a valid one.
        val phaseFromMs = phaseAttempts.mapNotNull { it.startTimestamp }.filter { it > 0 }.minOrNull() ?: 0L
        val phaseToMs = phaseAttempts.mapNotNull { it.endTimestamp }.filter { it > 0 }.maxOrNull() ?: 0L

        val atBaseline =
            (!quest.adaptiveN || getEffectiveN() <= (quest.maxAttemptsDefault ?: Int.MAX_VALUE)) &&
                    (!quest.adaptiveT || getEffectiveToleranceMs() <= quest.toleranceMsDefault)
        val stepMs = if (quest.adaptiveT) toleranceStepMs(quest) else 0

        // Upper bounds the adaptive attempt count and tolerance may grow to
        val upTopoN = if (!quest.adaptiveN) Int.MAX_VALUE
        else (quest.maxAttemptsDefault ?: quest.adaptiveNStep) + quest.adaptiveNStep * 2
        val upTopoT = if (!quest.adaptiveT) 0
        else quest.toleranceMsDefault + quest.toleranceStepsCap * stepMs
        // Measured before this failure raises any setting. Being at a cap already selects
        // AFTER_SUBQUEST_STALLED ahead of every other trigger.
        val wasAtCap = (quest.adaptiveN && getEffectiveN() >= upTopoN) ||
                (quest.adaptiveT && getEffectiveToleranceMs() >= upTopoT)

        if (quest.adaptiveN) {
            val current = getEffectiveN()
            val step = quest.adaptiveNStep
            // A stored -1 means no adaptive count has been set yet, so the first increase starts
            // from the step itself.
            val next = if (current == -1) step else current + step
            localStorage.putQuestCurrentN(min(upTopoN, next))
        }
        if (quest.adaptiveT) {
            val nextT = getEffectiveToleranceMs() + stepMs
            localStorage.putQuestCurrentToleranceMs(min(upTopoT, nextT))
        }
        localStorage.putQuestWasIndulged(true)

        // Reads the stored values back after the increase, so reaching a cap on this failure is
        // told apart from having been there already.
        val nowAtCap = (quest.adaptiveN && localStorage.questCurrentN >= upTopoN) ||
                (quest.adaptiveT && localStorage.questCurrentToleranceMs >= upTopoT)

        // The window counters are cleared only after the cap checks, so the next window starts
        // from zero.
        localStorage.putQuestWindowAttempts(0)
        localStorage.putQuestWindowWins(0)
        localStorage.putQuestWindowMaxErrorMs(0)
        localStorage.putQuestWindowLastWinIndex(0)
        localStorage.putQuestWindowFirstWinIndex(0)

        val cheerEnabled = localStorage.cheerUpsEnabled
        val trigger = when {
            wasAtCap -> CheerUpTrigger.AFTER_SUBQUEST_STALLED
            nowAtCap -> CheerUpTrigger.AFTER_SUBQUEST_CAPPED
            atBaseline -> CheerUpTrigger.AFTER_SUBQUEST_ENTER
            else -> CheerUpTrigger.AFTER_SUBQUEST_DEEPER
        }
        val newPhaseHuman = describePhase(quest, currentWindowLimit(), getEffectiveToleranceMs())
        val card = FailCardData(
            trigger = trigger,
            phaseAttemptsBefore = phaseAttemptsBefore,
            phaseWinsBefore = phaseWinsBefore,
            prevPhaseHuman = prevPhaseHuman,
            newPhaseHuman = newPhaseHuman,
            levelId = quest.levelId,
            phaseFromMs = phaseFromMs,
            phaseToMs = phaseToMs
        )

        // Failure clears any success emotion and topic text. The card is always attached, but the
        // emotion shows only while cheer-ups are enabled.
        setState {
            copy(
                questFailed = true,
                successEmotion = CheerUpTrigger.NONE,
                lastTopicHeadline = "", lastTopicBlurb = "", lastTopicNewValue = 0,
                questFailEmotion = if (cheerEnabled) trigger else CheerUpTrigger.NONE,
                questFailCard = card
            )
        }
    }

    private fun playHoorayIfAvailable() { playRawIfAvailable("hooray") }
    private fun playSorryIfAvailable() { playRawIfAvailable("sorry") }

    private fun playRawIfAvailable(name: String) {
        val ctx = context.context
        // getIdentifier returns 0 for a missing raw resource, so an absent sound file is skipped.
        val resId = ctx.resources.getIdentifier(name, "raw", ctx.packageName)
        if (resId != 0) {
            runCatching {
                // A null player ends playback silently. Failures inside runCatching are swallowed,
                // so a sound never breaks quest flow.
                val mediaPlayer = MediaPlayer.create(ctx, resId) ?: return
                // Keeps a reference while the sound plays. It is removed and released once
                // playback completes.
                activeSoundPlayers.add(mediaPlayer)
                mediaPlayer.setOnCompletionListener {
                    activeSoundPlayers.remove(it)
                    it.release()
                }
                mediaPlayer.start()
            }
        }
    }

    /**
     * Compares in the device's default time zone, so the same two instants can count as one day or
     * two depending on the zone.
     */
    private fun isSameCalendarDay(a: Long, b: Long): Boolean {
        val ca = Calendar.getInstance().apply { timeInMillis = a }
        val cb = Calendar.getInstance().apply { timeInMillis = b }
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) &&
                ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Minutes below 1, including negatives, read as less than a minute, and 125 minutes reads as
     * "2 h 5 min".
     */
    private fun formatPureTime(minutes: Int): String = when {
        minutes < 1 -> "less than a minute"
        minutes < 60 -> "$minutes min"
        else -> "${minutes / 60} h ${minutes % 60} min"
    }

    private fun onQuestWindowSuccess(quest: Quest): Boolean {
        val curN = getEffectiveN()
        val curT = getEffectiveToleranceMs()
        val nDefault = quest.maxAttemptsDefault ?: Int.MAX_VALUE
        val tDefault = quest.toleranceMsDefault
        val step = quest.adaptiveNStep
        val atBaselineN = !(quest.adaptiveN && curN > nDefault)
        val atBaselineT = !(quest.adaptiveT && curT > tDefault)

        val worstErrorMs = localStorage.questWindowMaxErrorMs
        val lastWinIndex = localStorage.questWindowLastWinIndex
        val firstWinIndex = localStorage.questWindowFirstWinIndex
        // With a recorded first win, the span covers first through last win, so first 2 and last 5
        // give 4. Otherwise it falls back to the last win index alone.
        val winSpan = if (firstWinIndex in 1..lastWinIndex) lastWinIndex - firstWinIndex + 1 else lastWinIndex

        // Cleared before either return below, so every successful window, including one already at
        // baseline, starts the next one fresh.
        localStorage.putQuestWindowAttempts(0)
        localStorage.putQuestWindowWins(0)
        localStorage.putQuestWindowMaxErrorMs(0)
        localStorage.putQuestWindowLastWinIndex(0)
        localStorage.putQuestWindowFirstWinIndex(0)

        if (atBaselineN && atBaselineT) {
            return true
        }

        // Wins good enough for the default settings: drop straight back to baseline
        val baselineQualityT = !(quest.adaptiveT && worstErrorMs > tDefault)
        // A span outside 1..nDefault, including 0 when no win was recorded, keeps the count from
        // snapping straight back to baseline.
        val baselineQualityN = !(quest.adaptiveN && winSpan !in 1..nDefault)
        if (baselineQualityT && baselineQualityN) {
            if (quest.adaptiveN) {
                localStorage.putQuestCurrentN(nDefault)
            }
            if (quest.adaptiveT) {
                localStorage.putQuestCurrentToleranceMs(tDefault)
            }
            return true
        }

        if (quest.adaptiveT && curT > tDefault) {
            val stepMs = toleranceStepMs(quest)
            // Tolerance rollback counts steps above zero from the worst win error: with stepMs 50
            // and a worst error of 120, winLevel is 3, newLevel is 2, and newT is tDefault + 100,
            // clamped so it never rises above curT.
            val winLevel = ceil(worstErrorMs.toDouble() / stepMs).toInt()
            val newLevel = (winLevel - 1).coerceAtLeast(0)
            val newT = (newLevel * stepMs + tDefault).coerceIn(tDefault, curT)
            localStorage.putQuestCurrentToleranceMs(newT)
        }
        if (quest.adaptiveN && curN > nDefault) {
            // A last win index inside 1..curN lets the span decide the rollback, so a span of 7
            // with nDefault 5 and step 2 gives over 2, winLevel 1, newLevel 0, back to nDefault.
            // Without it, the count drops one step and never goes below nDefault.
            val coercedN = if (lastWinIndex in 1..curN) {
                val over = (winSpan - nDefault).coerceAtLeast(0)
                val winLevel = ceil(over.toDouble() / step).toInt()
                val newLevel = (winLevel - 1).coerceAtLeast(0)
                (newLevel * step + nDefault).coerceIn(nDefault, curN)
            } else {
                (curN - step).coerceAtLeast(nDefault)
            }
            localStorage.putQuestCurrentN(coercedN)
        }
        return false
    }
}
