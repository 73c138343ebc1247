package com.zalrenor.geocoordenadas.db

import androidx.room.TypeConverter
import java.util.Calendar

/**
 * Stores a Calendar as its time in milliseconds.
 */
class Converters {
    @TypeConverter
    fun fromMillis(value: Long?): Calendar? = value?.let { Calendar.getInstance().apply { timeInMillis = it } }

    @TypeConverter
    fun toMillis(calendar: Calendar?): Long? = calendar?.timeInMillis
}
