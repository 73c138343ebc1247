// Stand-in for Google Maps' GoogleMap (the real one needs the Google Play services app): it keeps
// the shapes, the camera and the map type, and hands taps to the listeners the app sets.
package com.google.android.gms.maps

import android.location.Location
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import kotlin.math.hypot
import kotlin.math.pow

class GoogleMap internal constructor(private val onChange: () -> Unit) {
    val markers = mutableListOf<Marker>()
    val circles = mutableListOf<Circle>()
    val polylines = mutableListOf<Polyline>()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    var mapType = MAP_TYPE_NORMAL
        set(value) {
            field = value
            changed()
        }
    private var mapClickListener: OnMapClickListener? = null
    private var markerClickListener: OnMarkerClickListener? = null
    private var circleClickListener: OnCircleClickListener? = null

    /** Screen pixels per degree at the camera's zoom (a 256-pixel world at zoom 0). */
    val pixelsPerDegree: Double
        get() = 256 * 2.0.pow(cameraPosition.zoom.toDouble()) / 360

    internal fun changed() = onChange()

    fun addMarker(options: MarkerOptions) =
        Marker(options.position, options.title, this).also { markers.add(it); changed() }

    fun addCircle(options: CircleOptions) =
        Circle(options.center, options.radius, options.strokeColor, this).also { circles.add(it); changed() }

    fun addPolyline(options: PolylineOptions) = Polyline(options.color, this).also { polylines.add(it); changed() }

    fun clear() {
        markers.clear()
        circles.clear()
        polylines.clear()
        changed()
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = CameraPosition(update.target, update.zoom ?: cameraPosition.zoom)
        changed()
    }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        mapClickListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun setOnCircleClickListener(listener: OnCircleClickListener?) {
        circleClickListener = listener
    }

    /**
     * A tap at point, as the map view sends it: a marker within 24 pixels, else a clickable circle
     * around the point, else the map itself gets the click.
     */
    fun performClick(point: LatLng) {
        val marker = markers.lastOrNull {
            hypot(it.position.latitude - point.latitude, it.position.longitude - point.longitude) * pixelsPerDegree <= 24
        }
        val result = FloatArray(1)
        val circle = circles.lastOrNull {
            Location.distanceBetween(it.center.latitude, it.center.longitude, point.latitude, point.longitude, result)
            it.isClickable && result[0] <= it.radius
        }
        when {
            marker != null -> markerClickListener?.onMarkerClick(marker)
            circle != null -> circleClickListener?.onCircleClick(circle)
            else -> mapClickListener?.onMapClick(point)
        }
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng)
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnCircleClickListener {
        fun onCircleClick(circle: Circle)
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
        const val MAP_TYPE_TERRAIN = 3
        const val MAP_TYPE_HYBRID = 4
    }
}
