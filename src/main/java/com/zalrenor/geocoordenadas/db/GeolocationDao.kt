package com.zalrenor.geocoordenadas.db

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/**
 * Every list is ordered newest first; the id breaks ties between equal creation times.
 */
@Dao
interface GeolocationDao {
    @Query("SELECT * FROM geolocation ORDER BY createdAt DESC, id DESC")
    fun getAll(): List<Geolocation>

    @Query("SELECT * FROM geolocation ORDER BY createdAt DESC, id DESC")
    fun getAllLiveData(): LiveData<List<Geolocation>>

    @Query("SELECT * FROM geolocation ORDER BY createdAt DESC, id DESC")
    fun getAllPaging(): DataSource.Factory<Int, Geolocation>

    // The caller supplies the LIKE pattern, wildcards included.
    @Query("SELECT * FROM geolocation WHERE name LIKE :query ORDER BY createdAt DESC, id DESC")
    fun getAllPagingWhere(query: String): DataSource.Factory<Int, Geolocation>

    @Insert
    fun insert(location: Geolocation)

    @Update
    fun update(location: Geolocation)

    @Delete
    fun delete(location: Geolocation)
}
