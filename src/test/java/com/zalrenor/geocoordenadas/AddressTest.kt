/*
 * Drives the main screen's address button end to end against a local geocoding server loaded with
 * places from a CSV. Simulated GPS fixes go through the shadow location manager. Each tap is
 * followed by draining the main looper until a new dialog appears or the button is enabled again,
 * and the dialog's message is read back as the address. The single test runs in order: with no fix
 * a toast appears, and known spots give their addresses. An unknown spot or a failed request
 * leaves the last dialog in place, and a nearby fix reuses the kept address while the server is
 * stopped.
 */
package com.zalrenor.geocoordenadas

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Dialog
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.zalrenor.geocoordenadas.model.retrofit.APIClient
import geocoding.GeocodingServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddressTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own server, which
     * tearDown stops.
     */
    private val server = GeocodingServer(GeocodingServer.loadPlaces("stubs/geocoding/places.csv"))

    @After
    fun tearDown() {
        server.stop()
        // Stopping Koin lets the next test's application start its own context.
        stopKoin()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(done: () -> Boolean) {
        // Polls for up to 10 s, sleeping 20 ms and draining the main looper each round, so that
        // results posted back to the main thread are handled. The final assertTrue fails the test
        // on timeout.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
        assertTrue(done())
    }

    @Test
    fun theAddressButtonShowsTheAddressOfThePosition() {
        server.start()
        APIClient.baseUrl = server.url
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val button = activity.findViewById<View>(R.id.locationAddress)
        var n = 0L
        fun fix(lat: Double, lng: Double) {
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).also {
                    it.latitude = lat; it.longitude = lng; it.accuracy = 10f
                    // Each fix is 60 s later than the one before (n = 1 gives 60 s, n = 2 gives
                    // 120 s), so the shadow never drops one for arriving sooner than the update
                    // interval.
                    it.elapsedRealtimeNanos = ++n * 60_000_000_000L
                })
            idle()
        }
        var shown: Dialog? = null
        fun address(): String {
            button.performClick()
            // Waits for the latest dialog to differ from the one already shown, so the previous
            // tap's dialog is not mistaken for a new one. Because shown starts as null, the first
            // tap accepts any dialog.
            await { ShadowDialog.getLatestDialog() !== shown }
            shown = ShadowDialog.getLatestDialog()
            return shown!!.findViewById<TextView>(android.R.id.message).text.toString()
        }

        // No fix has arrived yet, so the tap gives a toast instead of a dialog.
        button.performClick()
        assertEquals("No location available", ShadowToast.getTextOfLatestToast())

        fix(-23.5615, -46.6561) // by Av. Paulista
        assertEquals("Av. Paulista, 1578 - Bela Vista, São Paulo - SP, 01310-200, Brasil", address())
        fix(-22.9712, -43.1826) // by Copacabana
        assertEquals("Av. Atlântica, 1702 - Copacabana, Rio de Janeiro - RJ, 22021-001, Brasil", address())

        fix(0.0, 0.0) // no place near: no dialog, and a second tap asks again
        // While a request is in flight the button is disabled. Waiting until it is enabled again
        // means the lookup has finished, and the later assertSame shows that no new dialog was
        // opened.
        repeat(2) { button.performClick(); assertFalse(button.isEnabled); await { button.isEnabled } }
        assertSame(shown, ShadowDialog.getLatestDialog())

        // This fix is 0.0003° of latitude from the Copacabana one, about 33 m, so the address
        // appears even though the stopped server would fail any request.
        server.stop() // under 50 m the kept address shows without a request
        fix(-22.9715, -43.1826)
        assertEquals("Av. Atlântica, 1702 - Copacabana, Rio de Janeiro - RJ, 22021-001, Brasil", address())

        fix(38.7105, -9.1368) // far away, and the request fails: no dialog, the button comes back
        button.performClick()
        assertFalse(button.isEnabled)
        await { button.isEnabled }
        assertSame(shown, ShadowDialog.getLatestDialog())
    }
}
