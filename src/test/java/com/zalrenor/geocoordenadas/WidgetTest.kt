/*
 * Walks the home-screen widget through its sync cycle. The "sw" broadcast turns sync on and starts
 * WidgetService, and fixes then reach the widget's views. Sync turns itself off after two minutes,
 * a missing permission turns it off at once, and later fixes from MainActivity still update the
 * widget. Robolectric records the service start without running it, so switchOn builds
 * WidgetService from the recorded intent. Each broadcast or fix needs an idle of the main looper
 * before its effect can be read.
 */
package com.zalrenor.geocoordenadas

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.zalrenor.geocoordenadas.widget.MyLocationWidget
import com.zalrenor.geocoordenadas.widget.WidgetService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    // The top-level prefs outlives the test's app: set what this test reads.
    @Before
    fun defaults() {
        // The expected texts below are in degrees, minutes and seconds, and sync starts off.
        prefs.setDMSFormat(true)
        prefs.setWidgetSync(false)
    }

    @After
    fun tearDown() = stopKoin()

    @Test
    fun syncShowsFixesForTwoMinutesThenTurnsOff() {
        val app = RuntimeEnvironment.getApplication()
        val shadowApp = shadowOf(app)
        shadowApp.grantPermissions(ACCESS_FINE_LOCATION)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        widgets.setAlwaysRecreateViewsDuringUpdate(true) // as a launcher does: each update inflates anew
        val id = widgets.createWidget(MyLocationWidget::class.java, R.layout.my_location_widget)
        val looper = shadowOf(Looper.getMainLooper())
        fun view(v: Int) = widgets.getViewFor(id).findViewById<View>(v)
        fun text(v: Int) = (view(v) as TextView).text.toString()
        fun syncShown(on: Boolean) {
            assertEquals(on, prefs.isWidgetSync())
            // The pref and the two buttons must agree: only the on button shows while syncing, and
            // only the off button otherwise.
            assertEquals(if (on) View.VISIBLE else View.GONE, view(R.id.widget_sync_button_on).visibility)
            assertEquals(if (on) View.GONE else View.VISIBLE, view(R.id.widget_sync_button_off).visibility)
        }
        fun switchOn(): ServiceController<WidgetService> {
            app.sendBroadcast(Intent(app, MyLocationWidget::class.java).setAction("sw"))
            looper.idle()
            syncShown(true)
            // A blank latitude shows sync is on but no fix has arrived yet.
            assertEquals(" ", text(R.id.widget_latitude))
            val started = shadowApp.nextStartedService
            assertEquals(WidgetService::class.java.name, started.component!!.className)
            // Runs onCreate, then onStartCommand with flags 0 and start id 1.
            val service = Robolectric.buildService(WidgetService::class.java, started).create().startCommand(0, 1)
            looper.idle()
            return service
        }
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        // Robolectric drops a fix less than the 5 s interval after the last one (elapsed realtime).
        fun fix(lat: Double, lng: Double, second: Long) {
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat
                longitude = lng
                accuracy = 10f
                time = System.currentTimeMillis()
                // The fixes at seconds 1, 7 and 13 below are 6 s apart, over the 5 s interval, so
                // none is dropped.
                elapsedRealtimeNanos = second * 1000000000
            })
            looper.idle()
        }
        syncShown(false)

        val service = switchOn()
        fix(-23.5, -46.6, 1)
        assertEquals("23°30'0.00\"S", text(R.id.widget_latitude))
        assertEquals("46°36'0.00\"W", text(R.id.widget_longitude))
        syncShown(true)

        // Of a batch, the fix with the smallest error radius is shown.
        val batch = listOf(5f to 1.0, 50f to 2.0).map { (radius, lat) -> Location("gps").apply { accuracy = radius; latitude = lat } }
        // The batch reaches the provider under the fused location result key with action "lw".
        // Radius 5 carries latitude 1.0 and wins over radius 50 with 2.0.
        app.sendBroadcast(Intent(app, MyLocationWidget::class.java).setAction("lw")
            .putParcelableArrayListExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", ArrayList(batch)))
        looper.idle()
        assertEquals("1°0'0.00\"N", text(R.id.widget_latitude))
        syncShown(true)

        // Two minutes after switching on, the next fix is still shown and sync goes off.
        prefs.setWidgetSyncTime(System.currentTimeMillis() - 121000)
        // The sync start was moved back 121,000 ms, one second past two minutes, so this fix ends
        // sync. Worked: 0.8584 × 60 = 51.504 gives 51', and 0.504 × 60 = 30.24".
        fix(48.8584, 2.2945, 7)
        assertEquals("48°51'30.24\"N", text(R.id.widget_latitude))
        syncShown(false)
        assertEquals(WidgetService::class.java.name, shadowApp.nextStoppedService.component!!.className)
        service.destroy()

        // Without location permission the service sends "nlp".
        shadowApp.denyPermissions(ACCESS_FINE_LOCATION)
        // switchOn still sees sync on right after the broadcast; it goes off only once the service
        // runs.
        switchOn()
        syncShown(false)

        // The app's own fixes reach the widget through "nl" (the widget's request is gone).
        shadowApp.grantPermissions(ACCESS_FINE_LOCATION)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        fix(35.6586, 139.7454, 13)
        // 0.6586 × 60 = 39.516 gives 39' 30.96", and 0.7454 × 60 = 44.724 gives 44' 43.44".
        assertEquals("35°39'30.96\"N", text(R.id.widget_latitude))
        assertEquals("139°44'43.44\"E", text(R.id.widget_longitude))
        assertFalse(prefs.isWidgetSync())
        // The buttons still answer after the location updates.
        view(R.id.widget_sync_button_off).performClick()
        looper.idle()
        syncShown(true)
    }
}
