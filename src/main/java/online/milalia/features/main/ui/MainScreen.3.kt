package ru.velterel.timemvp.features.main.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import kotlin.jvm.internal.Ref
import ru.velterel.timemvp.ui_theme.baseBackgroundColor

/**
 * Сбрасывает выбранную тему справки и переключает режим справки.
 */
private fun toggleHelpMode(
    helpTopicDelegate: MutableState<HelpTopic?>,
    helpModeDelegate: MutableState<Boolean>
) {
    // The topic is cleared before the mode flips, so reopening help never starts on a stale topic.
    setHelpTopic(helpTopicDelegate, null)
    setHelpMode(helpModeDelegate, !isHelpMode(helpModeDelegate))
}

private fun onStopwatchPressed(viewModel: MainViewModel, wall: Long, uptime: Long) {
    viewModel.onStopwatchPress(wall, uptime)
}

/**
 * Записывает геометрию полоски секундомера в кэш и помечает кэш действительным.
 */
private fun updateBarGeom(
    barGeom: FloatArray,
    barGeomValid: Ref.ObjectRef<BooleanArray>,
    t3: Float,
    head: Float,
    y: Float
) {
    barGeom[0] = t3
    barGeom[1] = head
    barGeom[2] = y
    // The valid flag is set only after all three values are written, so a reader never sees a
    // partial geometry marked valid.
    barGeomValid.element[0] = true
}

private fun LazyListScope.sessionList(
    state: MainContract.State,
    scaleMaxMsDelegate: androidx.compose.runtime.State<Double>,
    newestRowBounds: MutableState<Any?>,
) {
    // The total count and firstAttemptIdx are passed to every row, so a row can tell whether it is
    // the first attempt or near the end.
    val n = state.displayedAttempts.size
    // Индекс первого элемента, не являющегося заголовком сессии (-1, если таких нет).
    val firstAttemptIdx = state.displayedAttempts.indexOfFirst { !it.isSessionHeader }
    var firstHeaderShown = false
    // Only the first session header counts as the session start; later headers get an empty date
    // label, so the date appears once at the top.
    state.displayedAttempts.forEachIndexed { idx, item ->
        if (item.isSessionHeader) {
            val isSessionStart = !firstHeaderShown
            firstHeaderShown = true
            // Keys use the list index, so they stay unique only while headers and rows share one
            // index space; the prefixes keep a header and a row from colliding.
            stickyHeader(key = "hdr$idx") {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.baseBackgroundColor)
                ) {
                    SessionStatisticItem(
                        // дату показывает только первый заголовок
                        item = if (isSessionStart) item else item.copy(dateLabel = ""),
                        scaleMaxMs = scaleMaxMs(scaleMaxMsDelegate),
                        geomMeanEarlyMs = state.geomMeanEarlyMs,
                        geomMeanLateMs = state.geomMeanLateMs,
                        geomMeanAbsoluteOffsetMs = state.geomMeanAbsoluteOffsetMs,
                        accuracy = state.accuracy,
                        false,
                        false,
                    )
                }
            }
        } else {
            item(key = "row$idx") {
                sessionRow(
                    item,
                    state,
                    idx,
                    firstAttemptIdx,
                    newestRowBounds,
                    n,
                    scaleMaxMsDelegate,
                )
            }
        }
    }
}
