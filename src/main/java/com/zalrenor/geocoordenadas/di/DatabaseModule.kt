/*
 * Gives Koin one Room database, stored in the file geolocations.db, and its DAO, so every get() of
 * the DAO returns the same one.
 */
package com.zalrenor.geocoordenadas.di

import androidx.room.Room
import com.zalrenor.geocoordenadas.db.GeolocationDatabase
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val databaseModule = module {

    single { Room.databaseBuilder(androidContext(), GeolocationDatabase::class.java, "geolocations.db").build() }

    // The DAO that repositoryModule's Repository(get()) asks for.
    single { get<GeolocationDatabase>().geolocationDao() }
}
