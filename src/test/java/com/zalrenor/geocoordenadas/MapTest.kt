/*
 * Exercises the map tab through its fragment's map object: taps, the radius dialog, the options
 * popup, shape removal and KML export. setUp builds the main activity, moves to page 1 and finds
 * the MapFragment. The helpers tap the map at a point, type a radius and press a dialog button, or
 * choose an options entry by its title. Assertions follow the fragment's state (CIRCLE while a
 * radius is awaited, IDLE after), the hint text, and the markers and circles on the map.
 */
package com.zalrenor.geocoordenadas

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Environment.DIRECTORY_DOWNLOADS
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.zalrenor.geocoordenadas.db.Geolocation
import com.zalrenor.geocoordenadas.fragments.MapFragment
import com.zalrenor.geocoordenadas.model.MapState
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MapTest {
    private lateinit var activity: MainActivity
    private lateinit var fragment: MapFragment
    /**
     * Read afresh on each use, and fails with a NullPointerException if the fragment has no map
     * yet.
     */
    private val map get() = fragment.map!!
    private val here = LatLng(-23.55, -46.63)
    private val home = Geolocation(name = "Home", lat = -23.5, lng = -46.6)

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pager().currentItem = 1
        // Idles so page 1's fragment is attached before the fragment list is searched.
        idle()
        fragment = activity.supportFragmentManager.fragments.first { it is MapFragment } as MapFragment
    }

    @After
    fun tearDown() {
        prefs.setMetric(true) // the top-level prefs outlives this test's app
        stopKoin()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun view(id: Int) = activity.findViewById<View>(id)

    private fun pager() = activity.findViewById<ViewPager>(R.id.viewPager)

    private fun hint() = activity.findViewById<TextView>(R.id.mapHint)

    private fun tap(at: LatLng) = map.performClick(at)

    /**
     * Types the text into the radius field, presses the given button (positive unless told
     * otherwise), then idles so the result is drawn.
     */
    private fun radius(text: String, button: Int = AlertDialog.BUTTON_POSITIVE) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.dialog_circle_radius)!!.setText(text)
        dialog.getButton(button).performClick()
        idle()
    }

    /**
     * Opens the options popup and fires its listener for the item whose title matches the label.
     */
    private fun menu(label: String) {
        view(R.id.mapOptions).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val items = (0 until popup.menu.size()).map { popup.menu.getItem(it) }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(items.first { it.title == label })
    }

    @Test
    fun aTapAndATypedRadiusDrawACircleInMetresOrFeet() {
        // A tap drops a temporary marker, enters CIRCLE state, shows the unit hint and hides the
        // common buttons until a radius is given.
        tap(here)
        assertEquals(MapState.CIRCLE, fragment.currentState)
        assertEquals("Radius in metres", hint().text.toString())
        assertEquals(View.GONE, view(R.id.mapCommonButtons).visibility)
        assertEquals(1, map.markers.size)
        radius("100")
        assertEquals(100.0, map.circles.single().radius, 0.0)
        assertEquals(here, map.circles.single().center)
        assertEquals(MapState.IDLE, fragment.currentState)
        // A valid radius removes the temporary marker and draws the circle at the tapped point.
        assertEquals(0, map.markers.size)
        assertEquals(View.VISIBLE, view(R.id.mapCommonButtons).visibility)

        prefs.setMetric(false)
        tap(LatLng(-23.56, -46.63))
        assertEquals("Radius in feet", hint().text.toString())
        radius("100")
        // Radii are kept in metres: 100 ft × 0.3048 = 30.48 m.
        assertEquals(30.48, map.circles.last().radius, 0.001)
    }

    @Test
    fun anInvalidOrCancelledRadiusDrawsNothingAndReturnsToIdle() {
        // "0", "-5" and "abc" are each rejected with a toast. "cancel" presses the negative
        // button, which adds no toast, so the count stops at 3.
        listOf("0", "-5", "abc", "cancel").forEachIndexed { i, text ->
            tap(here)
            radius(text, if (i == 3) AlertDialog.BUTTON_NEGATIVE else AlertDialog.BUTTON_POSITIVE)
            assertEquals(0, map.circles.size + map.markers.size)
            assertEquals(MapState.IDLE, fragment.currentState)
            assertEquals(View.GONE, hint().visibility)
            assertEquals(minOf(i + 1, 3), ShadowToast.shownToastCount())
        }
        assertEquals("Invalid distance", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theOptionsMenuSetsTheStrokeColourAndTheMapType() {
        menu("Stroke colour")
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        val sliders = shadowOf(picker).view as ViewGroup // indicator, then red, green, blue
        (sliders.getChildAt(1) as SeekBar).progress = 0
        (sliders.getChildAt(3) as SeekBar).progress = 255
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        tap(here)
        radius("100")
        assertEquals(Color.BLUE, map.circles.single().strokeColor)

        menu("Map type")
        ShadowPopupMenu.getLatestPopupMenu().let { popup ->
            val items = (0 until popup.menu.size()).map { popup.menu.getItem(it) }
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(items.first { it.title == "Satellite" })
        }
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType)
    }

    @Test
    fun twoTapsMeasureTheLine() {
        menu("Measure distance")
        tap(LatLng(0.0, 0.0))
        tap(LatLng(0.001, 0.0))
        // 0.001° of latitude near the equator is about 110.6 m.
        assertEquals("Distance: 110.6 m", hint().text.toString())
    }

    @Test
    fun removeTakesTheNextTappedShapeAndClearTakesAll() {
        // Puts a Home marker on the map, which the second removal targets.
        activity.gotoMapLocation(home)
        tap(here)
        radius("100")
        tap(LatLng(-23.6, -46.6))
        radius("50")
        menu("Remove from map")
        // Remove mode takes only the shape under the next tap: the 50 m circle at this point goes,
        // and the one at here stays.
        tap(LatLng(-23.6, -46.6))
        assertEquals(listOf(here), map.circles.map { it.center })
        menu("Remove from map")
        // Tapping the marker's own position removes it and returns the fragment to IDLE.
        tap(LatLng(home.lat, home.lng))
        assertEquals(0, map.markers.size)
        assertEquals(1, map.circles.size)
        assertEquals(MapState.IDLE, fragment.currentState)
        menu("Clear map")
        assertEquals(0, map.circles.size + map.markers.size)
    }

    @Test
    fun aSavedPlaceShownOnTheMapIsExportedWithTheCircles() {
        // Starts from page 0 to show that gotoMapLocation switches the pager to the map and
        // centres the camera on the place.
        pager().currentItem = 0
        activity.gotoMapLocation(home)
        assertEquals(1, pager().currentItem)
        assertEquals("Home", map.markers.single().title)
        assertEquals(LatLng(-23.5, -46.6), map.cameraPosition.target)
        tap(here)
        radius("100")

        view(R.id.mapExport).performClick()
        val dir = File(activity.getExternalFilesDir(DIRECTORY_DOWNLOADS), "GeoCoordinates")
        val kml = dir.listFiles()!!.single { it.name.matches(Regex("Map_.*\\.kml")) }.readText()
        // Two placemarks: the Home marker and the circle. KML writes coordinates as longitude,
        // latitude, altitude.
        assertEquals(2, Regex("<Placemark>").findAll(kml).count())
        assertTrue(kml.contains("<name>Home</name>"))
        assertTrue(kml.contains("<coordinates>-46.6,-23.5,0</coordinates>"))
        // KML colours are aabbggrr, so ff0000ff is opaque red, matching the circle's default
        // stroke checked next.
        assertTrue(kml.contains("<color>ff0000ff</color>"))
        assertEquals(Color.RED, map.circles.single().strokeColor)
        // After writing the file, the export offers it through an ACTION_SEND intent.
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertTrue(sent.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().endsWith(".kml"))
    }
}
