/*
 * Checks the settings tab, and the ad and PRO state kept in MyPrefs, against the running
 * MainActivity, the MyAds instance from Koin and the dialogs and toasts shown. The prefs are
 * emptied through reflection before and after each test, so every test starts from defaults. tab
 * switches the ViewPager page and then runs the main looper, so the page's views exist before they
 * are looked up.
 */
package com.zalrenor.geocoordenadas

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.viewpager.widget.ViewPager
import com.github.stephenvinouze.core.models.KinAppPurchase
import com.github.stephenvinouze.core.models.KinAppPurchaseResult
import com.zalrenor.geocoordenadas.utils.MyAds
import com.zalrenor.geocoordenadas.utils.MyPrefs
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    // The top-level prefs outlives the test's app: empty it before and after.
    private val stored get() = MyPrefs::class.java.getDeclaredField("prefs")
        .apply { isAccessible = true }.get(prefs) as SharedPreferences

    @Before
    fun clearPrefs() {
        // commit writes synchronously, so the very next read sees the emptied prefs.
        stored.edit().clear().commit()
    }

    @After
    fun tearDown() {
        clearPrefs()
        stopKoin()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun tab(activity: MainActivity, index: Int) {
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = index
        idle()
    }

    @Test
    fun settingsOnTheTabChangeThePositionTab() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tab(activity, 4)
        // After these two clicks, the position tab is expected to show decimal degrees, feet and
        // miles per hour.
        activity.findViewById<View>(R.id.settingsDms).performClick()
        activity.findViewById<View>(R.id.settingsMetric).performClick()
        tab(activity, 0)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.55052
            longitude = -46.633308
            altitude = 760.0
            speed = 10f
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        idle()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals("-23.550520", text(R.id.locationLatitude))
        // Worked numbers: 760 m / 0.3048 is 2493.44 ft, shown as 2493.4, and 10 m/s is 22.37 mph,
        // shown as 22.4.
        assertEquals("2493.4 ft", text(R.id.locationElevation))
        assertEquals("22.4 mph", text(R.id.locationSpeed))

        tab(activity, 4)
        activity.findViewById<View>(R.id.settingsThemeDark).performClick()
        assertEquals(ThemeType.DARK.value, prefs.getTema())
        // The dark theme is both stored and applied through AppCompatDelegate's process-wide night
        // mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun noAdsLastsThreeDaysAndPROForGood() {
        val ads = GlobalContext.get().get<MyAds>()
        // With empty prefs, ads are on and MyAds holds an interstitial; setNoAds is expected to
        // drop it.
        assertFalse(prefs.noAds())
        assertNotNull(ads.mInterstitialAd)
        prefs.setNoAds()
        assertTrue(prefs.noAds())
        assertNull(ads.mInterstitialAd)
        // Calendar does not follow Robolectric's clock: the expiry is moved back instead.
        val expiry = stored.getLong("no_ads", 0)
        val threeDays = TimeUnit.DAYS.toMillis(3)
        // setNoAds is expected to store now plus three days (259,200,000 ms) under "no_ads",
        // within 5 s of the test's own clock.
        assertTrue(Math.abs(expiry - threeDays - System.currentTimeMillis()) < 5000)
        // An expiry of now plus one minute keeps ads off. Now minus one minute ends the period,
        // and the interstitial is expected back.
        stored.edit().putLong("no_ads", expiry - threeDays + 60000).commit()
        assertTrue(prefs.noAds())
        stored.edit().putLong("no_ads", expiry - threeDays - 60000).commit()
        assertFalse(prefs.noAds())
        assertNotNull(ads.mInterstitialAd)
        // PRO turns ads off without any expiry.
        prefs.setPRO(true)
        assertTrue(prefs.noAds())
        assertNull(ads.mInterstitialAd)
    }

    @Test
    fun removeAdsAnswersUnpaidAndAPurchaseTurnsAdsOff() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val ads = GlobalContext.get().get<MyAds>()
        assertNotNull(ads.mInterstitialAd)
        tab(activity, 3)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.distanceAdView).visibility)
        tab(activity, 4)
        fun choose(item: Int) {
            activity.findViewById<View>(R.id.settingsRemoveAds).performClick()
            // The remove-ads dialog is expected to offer exactly these two entries, in this order.
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            assertEquals(listOf("Buy PRO", "Watch a video: no ads for three days"),
                (0..1).map { list.adapter.getItem(it).toString() })
            shadowOf(list).performItemClick(item)
            idle()
        }
        // The KinAppManager shown here answers any purchase with CANCEL, so buying PRO leaves both
        // PRO and no-ads off.
        choose(0)
        assertFalse(prefs.isPRO())
        assertFalse(prefs.noAds())
        choose(1)
        // With no video to load, choosing the video gives a toast and grants nothing.
        assertEquals("Can't load the video", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.noAds())

        // The purchase result is handed to the activity directly, as a successful billing
        // callback.
        activity.onPurchaseFinished(KinAppPurchaseResult.SUCCESS, KinAppPurchase("1", "ads", "t", 0))
        idle()
        assertTrue(prefs.isPRO())
        val recreated = controller.get()
        assertNull(ads.mInterstitialAd)
        tab(recreated, 3)
        // Once PRO, the distance tab's ad view is expected gone, and removeAds only answers with a
        // toast.
        assertEquals(View.GONE, recreated.findViewById<View>(R.id.distanceAdView).visibility)
        recreated.removeAds()
        assertEquals("You already have PRO", ShadowToast.getTextOfLatestToast())
    }
}
