// Stand-in for the fused location provider's request and result types (Google Play services app).
package com.google.android.gms.location

import android.content.Intent
import android.location.Location

class LocationRequest {
    var interval = 3600000L
    var fastestInterval = 600000L
    var priority = PRIORITY_BALANCED_POWER_ACCURACY
    var maxWaitTime = 0L

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    }
}

class LocationResult(val locations: List<Location>) {
    /**
     * An empty list throws NoSuchElementException here, where Google's LocationResult gives null.
     */
    val lastLocation: Location
        get() = locations.last()

    companion object {
        internal const val EXTRA = "com.google.android.gms.location.EXTRA_LOCATION_RESULT"

        fun hasResult(intent: Intent) = intent.hasExtra(EXTRA)

        // An intent without the extra throws here, where Google's extractResult returns null.
        fun extractResult(intent: Intent) = LocationResult(intent.getParcelableArrayListExtra<Location>(EXTRA)!!)
    }
}

open class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {}
}

interface LocationListener {
    fun onLocationChanged(location: Location?)
}

class LocationSettingsRequest private constructor(val locationRequests: List<LocationRequest>) {
    class Builder {
        private val requests = ArrayList<LocationRequest>()

        fun addLocationRequest(request: LocationRequest) = apply { requests.add(request) }

        fun build() = LocationSettingsRequest(requests.toList())
    }
}

class LocationSettingsResponse
