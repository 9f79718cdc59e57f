/*
 * Orders TryDatabaseModel rows by ascending startTime, the same ordering as
 * TryDatabaseStartTimeComparator but written with a block body.
 */
package online.milalia.features.stats.domain.usecase

import java.util.Comparator

import online.milalia.database.TryDatabaseModel

internal class TryDatabaseStartTimeLambdaComparator<T> : Comparator<TryDatabaseModel> {
    override fun compare(a: TryDatabaseModel, b: TryDatabaseModel): Int {
        return compareValues(a.startTime, b.startTime)
    }
}
