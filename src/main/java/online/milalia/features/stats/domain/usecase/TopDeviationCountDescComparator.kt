/*
 * Orders map entries by their value cast to Int, largest first, by swapping compareValues
 * arguments.
 */
package online.milalia.features.stats.domain.usecase

import java.util.Comparator

internal class TopDeviationCountDescComparator<T : Map.Entry<*, *>> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(b.value as Int, a.value as Int)
    }
}
