/*
 * Tests the position tab and the location updates behind it, using fixes fed to the shadow
 * location manager. Each test grants fine location, builds the main activity and idles the main
 * looper, sometimes for a set number of seconds so timers fire. Cases cover coordinate and unit
 * formats and a fix too coarse to accept. They also cover the warning when no fix arrives, the
 * location-settings request across a recreate, and the update interval the Koin-held
 * LocationMonitor requests as the pager moves between tabs.
 */
package com.zalrenor.geocoordenadas

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PositionTabTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    private lateinit var activity: MainActivity
    /**
     * Counts the fixes sent, giving each one a later timestamp.
     */
    private var fixes = 0L

    // The top-level prefs is a lazy kept across tests in one JVM: each test leaves the defaults.
    private fun defaultUnits() {
        prefs.setDMSFormat(true)
        prefs.setMetric(true)
    }

    @After
    fun tearDown() {
        // Restores the units before Koin stops, so the next test starts from the defaults.
        defaultUnits()
        stopKoin()
    }

    /**
     * Advances the main looper clock by the given seconds and runs every task due by then; with 0,
     * only the tasks already due run.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun start() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    // Fixes a minute apart, so the shadow never drops one for coming sooner than the interval.
    private fun fix(lat: Double, lng: Double, accuracy: Float, altitude: Double = 0.0, speed: Float = 0f) {
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = lat; it.longitude = lng; it.accuracy = accuracy
            it.altitude = altitude; it.speed = speed
            // The n-th fix is stamped at n minutes.
            it.elapsedRealtimeNanos = ++fixes * 60_000_000_000L
        })
        idle()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility

    @Test
    fun theTabFollowsTheCoordinateFormatAndUnits() {
        // Sets the defaults before start in case an earlier test left other values.
        defaultUnits()
        start()
        fix(48.85837, 2.294481, 20f, 100.0, 10f)
        // 0.85837° × 60 = 51.5022', and 0.5022' × 60 = 30.13", giving 48°51'30.13"N.
        assertEquals("48°51'30.13\"N", text(R.id.locationLatitude))
        assertEquals("2°17'40.13\"E", text(R.id.locationLongitude))
        assertEquals("20.0 m", text(R.id.locationAccurancy))

        prefs.setDMSFormat(false)
        prefs.setMetric(false)
        fix(-33.8688, -151.2093, 20f, 100.0, 10f)
        // Decimal format prints six places with the sign.
        assertEquals("-33.868800", text(R.id.locationLatitude))
        assertEquals("-151.209300", text(R.id.locationLongitude))
        // Imperial units: 100 m is 328.1 ft, 20 m is 65.6 ft, and 10 m/s is 22.4 mph.
        assertEquals("328.1 ft", text(R.id.locationElevation))
        assertEquals("65.6 ft", text(R.id.locationAccurancy))
        assertEquals("22.4 mph", text(R.id.locationSpeed))
    }

    @Test
    fun aFixOver500mKeepsTheProgressAndHidesSharing() {
        start()
        // At 800 m, accuracy is above the 500 m limit, so the progress bar stays and sharing stays
        // hidden.
        fix(-23.5, -46.6, 800f)
        assertEquals(View.VISIBLE, visibility(R.id.locationProgressBar))
        assertEquals(View.GONE, visibility(R.id.share_current_location))
        idle(5) // a fix came before 5 s: no warning
        assertNull(ShadowToast.getTextOfLatestToast())

        fix(-23.5, -46.6, 30f)
        assertEquals(View.GONE, visibility(R.id.locationProgressBar))
        assertEquals(View.VISIBLE, visibility(R.id.share_current_location))
    }

    @Test
    fun noFixIn5SecondsWarns() {
        start()
        // At 4 s there is still no warning; the toast appears once 5 s have passed without a fix.
        idle(4)
        assertNull(ShadowToast.getTextOfLatestToast())
        idle(1)
        assertEquals("No location yet: GPS unavailable", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun locationTurnedOnAfterTheResolutionStartsUpdatesAndARecreateAsksItsOwnActivity() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // With GPS off, the activity asks to resolve the location settings with request code 100.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertEquals(100, shadowOf(controller.get()).lastIntentSenderRequest.requestCode)
        controller.recreate()
        idle()
        activity = controller.get()
        // The recreated instance makes its own request instead of relying on the old one.
        assertEquals(100, shadowOf(activity).lastIntentSenderRequest?.requestCode)

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Pausing and resuming after GPS is enabled starts the updates, which the next fix shows.
        controller.pause().resume()
        idle()
        fix(-23.5, -46.6, 10f)
        assertEquals("23°30'0.00\"S", text(R.id.locationLatitude))
    }

    @Test
    fun otherTabsAskForLowPowerUpdates() {
        start()
        val monitor = GlobalContext.get().get<LocationMonitor>()
        // Reads the interval of each active GPS request. A single entry each time shows that the
        // old request was replaced, not added to.
        fun intervals() = locations.getLocationRequests(LocationManager.GPS_PROVIDER).map { it.intervalMillis }
        assertEquals(false, monitor.lowPower)
        assertEquals(listOf(8000L), intervals())

        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        pager.currentItem = 2
        idle()
        assertEquals(true, monitor.lowPower)
        // Page 2 switches the monitor to low power, and the interval goes from 8 s to 30 s.
        assertEquals(listOf(30000L), intervals())

        pager.currentItem = 0
        idle()
        assertEquals(false, monitor.lowPower)
        assertEquals(listOf(8000L), intervals())
    }
}
