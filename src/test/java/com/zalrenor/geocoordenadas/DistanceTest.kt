/*
 * Tests the distance tab, which compares two places chosen from saved geolocations or the current
 * position. distanceTab inserts two rows through the Koin-provided DAO, opens the tab and waits
 * until its pickers are wired. pick opens a card's search dialog, filters the list and clicks a
 * row. Assertions read the names, accuracy, distances and maximum error, which is the sum of both
 * places' accuracies.
 */
package com.zalrenor.geocoordenadas

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.*
import android.view.View
import android.widget.*
import androidx.viewpager.widget.ViewPager
import com.zalrenor.geocoordenadas.db.*
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlin.concurrent.thread
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.koin.core.context.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class DistanceTest {
    @After
    fun tearDown() = stopKoin()

    private lateinit var a: MainActivity
    // Advances the main looper clock by 20 ms and runs the tasks that come due.
    private fun idle() = ShadowLooper.idleMainLooper(20, MILLISECONDS)
    private fun texts(vararg ids: Int) = ids.map { a.findViewById<TextView>(it).text.toString() }

    // Saves Origem (0,0; 5 m) and Leste (0,1; 12 m), then opens the distance tab.
    private fun distanceTab() {
        // Inserts on a separate thread and joins it, so both rows exist before the activity loads
        // them.
        thread { listOf(Geolocation(name = "Origem", accuracy = 5f), Geolocation(name = "Leste", lng = 1.0, accuracy = 12f))
            .forEach(GlobalContext.get().get<GeolocationDao>()::insert) }.join()
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<ViewPager>(R.id.viewPager).currentItem = 4
        // Up to 250 rounds of idling and 10 ms sleeps, returning as soon as the first card has a
        // click listener; if it never does, the test fails.
        repeat(250) { idle(); if (a.findViewById<View>(R.id.p1).hasOnClickListeners()) return; Thread.sleep(10) }
        fail()
    }
    // Filters the card's list and picks row i; returns the rows shown.
    private fun pick(card: Int, filter: String, i: Int): List<Any> {
        a.findViewById<View>(card).performClick()
        idle()
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.dialog_search_filter).setText(filter)
        val l = d.findViewById<ListView>(R.id.dialog_search_list)
        // Reads every row before the click, then idles so the selection reaches the tab.
        return (0 until l.count).map(l::getItemAtPosition).also { l.performItemClick(null, i, 0); idle() }
    }

    @Test
    fun showsTheDistanceBetweenTwoPickedPlaces() {
        distanceTab()
        // The filter ignores case: "o" keeps Origem and Current location but drops Leste.
        assertEquals(listOf("Origem", "Current location"), pick(R.id.p1, "o", 0))
        assertEquals(listOf("Leste", "Origem", "Current location"), pick(R.id.p2, "", 0))
        // The expected figure comes from Location.distanceBetween for 1° of longitude at the
        // equator, rather than a fixed number.
        val metres = FloatArray(1).also { Location.distanceBetween(0.0, 0.0, 0.0, 1.0, it) }[0]
        // Max error 17.0 m is Origem's 5 m plus Leste's 12 m.
        assertEquals(listOf("Origem", "Leste", "12.0 m", "%.1f m".format(metres), "111.32 km", "Max error: 17.0 m"),
            texts(R.id.distancePlace1, R.id.distancePlace2, R.id.dAcc2, R.id.dDistance, R.id.dDistance1, R.id.dMaxError))
    }

    @Test
    fun unsetPlacesAreTheCurrentPositionOrEmpty() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        distanceTab()
        val ids = intArrayOf(R.id.distancePlace1, R.id.dLng1, R.id.dAcc2, R.id.dDistance, R.id.dDistance1, R.id.dMaxError)
        // Before any fix, the first place shows "*" and every other field shows "--".
        assertEquals(listOf("*", "--", "--", "--", "--", "--"), texts(*ids))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location("gps").apply { longitude = 1.0; accuracy = 7f })
        idle()
        // Both unset places now resolve to the same fix at (0, 1), so the distance is zero.
        assertEquals(listOf("Current location", "1°0'0.00\"E", "7.0 m", "0.0 m", "0.00 km", "Max error: 0.0 m"), texts(*ids))
        pick(R.id.p1, "RIG", 0)
        // Origem at (0, 0) with 5 m against the fix at (0, 1) with 7 m gives 111.32 km and an
        // error of 5 + 7 = 12 m.
        assertEquals(listOf("111.32 km", "Max error: 12.0 m"), texts(R.id.dDistance1, R.id.dMaxError))
    }
}
