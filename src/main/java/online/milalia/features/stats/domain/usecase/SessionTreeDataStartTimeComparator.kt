/*
 * Sorts SessionTreeData by ascending startTime with compareValues; a negative result means the
 * first item started earlier.
 */
package online.milalia.features.stats.domain.usecase

import java.util.Comparator

import online.milalia.features.stats.domain.entity.SessionTreeData

internal class SessionTreeDataStartTimeComparator<T> : Comparator<SessionTreeData> {
    override fun compare(a: SessionTreeData, b: SessionTreeData): Int = compareValues(a.startTime, b.startTime)
}
