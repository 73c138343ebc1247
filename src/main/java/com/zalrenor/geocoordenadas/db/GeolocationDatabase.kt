/*
 * Declares the Room database with the geolocation table, Calendar conversion through Converters,
 * and access through its single DAO.
 */
package com.zalrenor.geocoordenadas.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [Geolocation::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class GeolocationDatabase : RoomDatabase() {
    abstract fun geolocationDao(): GeolocationDao
}
