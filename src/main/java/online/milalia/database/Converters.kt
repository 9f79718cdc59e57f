/*
 * Lets Room store java.util.Date values as epoch-millisecond Long columns, with null mapping to
 * null in both directions.
 */
package online.milalia.database

import androidx.room.TypeConverter
import java.util.Date

class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? = date?.time
}
