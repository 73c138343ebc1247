package com.zalrenor.geocoordenadas

import android.content.Intent
import android.os.Environment.DIRECTORY_DOWNLOADS
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MapTest {
    private lateinit var activity: MainActivity
    private lateinit var fragment: MapFragment
    private val map get() = fragment.map!!
    private val here = LatLng(-23.55, -46.63)

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        idle()
        fragment = activity.supportFragmentManager.fragments.first { it is MapFragment } as MapFragment
    }

    @After
    fun tearDown() = stopKoin()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun hint() = activity.findViewById<TextView>(R.id.mapHint)

    private fun circle(radius: String, at: LatLng = here) {
        map.performClick(at)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.dialog_circle_radius)!!.setText(radius)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun aTapAndATypedRadiusDrawACircleInMetresOrFeet() {
        map.performClick(here)
        assertEquals(MapState.CIRCLE, fragment.currentState)
        assertEquals("Radius in metres", hint().text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mapCommonButtons).visibility)
        assertEquals(1, map.markers.size)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.dialog_circle_radius)!!.setText("100")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(100.0, map.circles.single().radius, 0.0)
        assertEquals(here, map.circles.single().center)
        assertEquals(MapState.IDLE, fragment.currentState)
        assertEquals(0, map.markers.size)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mapCommonButtons).visibility)

        prefs.setMetric(false)
        circle("100", LatLng(-23.56, -46.63))
        assertEquals(30.48, map.circles.last().radius, 0.001)
    }

    @Test
    fun anInvalidRadiusDrawsNothingAndReturnsToIdle() {
        for (radius in listOf("0", "-5", "abc")) {
            circle(radius)
            assertEquals(0, map.circles.size + map.markers.size)
            assertEquals(MapState.IDLE, fragment.currentState)
            assertEquals("Invalid distance", ShadowToast.getTextOfLatestToast())
            assertEquals(View.GONE, hint().visibility)
        }
        map.performClick(here)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(MapState.IDLE, fragment.currentState)
        assertEquals(0, map.circles.size + map.markers.size)
    }

    @Test
    fun twoTapsMeasureTheLine() {
        fragment.measureDistance()
        map.performClick(LatLng(0.0, 0.0))
        map.performClick(LatLng(0.001, 0.0))
        assertEquals("Distance: 110.6 m", hint().text.toString())
        assertEquals(2, map.polylines.single().points.size)
        assertEquals(0, map.circles.size)
    }

    @Test
    fun removeTakesTheNextTappedShapeAndClearTakesAll() {
        val place = LatLng(-23.5, -46.6)
        activity.gotoMapLocation(Geolocation(name = "Home", lat = place.latitude, lng = place.longitude))
        circle("100")
        circle("50", LatLng(-23.6, -46.6))
        fragment.removeAnythingFromMap()
        map.performClick(LatLng(-23.6, -46.6))
        assertEquals(listOf(here), map.circles.map { it.center })
        assertEquals(MapState.IDLE, fragment.currentState)
        map.performClick(place)
        assertEquals(1, map.markers.size)
        fragment.removeAnythingFromMap()
        map.performClick(place)
        assertEquals(0, map.markers.size)
        assertEquals(1, map.circles.size)
        fragment.clearMap()
        assertEquals(0, map.circles.size + map.markers.size + map.polylines.size)
    }

    @Test
    fun aSavedPlaceShownOnTheMapIsExportedWithTheCircles() {
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = 0
        activity.gotoMapLocation(Geolocation(name = "Home", lat = -23.5, lng = -46.6))
        assertEquals(1, activity.findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertEquals("Home", map.markers.single().title)
        assertEquals(LatLng(-23.5, -46.6), map.cameraPosition.target)
        circle("100")

        activity.findViewById<View>(R.id.mapExport).performClick()
        val dir = File(activity.getExternalFilesDir(DIRECTORY_DOWNLOADS), "GeoCoordinates")
        val kml = dir.listFiles()!!.single { it.name.matches(Regex("Map_.*\\.kml")) }.readText()
        assertEquals(2, Regex("<Placemark>").findAll(kml).count())
        assertTrue(kml.contains("<name>Home</name>"))
        assertTrue(kml.contains("<coordinates>-46.6,-23.5,0</coordinates>"))
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        println(kml.take(400))
        println(sent.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM))
    }
}
