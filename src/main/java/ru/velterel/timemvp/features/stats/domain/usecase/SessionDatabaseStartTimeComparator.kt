package ru.velterel.timemvp.features.stats.domain.usecase

import java.util.Comparator

import ru.velterel.timemvp.database.SessionDatabaseModel

/**
 * Orders sessions by startTime ascending; the type parameter T is never used.
 */
internal class SessionDatabaseStartTimeComparator<T> : Comparator<SessionDatabaseModel> {
    override fun compare(a: SessionDatabaseModel, b: SessionDatabaseModel): Int = compareValues(a.startTime, b.startTime)
}
