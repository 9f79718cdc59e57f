/*
 * Orders TryDatabaseModel rows by ascending startTime with compareValues, so rows with earlier
 * start times sort first.
 */
package online.milalia.features.stats.domain.usecase

import java.util.Comparator

import online.milalia.database.TryDatabaseModel

internal class TryDatabaseStartTimeComparator<T> : Comparator<TryDatabaseModel> {
    override fun compare(a: TryDatabaseModel, b: TryDatabaseModel): Int = compareValues(a.startTime, b.startTime)
}
