// Stand-in for the fused location provider, a device service of the Google Play services app:
// it hands on to android.location.LocationManager and answers with play-services-tasks Tasks.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    fun getSettingsClient(context: Context) = SettingsClient(context)
}

private fun Context.locationManager() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

class FusedLocationProviderClient(context: Context) {
    private val context = context.applicationContext
    private val manager = context.locationManager()

    // The newest last known fix of the enabled providers, or null when there is none.
    val lastLocation: Task<Location>
        get() = Tasks.forResult<Location>(
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .filter { manager.isProviderEnabled(it) }
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time })

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?) =
        register(callback, request, looper) { callback.onLocationResult(it) }

    fun requestLocationUpdates(request: LocationRequest, intent: PendingIntent?) =
        register(intent!!, request, null) {
            intent.send(context, 0, Intent().putParcelableArrayListExtra(LocationResult.EXTRA, ArrayList(it.locations)))
        }

    fun removeLocationUpdates(callback: LocationCallback) = unregister(callback)

    fun removeLocationUpdates(intent: PendingIntent?) = unregister(intent!!)

    // A new request with the same callback or PendingIntent replaces the earlier one.
    private fun register(key: Any, request: LocationRequest, looper: Looper?, deliver: (LocationResult) -> Unit) {
        unregister(key)
        val listener = android.location.LocationListener { deliver(LocationResult(listOf(it))) }
        listeners[key] = listener
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, listener,
            looper ?: Looper.getMainLooper())
    }

    private fun unregister(key: Any) {
        listeners.remove(key)?.let { manager.removeUpdates(it) }
    }

    private companion object {
        // Shared by every client, as the device service is: any client removes a request by its key.
        val listeners = HashMap<Any, android.location.LocationListener>()
    }
}

class SettingsClient(private val context: Context) {
    // Met when GPS is on; otherwise the resolution opens the system's location settings.
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> =
        if (context.locationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Tasks.forResult(LocationSettingsResponse())
        } else {
            val settings = PendingIntent.getActivity(context, 0,
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE)
            Tasks.forException(ResolvableApiException(
                Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location settings are off", settings)))
        }
}
