/*
 * Maps Date to epoch milliseconds for Room and back, passing nulls through unchanged in both
 * directions.
 */
package com.allalin.articlelibrary.data.room.converter

import androidx.room.TypeConverter
import java.util.Date

object DateTypeConverter {
    @TypeConverter
    fun toDate(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun toLong(value: Date?): Long? = value?.time

}
