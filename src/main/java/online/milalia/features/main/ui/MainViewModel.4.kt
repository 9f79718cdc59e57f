package online.milalia.features.main.ui

import androidx.lifecycle.viewModelScope
import kotlin.math.abs
import kotlinx.coroutines.launch
import online.milalia.core.BaseViewModel
import online.milalia.core.data.LocalStorageService
import online.milalia.core.utils.Quest
import online.milalia.database.TimeDatabase

class MainViewModel(
    private val localStorage: LocalStorageService,
    private val timeDatabase: TimeDatabase,
    private val quest: () -> Quest
) : BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>() {
    /**
     * Deviations are measured against this value; it starts at 0.
     */
    private var currentAimTime: Int = 0

    init {
        setState { copy(isLoaded = true) }
    }

    /**
     * Calculate automatic bar half width.
     * Median deviation from currentAimTime of the last 30 attempts at the current accuracy, × 2,
     * clamped by clampBarHalf. Without attempts the middle of barHalfBounds is used.
     */
    private fun initAutoBarHalf() {
        // Read once before launching, so every attempt is filtered against the same accuracy even
        // if it changes meanwhile.
        val acc = localStorage.accuracy

        viewModelScope.launch {
            // A failed database read counts as no attempts, so the bar falls back to the middle of
            // the bounds instead of crashing the coroutine.
            val recentAttempts = runCatching {
                timeDatabase.tryDao().getAllAttempts()
                    .filter { it.accuracy == acc.ordinal }
                    .takeLast(30)
            }.getOrDefault(emptyList())

            val deviations = recentAttempts
                .map { abs(it.endTime - it.startTime - currentAimTime) }
                .sorted()
            // Upper median: for an even count this takes the higher of the two middle values, e.g.
            // deviations [10, 20, 30, 40] give 30.
            val median = if (deviations.isEmpty()) null else deviations[deviations.size / 2]

            val newHalf = if (median != null) {
                clampBarHalf(acc, median * 2.0)
            } else {
                val (min, max) = barHalfBounds(acc)
                (min + max) / 2
            }

            setState {
                copy(
                    hMSOfBar = newHalf,
                )
            }
        }
    }

    private fun currentWindowLimit(): Int? {
        val baseline = quest().maxAttemptsDefault ?: return null
        val dynamic = localStorage.questCurrentN
        // -1 means no stored value, so the quest's default limit applies; a null default disables
        // the limit entirely.
        return if (dynamic == -1) baseline else dynamic
    }

    fun onStopwatchPress(touchWallMs: Long, touchUptimeMs: Long) {
        handleEvents(
            MainContract.Event.StopWatchButton.Press(
                touchWallMs = touchWallMs,
                touchUptimeMs = touchUptimeMs
            )
        )
    }
}
