package com.zalrenor.geocoordenadas.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Calendar

/**
 * A saved place. A null id lets Room generate one on insert; createdAt is set by the ViewModel.
 */
@Entity(tableName = "geolocation")
data class Geolocation(
    @PrimaryKey(autoGenerate = true) var id: Int? = null,
    var name: String = "",
    var lat: Double = 0.0,
    var lng: Double = 0.0,
    var accuracy: Float = 0f,
    var createdAt: Calendar? = null
)
