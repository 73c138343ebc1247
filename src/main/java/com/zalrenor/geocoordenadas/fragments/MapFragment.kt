/*
 * Hosts a Google map and a small mode machine, held in currentState, that decides what a map tap
 * does: IDLE starts a circle, MEASURE extends a distance line, REMOVE deletes the next tapped
 * marker or circle. The menu and buttons call measureDistance, removeAnythingFromMap, clearMap or
 * centerLocation; each mode swaps the common buttons for a hint and a cancel button, and cancel()
 * restores them. Markers, circles and polylines are tracked in lists beside the map so they can be
 * exported as KML and cleared with it. The map arrives later through onMapReady, so map may be
 * null and callers go through map?.
 */
package com.zalrenor.geocoordenadas.fragments

import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.github.zawadz88.materialpopupmenu.popupMenu
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.zalrenor.geocoordenadas.LocationMonitor
import com.zalrenor.geocoordenadas.R
import com.zalrenor.geocoordenadas.db.Geolocation
import com.zalrenor.geocoordenadas.model.MapState
import com.zalrenor.geocoordenadas.prefs
import com.zalrenor.geocoordenadas.utils.KmlUtils
import com.zalrenor.geocoordenadas.utils.Utils

import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

class MapFragment : Fragment(), OnMapReadyCallback {

    /**
     * Resolved on first use, with the hosting activity as its parameter.
     */
    private val mLocationMonitor by inject<LocationMonitor> { parametersOf(requireActivity()) }

    /**
     * Set in onMapReady and cleared in onDestroyView; until the map is ready every call through
     * map?. does nothing.
     */
    var map: GoogleMap? = null
        private set
    /**
     * Centre of the circle being drawn; assigned in startCircle before the radius dialog opens,
     * and reading it before then throws.
     */
    lateinit var circleCenter: LatLng
    var strokeColor = Color.RED
    /**
     * Each drawn circle with the options used to draw it; the keys are what gets exported, made
     * clickable and removed.
     */
    val circles = mutableMapOf<Circle, CircleOptions>()
    var currentState = MapState.IDLE
    /**
     * Markers shown only while a mode is active, such as a circle centre; cancel() removes them
     * from the map.
     */
    val tempMarkers = mutableListOf<Marker>()
    private val markers = mutableListOf<Marker>()
    private val polylines = mutableListOf<Polyline>()
    /**
     * Line currently being measured; null makes the next tap in MEASURE start a new line.
     */
    private var measureLine: Polyline? = null
    /**
     * Last requested centre; onMapReady moves the camera there at zoom 15, so a centre set while
     * the map loads is not lost.
     */
    private var centerPosition: LatLng? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.mapCancel).setOnClickListener { cancel() }
        view.findViewById<View>(R.id.mapOptions).setOnClickListener {
            popupMenu(MapFragmentPopupMenuConfig(this, it)).show(requireContext(), it)
        }
        view.findViewById<View>(R.id.mapMyLocation).setOnClickListener {
            val location = mLocationMonitor.currentLocation
            if (location != null) {
                // Animates to the last fix; with no fix yet only a toast is shown.
                centerLocation(LatLng(location.latitude, location.longitude))
            } else {
                Toast.makeText(requireContext(), R.string.no_location_available, Toast.LENGTH_SHORT).show()
            }
        }
        view.findViewById<View>(R.id.mapExport).setOnClickListener {
            // Exports what the lists track; no polygons are drawn here, so an empty array is
            // passed.
            KmlUtils.exportMap(
                markers.toTypedArray<Marker?>(),
                circles.keys.toTypedArray<Circle?>(),
                polylines.toTypedArray<Polyline?>(),
                arrayOf<Polygon?>(),
                requireContext()
            )
        }
        view.findViewById<MapView>(R.id.map).getMapAsync(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A new view brings a new, empty map.
        clearMap()
        currentState = MapState.IDLE
        map = null
    }

    override fun onMapReady(map: GoogleMap) {
        this.map = map
        // Applies a centre set while the map was still loading, e.g. by adicionarMarcador.
        centerPosition?.let { map.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 15f)) }
        // In CIRCLE and REMOVE a tap on the empty map does nothing.
        map.setOnMapClickListener {
            when (currentState) {
                MapState.IDLE -> startCircle(it)
                MapState.MEASURE -> addMeasurePoint(it)
                else -> {}
            }
        }
        // Returning true consumes the click, so the default info window and camera move are
        // skipped; in other states false keeps the default.
        map.setOnMarkerClickListener {
            val remove = currentState == MapState.REMOVE
            if (remove) {
                it.remove()
                markers.remove(it)
                cancel()
            }
            remove
        }
        // Fires only while circles are clickable, which removeAnythingFromMap turns on and
        // cancel() turns off.
        map.setOnCircleClickListener {
            if (currentState == MapState.REMOVE) {
                it.remove()
                circles.remove(it)
                cancel()
            }
        }
    }

    fun setCenterPosition(location: LatLng) {
        centerPosition = location
    }

    fun centerLocation(location: LatLng) {
        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 15f))
    }

    fun adicionarMarcador(location: Geolocation) {
        val latLng = LatLng(location.lat, location.lng)
        // With no map yet the marker is not added, but the centre is still kept for onMapReady.
        map?.addMarker(MarkerOptions().position(latLng).title(location.name))?.let { markers.add(it) }
        setCenterPosition(latLng)
        centerLocation(latLng)
    }

    // A tap in IDLE: marks the centre and asks for the radius; MapClickDialogListener draws it.
    private fun startCircle(latLng: LatLng) {
        // CIRCLE makes further map taps inert until the dialog closes.
        currentState = MapState.CIRCLE
        circleCenter = latLng
        map?.addMarker(MarkerOptions().position(latLng))?.let { tempMarkers.add(it) }
        val radiusHint = getString(if (prefs.isMetric()) R.string.radius_metres else R.string.radius_feet)
        showHint(radiusHint)
        showCancelButton()
        hideCommonButtons()
        val dialogView = layoutInflater.inflate(R.layout.dialog_circle, null)
        dialogView.findViewById<EditText>(R.id.dialog_circle_radius).hint = radiusHint
        // Closing the dialog in any way, after OK or Cancel, runs cancel(), which removes the
        // temporary centre marker and returns to IDLE.
        AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setPositiveButton(R.string.ok, MapClickDialogListener(dialogView, this, latLng))
            .setNegativeButton(android.R.string.cancel, DismissDialogListener)
            .setOnDismissListener { cancel() }
            .show()
    }

    private fun addMeasurePoint(latLng: LatLng) {
        // Reuses the current line or adds one in strokeColor and registers it for export and
        // clearing; with no map the tap is dropped.
        val line = measureLine ?: map?.addPolyline(PolylineOptions().color(strokeColor))?.also {
            measureLine = it
            polylines.add(it)
        } ?: return
        // points returns a list and its setter replaces the whole line, so the new point is
        // appended by reassigning.
        line.points = line.points + latLng
        val result = FloatArray(1)
        var total = 0.0
        // The total is recomputed over all consecutive pairs on each tap: points A, B, C give AB +
        // BC, each measured in metres by Location.distanceBetween.
        line.points.zipWithNext { a, b ->
            Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result)
            total += result[0]
        }
        // formatSize turns metres into text, e.g. 100 m shows as 100.0 m, or as 328.1 ft with
        // imperial units.
        showHint(getString(R.string.distance_value, Utils.formatSize(total, requireContext())))
    }

    fun measureDistance() {
        currentState = MapState.MEASURE
        // The previous measured line stays on the map and in polylines; the next tap starts a
        // fresh one.
        measureLine = null
        showHint(getString(R.string.distance_value, Utils.formatSize(0.0, requireContext())))
        showCancelButton()
        hideCommonButtons()
    }

    fun removeAnythingFromMap() {
        currentState = MapState.REMOVE
        // Circles are not clickable otherwise, so only in this mode does a tap on one reach the
        // circle listener.
        for (circle in circles.keys) circle.isClickable = true
        showHint(getString(R.string.tap_to_remove))
        showCancelButton()
        hideCommonButtons()
    }

    fun clearMap() {
        // Clears the map and the lists together, so an export never lists removed shapes;
        // currentState is left as it is.
        map?.clear()
        markers.clear()
        circles.clear()
        polylines.clear()
        tempMarkers.clear()
        measureLine = null
    }

    fun changeMapType(view: View) {
        val types = intArrayOf(
            GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE,
            GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_HYBRID
        )
        val names = resources.getStringArray(R.array.map_types)
        popupMenu {
            section {
                title = getString(R.string.map_type)
                // types and names are matched by index, so R.array.map_types needs at least four
                // entries in this order.
                for (i in types.indices) {
                    item {
                        label = names[i]
                        callback = { map?.mapType = types[i] }
                    }
                }
            }
        }.show(requireContext(), view)
    }

    // Ends any mode: back to IDLE with the common buttons, no temporary markers.
    private fun cancel() {
        currentState = MapState.IDLE
        // Non-clickable circles let a tap on them fall through to the map click listener.
        for (circle in circles.keys) circle.isClickable = false
        for (marker in tempMarkers) marker.remove()
        tempMarkers.clear()
        hideCancelButton()
        hideHint()
        showCommonButtons()
    }

    private fun showHint(text: String) {
        view?.findViewById<TextView>(R.id.mapHint)?.apply {
            this.text = text
            visibility = View.VISIBLE
        }
    }

    fun hideHint() {
        view?.findViewById<View>(R.id.mapHint)?.visibility = View.GONE
    }

    private fun showCancelButton() {
        view?.findViewById<View>(R.id.mapCancel)?.visibility = View.VISIBLE
    }

    fun hideCancelButton() {
        view?.findViewById<View>(R.id.mapCancel)?.visibility = View.GONE
    }

    private fun hideCommonButtons() {
        view?.findViewById<View>(R.id.mapCommonButtons)?.visibility = View.GONE
    }

    fun showCommonButtons() {
        view?.findViewById<View>(R.id.mapCommonButtons)?.visibility = View.VISIBLE
    }
}
