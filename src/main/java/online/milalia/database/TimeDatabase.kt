/*
 * Room database over the attempt and session tables, giving access to the attempt, session and
 * statistic DAOs.
 */
package online.milalia.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Changing either entity requires raising version.
 */
@Database(
    entities = [TryDatabaseModel::class, SessionDatabaseModel::class],
    version = 7,
    exportSchema = true,
)
@TypeConverters(Converters::class)
abstract class TimeDatabase : RoomDatabase() {
    abstract fun tryDao(): TryDao

    abstract fun sessionDao(): SessionDao

    abstract fun statisticDao(): StatisticDao
}
