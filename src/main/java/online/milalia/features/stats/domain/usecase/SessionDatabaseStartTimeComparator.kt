/*
 * Orders session database rows by ascending startTime through compareValues, so earlier sessions
 * sort first.
 */
package online.milalia.features.stats.domain.usecase

import java.util.Comparator

import online.milalia.database.SessionDatabaseModel

internal class SessionDatabaseStartTimeComparator<T> : Comparator<SessionDatabaseModel> {
    override fun compare(a: SessionDatabaseModel, b: SessionDatabaseModel): Int = compareValues(a.startTime, b.startTime)
}
