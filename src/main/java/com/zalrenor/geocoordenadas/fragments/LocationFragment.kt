/*
 * Shows the device's current position (coordinates, elevation, accuracy and speed) and lets the
 * user look up its address, save it, open it on the map or share it. Each action reads the
 * position from the injected LocationMonitor's currentLocation when it runs, while updateUI is fed
 * a Location from outside or once in onViewCreated. The address lookup is a Retrofit call whose
 * result is cached together with the location it belongs to. An interstitial ad may be shown
 * before the address dialog, with showingAd holding the dialog back. A coroutine timer started in
 * onViewCreated warns when no fix exists after five seconds.
 */
package com.zalrenor.geocoordenadas.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ShareCompat
import androidx.fragment.app.Fragment

import com.crashlytics.android.Crashlytics
import com.github.zawadz88.materialpopupmenu.popupMenu
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zalrenor.geocoordenadas.GeolocationViewModel
import com.zalrenor.geocoordenadas.ImageActivity
import com.zalrenor.geocoordenadas.LocationMonitor
import com.zalrenor.geocoordenadas.MainActivity
import com.zalrenor.geocoordenadas.R
import com.zalrenor.geocoordenadas.model.retrofit.APIClient
import com.zalrenor.geocoordenadas.model.retrofit.APIInterface
import com.zalrenor.geocoordenadas.model.retrofit.AddressResponse
import com.zalrenor.geocoordenadas.utils.Dialogs
import com.zalrenor.geocoordenadas.utils.MyAds
import com.zalrenor.geocoordenadas.utils.Utils

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LocationFragment : Fragment() {

  /**
   * Used only to hand to the save dialog.
   */
  private val mViewModel by viewModel<GeolocationViewModel>()

  /**
   * Resolved lazily with the host activity as its parameter, so the first use must happen while
   * the fragment is attached, or requireActivity throws.
   */
  private val mLocationMonitor by inject<LocationMonitor> { parametersOf(requireActivity()) }

  /**
   * Source of the interstitial ad used after an address lookup and of native ad loading.
   */
  internal val ads: MyAds by inject()

  /**
   * True from ad.show() until onAdClosed; while set, showAddress returns at once and processFinish
   * opens no dialog.
   */
  internal var showingAd = false

  /**
   * Last looked-up address; the initial empty string counts as no cached address because the reuse
   * check uses isNullOrEmpty.
   */
  internal var mCurrentAddress: String? = ""

  /**
   * Location the cached address was fetched for, compared with the current fix to decide whether
   * to reuse the address.
   */
  private var mCurrentAddressLocation: Location? = null

  /**
   * Null until onViewCreated calls initCallback; cancelled in onPause.
   */
  private var job: Job? = null

  // Warns the user if no location has been obtained after five seconds
  private fun initCallback() {
    // GlobalScope is not tied to the fragment, so requireContext may throw if the fragment has
    // gone by the time the delay ends; the try block logs that instead of crashing. Main
    // dispatcher lets the Toast be shown.
    job = GlobalScope.launch(Dispatchers.Main) {
      delay(5000)
      // Checked once after the delay; a fix that arrives any time before then suppresses the
      // warning.
      if (mLocationMonitor.currentLocation == null) {
        try {
          Toast.makeText(requireContext(),
            R.string.gps_unvailable,
            Toast.LENGTH_LONG)
            .show()
        } catch (e: Exception) {
          Crashlytics.logException(e)
        }
      }
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_location, container, false)
  }

  override fun onPause() {
    super.onPause()
    // Cancelling marks the job as cancelled, which is the signal onResume uses to restart the
    // timer.
    job?.cancel()
  }

  override fun onResume() {
    super.onResume()
    // A job that already finished cannot be cancelled, so once the five seconds have passed, later
    // resumes start no new timer; only a pause during the wait restarts it.
    if (job?.isCancelled == true) {
      initCallback()
    }
  }

  @SuppressLint("RtlHardcoded")
  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)

    // Stays visible until updateUI sees an accuracy of 500 m or better.
    requireView().findViewById<ProgressBar>(R.id.locationProgressBar).visibility = View.VISIBLE

    // Fills the fields at once if a fix already exists; otherwise they wait for a later updateUI
    // call.
    mLocationMonitor.currentLocation?.let {
      updateUI(it)
    }

    loadNativeAds()

    requireView().findViewById<MaterialButton>(R.id.locationAddress).setOnClickListener {
      showAddress()
    }

    requireView().findViewById<MaterialButton>(R.id.locationSave).setOnClickListener {
      saveLocation()
    }

    requireView().findViewById<FloatingActionButton>(R.id.locationMap).setOnClickListener {
      // Any exception here, such as from the cast to MainActivity, is dropped without a message.
      try {
        val location = mLocationMonitor.currentLocation
        if (location != null) {
          (activity as MainActivity).goToMap(LatLng(location.latitude, location.longitude))
        } else {
          Toast.makeText(requireContext(),
            R.string.no_location_available,
            Toast.LENGTH_SHORT)
            .show()
        }
      } catch (e: Exception) {
      }
    }

    requireView().findViewById<FloatingActionButton>(R.id.share_current_location)
      .setOnClickListener {
        // Three share choices, shown anchored to the tapped button.
        val menu = popupMenu {
          section {
            title = getString(R.string.share_as)
            item {
              label = getString(R.string.text)
              icon = R.drawable.ic_textsms
              // Shares the text currently displayed in the latitude and longitude views, so it
              // follows formatCoordinates' output rather than raw degrees.
              callback = {
                ShareCompat.IntentBuilder.from(activity)
                  .setText(
                    getString(
                      R.string.share_as_text_holder,
                      requireView().findViewById<TextView>(R.id.locationLatitude).text,
                      requireView().findViewById<TextView>(R.id.locationLongitude).text
                    )
                  )
                  .setType("text/plain").intent.apply {
                    startActivity(this@apply)
                  }

              }
            }
            item {
              label = getString(R.string.map_link)

              icon = R.drawable.ic_map
              callback = {
                val location = mLocationMonitor.currentLocation
                if (location != null) {
                  // Locale.US keeps a dot as the decimal separator, and %f gives six decimals,
                  // e.g. 40.4 becomes "40.400000". Without a fix, tapping does nothing.
                  ShareCompat.IntentBuilder.from(activity)
                    .setText(
                      getString(
                        R.string.google_maps_url,
                        String.format(Locale.US, "%f", location.latitude),
                        String.format(Locale.US, "%f", location.longitude)
                      )
                    )
                    .setType("text/plain").intent.apply {
                      startActivity(this@apply)
                    }

                }
              }
            }
            item {
              label = getString(R.string.with_photo)

              icon = R.drawable.ic_camera_alt
              callback = {
                val location = mLocationMonitor.currentLocation
                if (location != null) {
                  // The analytics event is logged only when Utils.isNetwork reports a network.
                  if (Utils.isNetwork(requireContext())) {
                    val analytics = (activity as MainActivity).mFirebaseAnalytics
                    analytics.logEvent("photo", null)
                  }
                  // Passes the raw latitude and longitude doubles as extras under the keys "lat"
                  // and "lon".
                  Intent(requireContext(), ImageActivity::class.java).apply {
                    putExtra("lat", location.latitude)
                    putExtra("lon", location.longitude)
                  }.also { startActivity(it) }
                }
              }
            }
          }
        }
        menu.show(requireActivity(), anchorView = it)
      }

    // Starts the no-fix warning after the views are wired.
    initCallback()
  }

  /**
   * Returns while an interstitial is on screen, so repeated taps cannot stack requests or dialogs.
   */
  private fun showAddress() {
    if (showingAd) {
      return
    }
    if (Utils.isNetwork(requireContext())) {
      val analytics = (activity as MainActivity).mFirebaseAnalytics
      analytics.logEvent("address", null)
    }

    val location = mLocationMonitor.currentLocation
    if (location == null) {
      Toast.makeText(requireContext(),
        R.string.no_location_available,
        Toast.LENGTH_SHORT)
        .show()
      return
    }
    // Reuse the cached address while the location has not moved more than 50 m
    if (mCurrentAddressLocation != null &&
      !mCurrentAddress.isNullOrEmpty() && !(location.distanceTo(mCurrentAddressLocation!!) > 50f)) {
      // For example, a fix 30 m from the cached one shows the stored address with no request,
      // while 60 m triggers a new lookup; exactly 50 m still reuses it.
      mCurrentAddress?.let {
        processFinish(it)
      }
      return
    }

    // Query such as "40.416775,-3.703790", with the dot decimals forced by Locale.US.
    val loc = String.format(Locale.US, "%f,%f", location.latitude, location.longitude)

    val api = APIClient.getInstance(requireContext()).create(APIInterface::class.java)
    val apiKey = getString(R.string._google_api_key)
    val call = api.getAddress(loc, apiKey)
    // Disabled while the request is in flight so a second tap cannot send a duplicate; both
    // callbacks enable it again.
    view?.findViewById<MaterialButton>(R.id.locationAddress)?.isEnabled = false

    call.enqueue(object : Callback<AddressResponse> {

      override fun onFailure(
        call: Call<AddressResponse>,
        t: Throwable
      ) {
        try {
          // view is null if the fragment's view was destroyed before the callback, and the
          // null-aware calls then skip the update.
          view?.findViewById<MaterialButton>(R.id.locationAddress)?.isEnabled = true
        } catch (e: Exception) {
        }
      }

      override fun onResponse(
        call: Call<AddressResponse>,
        response: Response<AddressResponse>
      ) {
        try {
          view?.findViewById<MaterialButton>(R.id.locationAddress)?.isEnabled = true
          // A null body ends quietly with only the button re-enabled. first() throws on an empty
          // result list, and the catch logs it.
          response.body()?.let {
            mCurrentAddress = it.results.first().formattedAddress
            // Caches the location captured when the request was made, not where the device is when
            // the response arrives.
            mCurrentAddressLocation = location

            val ad = ads.mInterstitialAd
            if (ad != null && ad.isLoaded) {
              // The listener is set before show, so closing the ad clears showingAd first, then
              // opens the dialog, then preloads the next interstitial.
              ad.adListener = object : AdListener() {
                override fun onAdClosed() {
                  showingAd = false
                  processFinish(mCurrentAddress!!)
                  ad.loadAd(AdRequest.Builder().build())
                }
              }

              // Set before show so that no dialog opens over the ad.
              showingAd = true
              ad.show()

            } else {
              // When no ad is ready, a new one is requested only if none is already loading, and
              // the address dialog appears straight away.
              if (ad != null && !ad.isLoading) {
                ad.loadAd(AdRequest.Builder().build())
              }
              mCurrentAddress?.let {
                processFinish(it)
              }
            }
          }
        } catch (e: Exception) {
          Crashlytics.logException(e)
        }

      }
    })
  }

  /**
   * Stores the address and opens the dialog unless an ad is showing. Called both for cached
   * addresses and after a lookup. Errors are printed, not rethrown.
   */
  fun processFinish(output: String) {
    try {
      mCurrentAddress = output
      if (mCurrentAddress != null) {
        if (!showingAd) {
          Dialogs.showAddressDialog(requireContext(), mCurrentAddress!!)
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }

  }

  /**
   * Does nothing without a fix.
   */
  private fun saveLocation() {
    mLocationMonitor.currentLocation?.let { location ->
      Dialogs.showSaveDialog(mViewModel, requireActivity() as MainActivity, location)
    }
  }

  /**
   * Uses requireView, so it throws if called before the view exists or after it is destroyed.
   * Index 0 goes to latitude and index 1 to longitude.
   */
  fun updateUI(location: Location) {
    val coordinates = Utils.formatCoordinates(location, requireContext())
    requireView().findViewById<TextView>(R.id.locationLatitude).text = coordinates[0]
    requireView().findViewById<TextView>(R.id.locationLongitude).text = coordinates[1]
    requireView().findViewById<TextView>(R.id.locationElevation).text =
      Utils.formatSize(location.altitude, requireContext())
    val accuracy = location.accuracy
    requireView().findViewById<TextView>(R.id.locationAccurancy).text =
      Utils.formatSize(accuracy, requireContext())
    requireView().findViewById<TextView>(R.id.locationSpeed).text =
      Utils.formatSpeed(location.speed.toDouble(), requireContext())

    // Above 500 m the fix counts as too rough: for example, 620 m keeps the progress bar and hides
    // sharing, while 12 m hides the bar and shows the share button.
    if (accuracy > 500.0f) {
      requireView().findViewById<ProgressBar>(R.id.locationProgressBar).visibility =
        View.VISIBLE
      requireView().findViewById<FloatingActionButton>(R.id.share_current_location).hide()
    } else {
      requireView().findViewById<ProgressBar>(R.id.locationProgressBar).visibility = View.GONE
      requireView().findViewById<FloatingActionButton>(R.id.share_current_location).show()
    }
    // The network check runs again on every update, so the address button appears or disappears as
    // connectivity changes.
    requireView().findViewById<MaterialButton>(R.id.locationAddress).visibility =
      if (Utils.isNetwork(requireContext())) View.VISIBLE else View.GONE
  }

  /**
   * Registers each child view with the native ad view before handing it to ads.loadNativeAd, which
   * fills them.
   */
  private fun loadNativeAds() {
    val adView = requireView().findViewById<UnifiedNativeAdView>(R.id.locationNativeAdView)

    adView.mediaView = requireView().findViewById<MediaView>(R.id.location_ad_media)
    adView.headlineView = requireView().findViewById<TextView>(R.id.location_ad_headline)
    adView.bodyView = requireView().findViewById<TextView>(R.id.location_ad_body)
    adView.callToActionView =
      requireView().findViewById<Button>(R.id.location_ad_call_to_action)
    adView.iconView = requireView().findViewById<ImageView>(R.id.location_ad_icon)
    adView.priceView = requireView().findViewById<TextView>(R.id.location_ad_price)
    adView.starRatingView = requireView().findViewById<RatingBar>(R.id.location_ad_stars)
    adView.storeView = requireView().findViewById<TextView>(R.id.location_ad_store)
    adView.advertiserView = requireView().findViewById<TextView>(R.id.location_ad_advertiser)

    ads.loadNativeAd(adView)
  }
}
