/*
 * Runs while widget sync is on and has the fused location provider send batched updates to
 * MyLocationWidget as "lw" broadcasts. If neither location permission is granted, it sends "nlp"
 * instead. onStartCommand registers the request and keeps its PendingIntent, and onDestroy uses
 * that same PendingIntent to unregister.
 */
package com.zalrenor.geocoordenadas.widget

import android.Manifest
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder

import androidx.core.content.ContextCompat

import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

class WidgetService : Service() {

    private var pendingIntent: PendingIntent? = null

    /**
     * Updates arrive about every 5000 ms and never faster than 2500 ms. maxWaitTime of 40000 ms
     * lets the provider batch up to eight fixes into one delivery, so a single "lw" intent can
     * carry several locations.
     */
    private val locationRequest: LocationRequest = LocationRequest().apply {

        interval = 5000 // 5 segundos (atualização ativa)

        priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        maxWaitTime = interval * 8 // 5*8 segundos (atualização passiva)

        fastestInterval = (interval / 2.0f).toLong() // 5/2 segundos
    }

    override fun onBind(intent: Intent): IBinder? {
        // The service is only started and stopped by the widget; binding to it is not supported.
        throw UnsupportedOperationException("Not yet implemented")
    }

    override fun onDestroy() {

        if (pendingIntent != null) {

            // Unregistering needs the same PendingIntent that was registered, which is why it is
            // kept in a field.
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(pendingIntent)
        }

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        try
        {
            // Either permission is enough; with coarse permission only, the fixes are less
            // precise.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                val locationIntent = Intent(applicationContext, MyLocationWidget::class.java).apply {
                    action = "lw"
                }

                // A fixed request code of 0 yields an equal PendingIntent on every start, so a
                // repeated start replaces the earlier location request instead of adding another.
                pendingIntent = PendingIntent.getBroadcast(this, 0, locationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

                LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(locationRequest, pendingIntent)
            }
            else
            {
                // Sem permissão de localização

                val noPermissionIntent = Intent(applicationContext, MyLocationWidget::class.java).apply {
                    action = "nlp"
                }

                // The widget answers this broadcast by stopping this service.
                sendBroadcast(noPermissionIntent)
            }
        }
        catch (e: Throwable)
        {
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // tracking stays off until it is started again.
        return START_NOT_STICKY
    }

}
