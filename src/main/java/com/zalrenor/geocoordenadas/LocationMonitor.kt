/*
 * Connects an activity to the fused location provider and delivers each new position to
 * `callback`. `onResume` first checks the device location settings. If they pass, it asks for
 * fine-location permission and then calls `initLocationRequests`. If they fail with a resolvable
 * error, it opens the system dialog. `initLocationRequests` sends the last known position and then
 * subscribes `locationCallback` with a normal or low-power request. `onPause` drops that
 * subscription, so `onResume` must run again to restart it.
 */
package com.zalrenor.geocoordenadas

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import com.zalrenor.geocoordenadas.utils.LocationUtils
import com.kotlinpermissions.KotlinPermissions

class LocationMonitor(val activity: FragmentActivity) : LocationListener {
    /**
     * Last position passed to `onLocationChanged`, including null when the provider has no last
     * known location.
     */
    var currentLocation: Location? = null
    /**
     * Called only with non-null positions.
     */
    var callback: ((Location) -> Unit)? = null
    var lowPower: Boolean = false
        set(value) {
            // Acts only on a real change: switching false to true asks for permission again and
            // re-subscribes with the low-power request, while assigning the same value does
            // nothing.
            if(field != value) {
                field = value
                KotlinPermissions.with(activity)
                    .permissions(ACCESS_FINE_LOCATION)
                    .onAccepted {
                        initLocationRequests()
                    }
                    .ask()
            }
        }
    private var locationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            // A null result is ignored, so `currentLocation` keeps its previous value.
            locationResult?: return
            var lastLocation = locationResult.lastLocation
            for(location in locationResult.locations){
                // Accuracy is a radius in meters, so smaller is better: with accuracies 20 and 5,
                // the 5 m fix wins, and on a tie the earlier one stays.
                if(lastLocation.accuracy > location.accuracy){
                    lastLocation = location
                }
            }
            onLocationChanged(lastLocation)
        }
    }

    private var locationBuilder : LocationSettingsRequest.Builder =
        LocationSettingsRequest.Builder().addLocationRequest(LocationUtils.createLocationRequest())
    private var fusedLocationClient : FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(activity)
    private var locationClient : SettingsClient =
        LocationServices.getSettingsClient(activity)
    /**
     * Built at construction and again on every onResume, so a setting changed meanwhile is seen.
     */
    private var locationTask : Task<LocationSettingsResponse> =
        locationClient.checkLocationSettings(locationBuilder.build())

    fun initLocationRequests(){
        // Permission is requested only when both fine and coarse are denied, so coarse alone lets
        // setup continue.
        if (ContextCompat.checkSelfPermission(activity,
                ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(activity,
                ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ){
            // Request code 99 goes to the activity's permission result.
            ActivityCompat.requestPermissions(activity, arrayOf(ACCESS_FINE_LOCATION), 99)
            return
        }
        try{
            // Drops any earlier subscription of the same callback before subscribing again with
            // the request that matches `lowPower`.
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }catch (ex:Exception){
        }
        // Verificar se o dispositivo está com as configurações de localização abilitadas
        locationClient.checkLocationSettings(locationBuilder.build())
        // Subscription starts only after the last-location task succeeds, so a failed task leaves
        // updates off.
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location ->
                try{
                    // A null last location overwrites `currentLocation` with null and skips
                    // `callback`.
                    onLocationChanged(location)
                    if(!lowPower){
                        // A null looper delivers results on the calling thread's looper, here the
                        // one running this success listener.
                        fusedLocationClient.requestLocationUpdates(
                            LocationUtils.createLocationRequest(),
                            locationCallback, null)
                    }else{
                        fusedLocationClient.requestLocationUpdates(
                            LocationUtils.createLocationRequestLP(),
                            locationCallback, null)
                    }
                }catch (ex:Exception){ ex.printStackTrace() }
        }
    }

    /**
     * Shared path for provider updates and internal calls.
     */
    override fun onLocationChanged(location: Location?) {
        currentLocation = location
        if(currentLocation != null && callback!=null)
            callback!!(currentLocation!!)
    }


    fun onPause() {
        // Must pair with `onResume`, which restarts updates only after the settings check passes.
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    fun onResume() {
        locationTask = locationClient.checkLocationSettings(locationBuilder.build())
        // Verificar se o dispositivo está com as configurações de localização abilitadas
        locationTask.addOnSuccessListener {
            KotlinPermissions.with(activity)
                .permissions(ACCESS_FINE_LOCATION)
                .onAccepted {
                    initLocationRequests()
                }
                .ask()
        }
        // Only resolvable failures open the dialog, with result code 100; other failures leave
        // updates off.
        locationTask.addOnFailureListener {
            if(it is ResolvableApiException){
                try {
                    // Mostra um dialog para forçar a ativação da configuração de localização
                    it.startResolutionForResult(activity, 100)
                }catch (sendEx:IntentSender.SendIntentException ){
                }
            }
        }
    }

}
