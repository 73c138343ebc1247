/*
 * Checks that after the activity is replaced, once by choosing the dark theme in settings and once
 * by recreate(), location fixes and show-on-map reach the new activity's views. The loop runs the
 * same steps on each new instance: open the position tab, feed a fix with a distinct latitude and
 * check the shown latitude. It then sends a place to the map and checks that the map fragment
 * holds the single marker.
 */
package com.zalrenor.geocoordenadas

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.zalrenor.geocoordenadas.db.Geolocation
import com.zalrenor.geocoordenadas.fragments.MapFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Its own class: activities left by other tests would be recreated too when the theme changes. */
@RunWith(RobolectricTestRunner::class)
class RecreateTest {
    @After
    fun tearDown() = stopKoin()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun afterARecreateFixesAndShowOnMapReachTheShownTabs() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var shown = controller.get()
        shown.findViewById<ViewPager>(R.id.viewPager).currentItem = 4
        idle()
        // Choosing the dark theme on page 4 recreates the activity, so the controller returns a
        // new instance.
        shown.findViewById<View>(R.id.settingsThemeDark).performClick()
        idle()
        for (latitude in listOf(-10.0, -20.0)) { // after the theme change, then after recreate()
            // Each round must see an activity other than the one used before.
            assertNotSame(shown, controller.get())
            shown = controller.get()
            shown.findViewById<ViewPager>(R.id.viewPager).currentItem = 0
            idle()
            shadowOf(app.getSystemService(LocationManager::class.java))
                .simulateLocation(Location(LocationManager.GPS_PROVIDER).also { it.latitude = latitude })
            idle()
            // Latitude -10 is shown as 10°0'0.00"S, and -20 as 20°0'0.00"S.
            assertEquals("${-latitude.toInt()}°0'0.00\"S", shown.findViewById<TextView>(R.id.locationLatitude).text.toString())
            shown.gotoMapLocation(Geolocation(name = "Home", lat = latitude, lng = 0.0))
            // single() requires exactly one MapFragment in the new activity's fragment manager.
            val map = shown.supportFragmentManager.fragments.filterIsInstance<MapFragment>().single().map!!
            assertEquals(listOf("Home"), map.markers.map { it.title })
            // This recreate produces the instance checked in the next round.
            shown.recreate()
            idle()
        }
    }
}
