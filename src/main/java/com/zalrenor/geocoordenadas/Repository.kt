/*
 * Passes each call straight to `GeolocationDao` and adds nothing except reshaping the filter text
 * for `getAllPagingWhere`.
 */
package com.zalrenor.geocoordenadas

import androidx.lifecycle.LiveData
import androidx.paging.DataSource

import com.zalrenor.geocoordenadas.db.Geolocation
import com.zalrenor.geocoordenadas.db.GeolocationDao

// Declares the DAO as a private property in the constructor.
class Repository (private val mGeolocationDao: GeolocationDao) {
    fun getAll() : List<Geolocation> = mGeolocationDao.getAll()
    fun getAllPaging() : DataSource.Factory<Int,Geolocation> = mGeolocationDao.getAllPaging()
    /**
     * The query is wrapped in percent signs, so "rio" is sent as "%rio%".
     */
    fun getAllPagingWhere(query:String) : DataSource.Factory<Int,Geolocation> =
        mGeolocationDao.getAllPagingWhere("%$query%")
    fun getAllLiveData() : LiveData<List<Geolocation>> = mGeolocationDao.getAllLiveData()
    fun insert(location: Geolocation) = mGeolocationDao.insert(location)
    fun update(location: Geolocation) = mGeolocationDao.update(location)
    fun delete(location: Geolocation) = mGeolocationDao.delete(location)
}
