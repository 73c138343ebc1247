package com.zalrenor.geocoordenadas

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.TextView
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class ProbeTmpTest {
    @After
    fun tearDown() = stopKoin()

    @Test
    fun probe() {
        val c0 = Calendar.getInstance().timeInMillis
        val s0 = System.currentTimeMillis()
        ShadowSystemClock.advanceBy(4, TimeUnit.DAYS)
        println("PROBE calendar delta=" + (Calendar.getInstance().timeInMillis - c0) + " system delta=" + (System.currentTimeMillis() - s0) + " shadow=" + ShadowSystemClock.currentTimeMillis())
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val a = controller.get()
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 10.0; longitude = 20.0; accuracy = 5f; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
        println("PROBE recreated lat=" + a.findViewById<TextView>(R.id.locationLatitude).text)
    }
}
