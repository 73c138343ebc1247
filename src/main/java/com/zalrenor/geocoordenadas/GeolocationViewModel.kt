/*
 * Serves Geolocation records from the Repository as a plain list, a LiveData list and a LiveData
 * paged list of 30 items per page, and runs insert, update and delete in background coroutines
 * that drop any exception. Calling searchPaging replaces mAllPaging with a new object, so an
 * observer of the old one must observe the new one to see search results.
 */
package com.zalrenor.geocoordenadas

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.zalrenor.geocoordenadas.db.Geolocation
import java.util.Calendar
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GeolocationViewModel(private val mRepository: Repository) : ViewModel() {

    fun getAllLocations(): List<Geolocation> {
        return mRepository.getAll()
    }

    fun getAllLocationsLiveData(): LiveData<List<Geolocation>> {
        return mRepository.getAllLiveData()
    }

    /**
     * Built once when the ViewModel is created, listing every record until searchPaging replaces
     * it.
     */
    var mAllPaging: LiveData<PagedList<Geolocation>> =
        LivePagedListBuilder(mRepository.getAllPaging(), 30).build()

    fun insertLocation(location: Geolocation) {
        // Runs in GlobalScope, so the insert continues after this ViewModel is cleared. The try is
        // inside the coroutine, where the repository's exceptions are thrown.
        GlobalScope.launch {
            try {
                // The timestamp is set here, so any createdAt value the caller gave is
                // overwritten.
                location.createdAt = Calendar.getInstance()
                mRepository.insert(location)
            } catch (ignored: Exception) {
            }
        }
    }

    fun update(location: Geolocation) {
        GlobalScope.launch {
            try {
                mRepository.update(location)
            } catch (ignored: Exception) {
            }
        }
    }

    fun searchPaging(search: String) {
        // A search that is empty or only whitespace falls back to the full listing.
        mAllPaging = if (search.isBlank()) {
            LivePagedListBuilder(mRepository.getAllPaging(), 30).build()
        } else {
            LivePagedListBuilder(mRepository.getAllPagingWhere(search), 30).build()
        }
    }

    fun delete(location: Geolocation) {
        GlobalScope.launch {
            try {
                mRepository.delete(location)
            } catch (ignored: Exception) {
            }
        }
    }

}
