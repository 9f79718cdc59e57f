/*
 * Sorts SessionTreeData newest first: the arguments to compareValues are swapped, so a later
 * startTime gives a negative result.
 */
package online.milalia.features.stats.domain.usecase

import java.util.Comparator

import online.milalia.features.stats.domain.entity.SessionTreeData

internal class SessionTreeDataStartTimeDescComparator<T> : Comparator<SessionTreeData> {
    override fun compare(a: SessionTreeData, b: SessionTreeData): Int = compareValues(b.startTime, a.startTime)
}
