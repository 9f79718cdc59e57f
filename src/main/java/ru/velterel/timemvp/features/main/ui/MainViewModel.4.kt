package ru.velterel.timemvp.features.main.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.velterel.timemvp.core.BaseViewModel
import ru.velterel.timemvp.core.data.LocalStorageService
import ru.velterel.timemvp.core.utils.Accuracy
import ru.velterel.timemvp.core.utils.Quest
import ru.velterel.timemvp.database.TimeDatabase
import kotlin.math.abs

class MainViewModel(
    private val localStorage: LocalStorageService,
    private val timeDatabase: TimeDatabase,
) : BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>() {

    /**
     * Read once at construction; a later change to the stored aim time does not reach the
     * deviation math.
     */
    private var currentAimTime: Int = localStorage.getAimTime()

    /**
     * Re-read from storage on every call, so the current quest is always used.
     */
    private val quest: () -> Quest = { localStorage.getQuest() }

    init {
        setState { copy(isLoading = true) }
    }

    // Half-width of the bar taken from the median deviation of the last 30 attempts
    // at the current accuracy; falls back to the middle of the allowed bounds.
    private fun initAutoBarHalf() {
        val acc = localStorage.getAccuracy()
        viewModelScope.launch {
            // Any failure reading attempts is treated as no history, so the bar falls back to the
            // middle of the bounds.
            val recent = runCatching {
                timeDatabase.tryDao().getAllAttempts()
                    .filter { it.accuracy == acc.ordinal }
                    .takeLast(30)
            }.getOrDefault(emptyList())
            val deviations = recent
                .map { abs(it.endTime - it.startTime - currentAimTime).toDouble() }
                .sorted()
            // Upper median: with an even count it takes the higher of the two middle values, e.g.
            // 4 deviations picks index 2; an empty list gives null.
            val median = if (deviations.isEmpty()) null else deviations[deviations.size / 2]
            val h = if (median != null) {
                // The median is doubled before clamping, so a typical miss of 50 ms asks for a
                // half-width of 100 ms.
                clampBarHalf(acc, median * 2.0)
            } else {
                val bounds = barHalfBounds(acc)
                (bounds.first + bounds.second) / 2
            }
            setState { copy(barHalf = h) }
        }
    }

    /**
     * Текущий лимит попыток окна, в котором находится пользователь.
     *
     * Если у квеста нет maxAttemptsDefault — окон нет, возвращаем null.
     */
    private fun currentWindowLimit(): Int? {
        val q = quest()
        q.maxAttemptsDefault ?: return null
        val n = localStorage.getQuestCurrentN()
        // -1 = "поле не установлено", в этом случае откатываемся к дефолту квеста.
        return if (n == -1) q.maxAttemptsDefault else n
    }

    fun onStopwatchPress(touchWallMs: Long, touchUptimeMs: Long) {
        handleEvents(MainContract.Event.StopWatchButton.Press(touchWallMs, touchUptimeMs))
    }
}
