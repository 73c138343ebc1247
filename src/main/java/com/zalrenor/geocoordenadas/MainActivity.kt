/*
 * MainActivity hosts a tab pager of fragments, passes location updates from an injected
 * LocationMonitor to the widget and the location and distance tabs, offers to save coordinates
 * that arrive in a deep link, and handles ad removal through an in-app purchase or a rewarded
 * video. onCreate binds billing, builds the tabs, sets the monitor callback and then reads the
 * launch intent. Tab selection switches the monitor's low-power mode, and pause and resume are
 * passed on to both the monitor and the ads. A purchase or a reward updates prefs and calls
 * recreate(), so the whole screen is rebuilt with the new ad state.
 */
package com.zalrenor.geocoordenadas

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.crashlytics.android.Crashlytics
import com.github.stephenvinouze.core.managers.KinAppManager
import com.github.stephenvinouze.core.models.KinAppProductType
import com.github.stephenvinouze.core.models.KinAppPurchase
import com.github.stephenvinouze.core.models.KinAppPurchaseResult
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.analytics.FirebaseAnalytics
import com.zalrenor.geocoordenadas.db.Geolocation
import com.zalrenor.geocoordenadas.di.gpsModule
import com.zalrenor.geocoordenadas.fragments.CompassFragment
import com.zalrenor.geocoordenadas.fragments.DistanceFragment
import com.zalrenor.geocoordenadas.fragments.LocationFragment
import com.zalrenor.geocoordenadas.fragments.LocationsManagerFragment
import com.zalrenor.geocoordenadas.fragments.MapFragment
import com.zalrenor.geocoordenadas.fragments.SettingsFragment
import com.zalrenor.geocoordenadas.utils.Dialogs
import com.zalrenor.geocoordenadas.utils.MyAds
import com.zalrenor.geocoordenadas.utils.Utils
import kotlinx.android.synthetic.main.activity_main.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.context.loadKoinModules
import org.koin.core.context.unloadKoinModules
import org.koin.core.parameter.parametersOf

/**
 * Serves as its own billing listener and rewarded-video listener; their callbacks below are the
 * only places that change the PRO and no-ads preferences.
 */
class MainActivity : AppCompatActivity(), KinAppManager.KinAppListener, RewardedVideoAdListener {

    /**
     * These lateinit fragment fields are set in createTabs and may be replaced in instantiateItem,
     * so goToMap and gotoMapLocation must not be called before onCreate has run.
     */
    private lateinit var mapFragment: MapFragment
    private lateinit var locationFragment: LocationFragment
    private lateinit var distanceFragment: DistanceFragment
    private lateinit var locationsManagerFragment: LocationsManagerFragment
    private val mViewModel: GeolocationViewModel by viewModel()
    /**
     * The monitor is built with this activity as a parameter and is resolved when first used,
     * which happens in onCreate or onResume.
     */
    private val locationMonitor: LocationMonitor by inject { parametersOf(this) }
    private val ads: MyAds by inject()
    private val billingManager = KinAppManager(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY")
    /**
     * The map is always added second, so its position stays 1 whether or not the compass tab
     * exists.
     */
    private val mapTabIndex = 1
    lateinit var mFirebaseAnalytics: FirebaseAnalytics

    /**
     * The widget always gets the update; each fragment gets it only while attached, because the
     * pager may not have created it yet.
     */
    private fun onLocationChanged(location: Location) {
        Utils.sendLocationToWidget(applicationContext, location)

        if (locationFragment.isAdded) locationFragment.updateUI(location)
        if (distanceFragment.isAdded) distanceFragment.updateUI()
    }

    /**
     * The order of the added fragments sets the tab positions: 0 location, 1 map, 2 locations
     * manager, then compass if the sensor exists, then distance and settings, giving 6 tabs with a
     * compass and 5 without.
     */
    private fun createTabs() {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        locationFragment = LocationFragment()
        distanceFragment = DistanceFragment()
        mapFragment = MapFragment()
        locationsManagerFragment = LocationsManagerFragment()

        adapter.addFragment(locationFragment)
        adapter.addFragment(mapFragment)
        adapter.addFragment(locationsManagerFragment)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
            adapter.addFragment(CompassFragment())
        }
        adapter.addFragment(distanceFragment)
        adapter.addFragment(SettingsFragment())

        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Only the first tab keeps the monitor at full rate; selecting any other position, for
            // example 1 for the map, sets lowPower to true.
            override fun onPageSelected(position: Int) {
                locationMonitor.lowPower = position != 0
            }
        })
        // This must follow setting the adapter, since the tabs are created from it; getPageTitle
        // returns null, so the icons are assigned afterwards.
        tabs.setupWithViewPager(viewPager)


        tabs.getTabAt(0)?.setIcon(R.drawable.ic_my_location)
        tabs.getTabAt(mapTabIndex)?.setIcon(R.drawable.ic_map)
        tabs.getTabAt(2)?.setIcon(R.drawable.ic_edit_location)

        // The icon positions use the same compass check as the fragment list, so distance is at 4
        // with a compass and at 3 without.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
            tabs?.getTabAt(3)?.setIcon(R.drawable.ic_compass)
            tabs?.getTabAt(4)?.setIcon(R.drawable.ic_distance)
            tabs?.getTabAt(5)?.setIcon(R.drawable.ic_settings)
        } else {
            tabs?.getTabAt(3)?.setIcon(R.drawable.ic_distance)
            tabs?.getTabAt(4)?.setIcon(R.drawable.ic_settings)
        }
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches the resumed state;
     * neighbouring pages stay started.
     */
    private inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val mFragmentList = ArrayList<Fragment>()

        /**
         * The FragmentManager calls this only for positions where it holds no fragment yet, so the
         * list order decides what each position shows.
         */
        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        internal fun addFragment(fragment: Fragment) {
            mFragmentList.add(fragment)
        }

        // After a recreate the pager shows the fragments that the FragmentManager restored, not
        // the ones made in createTabs, so the fields are pointed at the fragments it shows.
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position)
            when (fragment) {
                is LocationFragment -> locationFragment = fragment
                is MapFragment -> mapFragment = fragment
                is DistanceFragment -> distanceFragment = fragment
                is LocationsManagerFragment -> locationsManagerFragment = fragment
            }
            return fragment
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return null
        }
    }

    /**
     * Switches to the map tab first, then centers the map through the current mapFragment field.
     */
    fun goToMap(location: LatLng) {
        viewPager?.currentItem = mapTabIndex
        mapFragment.setCenterPosition(location)
        mapFragment.centerLocation(location)
    }

    fun gotoMapLocation(location: Geolocation) {
        viewPager?.currentItem = mapTabIndex
        mapFragment.adicionarMarcador(location)
    }

    // Offers to save a location given by the uri's lat/lng query parameters
    private fun handleUri(data: Uri) {
        // Both parameters must be present, or the link is ignored without any message.
        if (!data.queryParameterNames.containsAll(listOf("lat", "lng"))) return

        val lat = data.getQueryParameter("lat")?.toDoubleOrNull()
        val lng = data.getQueryParameter("lng")?.toDoubleOrNull()

        // Values that are not numbers or are out of range are rejected: lat=40.4&lng=-3.7 passes,
        // while lat=95 or lng=abc returns here.
        if (lat == null || lat !in -90.0..90.0
            || lng == null || lng !in -180.0..180.0) return

        val latLng = LatLng(lat, lng)
        // The name parameter is optional; when it is missing, the dialog gets an empty label.
        val label = data.getQueryParameter("name")

        Dialogs.showSaveMapLocation(this, latLng, label.orEmpty(), mViewModel)
        try {
            // Moves to position 2, the locations manager tab, with a smooth scroll.
            findViewById<ViewPager>(R.id.viewPager).setCurrentItem(2, true)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    /**
     * A failure in the super call is only printed, so the request-100 handling below still runs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (requestCode == 100) {
            try {
                when (resultCode) {
                    // For request 100, an OK result restarts location requests, and any other
                    // result shows the GPS-disabled toast.
                    Activity.RESULT_OK -> locationMonitor.initLocationRequests()
                    else -> Toast.makeText(applicationContext, getString(R.string.gps_disabled), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The content view must be set before the toolbar and tabs are used, and createTabs must run
     * before the callback is set, so onLocationChanged never reads unset fragment fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        billingManager.bind(this)

        createTabs()
        locationMonitor.callback = { onLocationChanged(it) }

        // Deeplink with geo information
        intent?.data?.let { handleUri(it) }
    }

    /**
     * Ads are paused before the monitor, and onResume resumes them in the reverse order.
     */
    override fun onPause() {
        super.onPause()
        ads.onPause()
        locationMonitor.onPause()
    }

    override fun onResume() {
        super.onResume()
        locationMonitor.onResume()
        ads.onResume()
    }

    override fun onDestroy() {
        billingManager.unbind()
        // The monitor holds this activity: its single goes with it.
        unloadKoinModules(gpsModule)
        // Loading the module again right away means the next activity instance gets a new monitor
        // bound to itself.
        loadKoinModules(gpsModule)
        super.onDestroy()
    }

    override fun onBillingReady() {}

    /**
     * SUCCESS and ALREADY_OWNED both grant PRO, and every other result is ignored with no message.
     */
    override fun onPurchaseFinished(purchaseResult: KinAppPurchaseResult, purchase: KinAppPurchase?) {
        when (purchaseResult) {
            KinAppPurchaseResult.SUCCESS,
            KinAppPurchaseResult.ALREADY_OWNED -> {
                Toast.makeText(this, "PRO", Toast.LENGTH_SHORT).show()
                prefs.setPRO(true)
                ads.clear()
                // recreate() rebuilds the activity so the layout reflects the cleared ads and the
                // new PRO flag.
                recreate()
            }
            else -> {}
        }
    }

    // Rewarded ads
    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        Toast.makeText(this, R.string.cant_load_the_video, Toast.LENGTH_SHORT).show()
    }

    /**
     * Any reward sets the no-ads flag; the reward item itself is not read.
     */
    override fun onRewarded(rewardItem: RewardItem?) {
        prefs.setNoAds()
        ads.clear()
        recreate()
    }

    override fun onRewardedVideoCompleted() {}

    /**
     * When the video is closed without a reward, the no-ads flag is still false, so the user is
     * told no reward was given.
     */
    override fun onRewardedVideoAdClosed() {
        ads.mRewardedVideoAd?.run {
            if (!prefs.noAds()) {
                Toast.makeText(this@MainActivity, R.string.you_was_not_rewarded, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onRewardedVideoStarted() {}
    override fun onRewardedVideoAdLoaded() {
        // Shows the video as soon as it loads, which covers the case where removeAds asked for a
        // load that had not finished.
        ads.mRewardedVideoAd?.show()
    }

    override fun onRewardedVideoAdLeftApplication() {}
    override fun onRewardedVideoAdOpened() {}

    /**
     * Without network, only a toast is shown. A PRO user is told they already have it, a user with
     * no-ads set goes straight to the purchase, and everyone else chooses between buying (index 0)
     * and watching a video (any other index).
     */
    fun removeAds() {
        if (Utils.isNetwork(this)) {
            mFirebaseAnalytics.logEvent("removeAds", null)
            when {
                prefs.isPRO() -> Toast.makeText(this, R.string.already_pro, Toast.LENGTH_SHORT).show()
                prefs.noAds() -> billingManager.purchase(this, "ads", KinAppProductType.INAPP)
                else -> {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(R.string.remove_ads)
                    builder.setItems(arrayOf(getString(R.string.buy_pro), getString(R.string.remove_for_three_days))) { _, which ->
                        when (which) {
                            0 -> billingManager.purchase(this, "ads", KinAppProductType.INAPP)
                            else -> {
                                ads.loadRewardedVideo(this@MainActivity)
                                // A video that is already loaded plays at once; otherwise a wait
                                // message is shown and onRewardedVideoAdLoaded plays it later if
                                // this activity receives that callback.
                                ads.mRewardedVideoAd?.run {
                                    when {
                                        isLoaded -> show()
                                        else -> Toast.makeText(this@MainActivity, R.string.please_wait_video_is_loading, Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }
                    }
                    builder.show()
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_SHORT).show()
        }
    }
}
