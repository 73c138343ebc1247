/*
 * Builds two location request settings: high accuracy every 8 s (no faster than 4 s), or balanced
 * power every 30 s (no faster than 15 s).
 */
package com.zalrenor.geocoordenadas.utils

import com.google.android.gms.location.LocationRequest

object LocationUtils {
    fun createLocationRequest(): LocationRequest {
        return LocationRequest().apply {
            interval = 8000
            fastestInterval = 4000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
    }

    fun createLocationRequestLP(): LocationRequest {
        return LocationRequest().apply {
            interval = 30000
            fastestInterval = 15000
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        }
    }
}
