/*
 * Estimates the touch sampling period as the median gap between consecutive touch timestamps and
 * derives a display dither width from it. feed adds gaps to a bounded window under a lock and
 * refreshes a volatile cached median. Readers use that cache without locking and fall back to a
 * caller-supplied cell until an estimate exists.
 */
package online.milalia.core.utils

import kotlin.collections.ArrayDeque
import kotlin.ranges.coerceIn

/**
 * Оценка периода дискретизации touch (медиана интервалов между сэмплами).
 */
object TouchRateEstimator {
    private const val MIN_FOR_ESTIMATE = 24
    private const val MAX_INTERVALS = 400
    private val intervals = ArrayDeque<Double>()
    @Volatile
    private var cachedCellMs: Double = 0.0

    fun feed(sampleTimesMs: List<Long>) {
        if (sampleTimesMs.size < 2) return
        synchronized(this) {
            for (i in 1 until sampleTimesMs.size) {
                val dt = (sampleTimesMs[i] - sampleTimesMs[i - 1]).toDouble()
                // Gaps outside 0.3 to 30 ms are dropped, including negative gaps and the zero gaps
                // from duplicate timestamps.
                if (dt !in 0.3..30.0) continue
                intervals.addLast(dt)
                if (intervals.size > MAX_INTERVALS) intervals.removeFirst()
            }
            if (intervals.size >= MIN_FOR_ESTIMATE) {
                val sorted = intervals.sorted()
                // Upper median: with 24 intervals the element at index 12 is taken. The estimate
                // stays 0 until 24 gaps have been accepted.
                cachedCellMs = sorted[sorted.size / 2]
            }
        }
    }

    fun hasEstimate(): Boolean = cachedCellMs > 0.0

    fun currentCellMs(): Double = cachedCellMs

    private fun cellMs(fallbackCellMs: Double): Double =
        if (cachedCellMs > 0.0) cachedCellMs else fallbackCellMs

    /** Ячейка дитера: при неизвестной сетке — fallback. */
    fun cellForDither(fallbackCellMs: Double): Double =
        cellMs(fallbackCellMs)

    /**
     * Половина спреда [-h..h] для вывода числа при отображении.
     * При мелкой ячейке (не больше DISABLE_CELL_MS) дитер отключён.
     */
    fun ditherHalfMs(fallbackCellMs: Double): Double {
        val c = cellMs(fallbackCellMs)
        if (c <= DISABLE_CELL_MS) return 0.0
        // A 16 ms cell gives 8, a 30 ms cell is capped at 10, and a 1.5 ms cell gives 0.75.
        return (c / 2.0).coerceIn(0.5, MAX_DITHER_HALF_MS)
    }

    private const val DISABLE_CELL_MS = 1.2
    private const val MAX_DITHER_HALF_MS = 10.0
}
