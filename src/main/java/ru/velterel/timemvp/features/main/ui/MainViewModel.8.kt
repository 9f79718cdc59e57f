package ru.velterel.timemvp.features.main.ui

import android.media.MediaPlayer
import java.util.Calendar
import kotlin.math.ceil
import ru.velterel.timemvp.core.BaseViewModel
import ru.velterel.timemvp.core.data.LocalStorageService
import ru.velterel.timemvp.core.utils.CheerUpTrigger
import ru.velterel.timemvp.core.utils.Quest
import ru.velterel.timemvp.features.main.domain.FailCardData
import ru.velterel.timemvp.use_case.ContextUseCase

class MainViewModel(
    private val context: ContextUseCase,
    private val localStorage: LocalStorageService
) : BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>() {
    /**
     * Compares calendar year and day-of-year in the default time zone, so two instants on opposite
     * sides of local midnight differ even if close.
     */
    private fun isSameCalendarDay(a: Long, b: Long): Boolean {
        val cal = Calendar.getInstance()
        cal.timeInMillis = a
        val y1 = cal.get(Calendar.YEAR)
        val d1 = cal.get(Calendar.DAY_OF_YEAR)
        cal.timeInMillis = b
        return y1 == cal.get(Calendar.YEAR) && d1 == cal.get(Calendar.DAY_OF_YEAR)
    }

    private fun formatPureTime(minutes: Int): String = when {
        minutes < 1 -> "less than a minute"
        minutes < 60 -> "$minutes min"
        else -> "${minutes / 60} h ${minutes % 60} min"
    }

    private fun onQuestWindowSuccess(quest: Quest): Boolean {
        val currentN = getEffectiveN()
        val currentT = getEffectiveToleranceMs()
        // A quest without a default attempt limit treats its baseline N as unlimited, so N is
        // never stepped down below it.
        val baseN = quest.maxAttemptsDefault ?: Int.MAX_VALUE
        val baseT = quest.toleranceMsDefault
        val step = quest.adaptiveNStep

        // A non-adaptive axis always counts as at baseline; a quest with neither adaptive flag
        // returns true at once.
        val isAtBaselineN = !quest.adaptiveN || currentN <= baseN
        val isAtBaselineT = !quest.adaptiveT || currentT <= baseT
        val worstOk = localStorage.getQuestWindowMaxErrorMs()
        val maxWinIdx = localStorage.getQuestWindowLastWinIndex()
        val minWinIdx = localStorage.getQuestWindowFirstWinIndex()
        // Span of the winning attempts; without a valid first win index, falls back to maxWinIdx.
        val span = if (minWinIdx in 1..maxWinIdx) maxWinIdx - minWinIdx + 1 else maxWinIdx

        // Window counters are cleared before any early return, so every success starts the next
        // window from zero whichever branch decides the result.
        localStorage.putQuestWindowAttempts(0)
        localStorage.putQuestWindowWins(0)
        localStorage.putQuestWindowMaxErrorMs(0)
        localStorage.putQuestWindowLastWinIndex(0)
        localStorage.putQuestWindowFirstWinIndex(0)

        if (isAtBaselineN && isAtBaselineT) {
            return true
        }

        // Each axis is checked against its own baseline; if both would have held at baseline,
        // the quest settings go back to baseline.
        val goodForBaseT = !quest.adaptiveT || worstOk <= baseT
        val goodForBaseN = !quest.adaptiveN || (span in 1..baseN)
        if (goodForBaseT && goodForBaseN) {
            if (quest.adaptiveN) localStorage.putQuestCurrentN(baseN)
            if (quest.adaptiveT) localStorage.putQuestCurrentToleranceMs(baseT)
            return true  // baseline reached
        }

        // Tolerance: step down to one level below what the worst win needed, within [baseT, currentT].
        if (quest.adaptiveT && currentT > baseT) {
            val stepMs = toleranceStepMs(quest)
            // With stepMs 50 and worstOk 120 above baseT, neededLevel is 3 and newLevel 2, so raisedT
            // is baseT + 100 unless clamped to currentT.
            val overBaseT = (worstOk - baseT).coerceAtLeast(0)
            val neededLevel = ceil(overBaseT.toDouble() / stepMs).toInt()
            val newLevel = (neededLevel - 1).coerceAtLeast(0)
            val raisedT = (newLevel * stepMs + baseT).coerceIn(baseT, currentT)
            localStorage.putQuestCurrentToleranceMs(raisedT)
        }

        // N: step down to one level below what the win span needed, or by one step if no win index fits.
        if (quest.adaptiveN && currentN > baseN) {
            val raisedN = if (maxWinIdx in 1..currentN) {
                // Only the part of the span beyond baseN counts toward levels; e.g. span 9, baseN
                // 5, step 2 gives level 2, new level 1, so N becomes 7.
                val overBase = (span - baseN).coerceAtLeast(0)
                val neededLevel = ceil(overBase.toDouble() / step).toInt()
                val newLevel = (neededLevel - 1).coerceAtLeast(0)
                (newLevel * step + baseN).coerceIn(baseN, currentN)
            } else maxOf(baseN, currentN - step)
            localStorage.putQuestCurrentN(raisedN)
        }

        // False means the window succeeded but at least one adaptive axis is still above its
        // baseline.
        return false
    }

    private fun onQuestWindowFailureState(
        enable: Boolean,
        trigger: CheerUpTrigger,
        failData: FailCardData,
        state: MainContract.State
    ): MainContract.State = state.copy(
        isQuestWindowFail = true,
        lastQuestFailData = failData,
        shownCheerUpTrigger = CheerUpTrigger.NONE,
        cheerUpTrigger = if (enable) trigger else CheerUpTrigger.NONE,
        cheerUpText = "",
        cheerUpSubtext = "",
        cheerUpVariantIndex = 0
    )

    private fun playHoorayIfAvailable() {
        playRawIfAvailable(HOORAY_RAW_NAME)
    }

    // Fail counterpart of playHoorayIfAvailable.
    private fun playSorryIfAvailable() {
        playRawIfAvailable(SORRY_RAW_NAME)
    }

    private fun playRawIfAvailable(name: String) {
        val ctx = context.getContext()
        val id = ctx.resources.getIdentifier(name, "raw", ctx.packageName)
        if (id == 0) return  // no such raw resource; nothing to play

        runCatching {
            MediaPlayer.create(ctx, id)?.apply {
                // The player releases itself on completion; a start failure is swallowed by
                // runCatching.
                setOnCompletionListener { it.release() }
                start()
            }
        }
    }

    companion object {
        private const val HOORAY_RAW_NAME = "hooray"

        private const val SORRY_RAW_NAME = "sorry"
    }
}
