/*
 * Shows the distance between two places, each chosen from the saved geolocations or the device's
 * current position. After the view is created, start loads the saved locations off the main thread
 * into one shared search list, then makes both cards open a searchable dialog over it. Each pick
 * sets place1 or place2 and calls updateUI, which fills any unset place from the location monitor,
 * shows coordinates and accuracy, and computes the distance with Location.distanceBetween.
 * onResume resumes the banner ad and logs an analytics event.
 */
package com.zalrenor.geocoordenadas.fragments

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdView
import com.google.android.material.card.MaterialCardView
import com.zalrenor.geocoordenadas.GeolocationViewModel
import com.zalrenor.geocoordenadas.LocationMonitor
import com.zalrenor.geocoordenadas.MainActivity
import com.zalrenor.geocoordenadas.R
import com.zalrenor.geocoordenadas.db.Geolocation
import com.zalrenor.geocoordenadas.searchdialog.OnSearchItemSelected
import com.zalrenor.geocoordenadas.searchdialog.SearchListItem
import com.zalrenor.geocoordenadas.searchdialog.SearchableDialog
import com.zalrenor.geocoordenadas.utils.MyAds
import com.zalrenor.geocoordenadas.utils.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class DistanceFragment : Fragment() {

    private val mViewModel: GeolocationViewModel by viewModel()
    /**
     * Injected lazily with the hosting activity as its parameter, so the first access must happen
     * while the fragment is attached or requireActivity throws.
     */
    private val mLocationMonitor by inject<LocationMonitor> { parametersOf(requireActivity()) }
    private val ads by inject<MyAds>()
    /**
     * Stays null until the background load assigns it; dialog picks look up the chosen place here
     * by id.
     */
    private var geoLocations: List<Geolocation>? = null
    /**
     * A null place means nothing is resolved yet; updateUI replaces it with the current position
     * whenever the monitor has one.
     */
    private var place1: Geolocation? = null
    private var place2: Geolocation? = null
    /**
     * Items shown by both dialogs, where key 0 stands for the current position; a saved location
     * whose id is null also gets key 0 and is then handled as the current position when picked.
     */
    private var locations: MutableList<SearchListItem> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_distance, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the banner is resumed each time the screen returns to the
        // foreground.
        ads.onResume(requireView().findViewById<AdView>(R.id.distanceAdView))

        //analytics
        try {
            (activity as MainActivity).mFirebaseAnalytics.logEvent("DistanceResume", null)
        } catch (e: Exception) {

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Called here rather than in onCreateView because start looks up the cards through
        // requireView.
        start()
    }

    private fun start() {
        // Uses GlobalScope, so the job is not cancelled with the fragment; the try around the view
        // work swallows failures such as requireView throwing after the view is gone.
        GlobalScope.launch(Dispatchers.Main) {
            //load data to lists
            val coroutineOp = async(Dispatchers.IO) {
                // Any exception while loading is swallowed, leaving geoLocations and locations as
                // they were, so the dialogs may show fewer entries.
                try {
                    //load geolocations
                    geoLocations = mViewModel.getAllLocations()
                    // If geoLocations is null, the elvis falls back to this cleared list, leaving
                    // only the current-position entry. For example, saved ids 5 and 9 give items
                    // 5, 9 and then 0 for the current position.
                    locations.clear()
                    locations = geoLocations?.map {
                        SearchListItem(
                            it.id ?: 0,
                            it.name
                        )
                    }?.toMutableList() ?: locations
                    //add current location
                    locations.add(SearchListItem(0, getString(R.string.current_location)))
                } catch (e: Exception) {
                }
            }
            // Waits for the list so the listeners and the first updateUI only run once the load
            // has finished.
            coroutineOp.await()

            try {
                requireView().findViewById<MaterialCardView>(R.id.p1).setOnClickListener {
                    SearchableDialog(requireActivity(),
                        locations,
                        getString(R.string.geo_location),
                        object : OnSearchItemSelected {
                            override fun onItemSelected(searchListItem: SearchListItem) {
                                // With no fix from the monitor, place1 keeps its previous value.
                                if (searchListItem.key == 0) {
                                    //selected current location, convert to geolocation
                                    mLocationMonitor.currentLocation?.let {
                                        place1 = Geolocation(
                                            name = getString(R.string.current_location),
                                            lat = it.latitude,
                                            lng = it.longitude,
                                            accuracy = it.accuracy
                                        )
                                    }
                                } else {
                                    //selected some known location, set the geolocation with it
                                    place1 = geoLocations?.firstOrNull { it.id == searchListItem.key }
                                }

                                // Redraws all fields so the distance reflects the new first place.
                                updateUI()
                            }

                        }).show()
                }

                requireView().findViewById<MaterialCardView>(R.id.p2).setOnClickListener {
                    SearchableDialog(requireActivity(),
                        locations,
                        getString(R.string.geo_location),
                        object : OnSearchItemSelected {
                            override fun onItemSelected(searchListItem: SearchListItem) {
                                // Same handling as the first card, but it sets the second place.
                                if (searchListItem.key == 0) {
                                    //selected current location, convert to geolocation
                                    mLocationMonitor.currentLocation?.let {
                                        place2 = Geolocation(
                                            name = getString(R.string.current_location),
                                            lat = it.latitude,
                                            lng = it.longitude,
                                            accuracy = it.accuracy
                                        )
                                    }
                                } else {
                                    //selected some known location, set the geolocation with it
                                    place2 = geoLocations?.firstOrNull { it.id == searchListItem.key }
                                }

                                // Redraws with the new second place.
                                updateUI()
                            }

                        }).show()
                }

                // Initial draw; with both places unset, both resolve to the current position if a
                // fix exists, giving a distance of zero.
                updateUI()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Resolves unset places from the current position, then writes name, latitude, longitude and
     * accuracy for each place, using the empty-text string where a place is still null, and
     * finally the distance and combined error, or empty text when either place is missing.
     */
    fun updateUI() {
        //check place 1
        if (place1 == null) {
            // Runs on every call, so an unset place is retried each time the screen is redrawn.
            mLocationMonitor.currentLocation?.let {
                place1 = Geolocation(
                    name = getString(R.string.current_location),
                    lat = it.latitude,
                    lng = it.longitude,
                    accuracy = it.accuracy
                )
            }
        }
        //check place 2
        if (place2 == null) {
            mLocationMonitor.currentLocation?.let {
                place2 = Geolocation(
                    name = getString(R.string.current_location),
                    lat = it.latitude,
                    lng = it.longitude,
                    accuracy = it.accuracy
                )
            }
        }
        //show place 1
        requireView().findViewById<TextView>(R.id.distancePlace1).text = place1?.name ?: "*"
        // Worst-case error is the sum of both accuracies; for example 5 m and 12 m give 17 m.
        var maxError = 0f
        if (place1 != null) {
            requireView().findViewById<TextView>(R.id.dLat1).text =
                Utils.formatLatitude(place1?.lat ?: 0.0, requireContext())
            requireView().findViewById<TextView>(R.id.dLng1).text =
                Utils.formatLongitude(place1?.lng ?: 0.0, requireContext())
            requireView().findViewById<TextView>(R.id.dAcc1).text =
                Utils.formatSize(place1?.accuracy ?: 0f, requireContext())
            maxError += place1?.accuracy ?: 0f
        } else {
            // Placeholder shown while no place could be resolved.
            requireView().findViewById<TextView>(R.id.dLat1).text = getString(R.string.empty_text)
            requireView().findViewById<TextView>(R.id.dLng1).text = getString(R.string.empty_text)
            requireView().findViewById<TextView>(R.id.dAcc1).text = getString(R.string.empty_text)
        }
        //show place 2
        requireView().findViewById<TextView>(R.id.distancePlace2).text = place2?.name ?: "*"
        if (place2 != null) {
            requireView().findViewById<TextView>(R.id.dLat2).text =
                Utils.formatLatitude(place2?.lat ?: 0.0, requireContext())
            requireView().findViewById<TextView>(R.id.dLng2).text =
                Utils.formatLongitude(place2?.lng ?: 0.0, requireContext())
            requireView().findViewById<TextView>(R.id.dAcc2).text =
                Utils.formatSize(place2?.accuracy ?: 0f, requireContext())
            maxError += place2?.accuracy ?: 0f
        } else {
            requireView().findViewById<TextView>(R.id.dLat2).text = getString(R.string.empty_text)
            requireView().findViewById<TextView>(R.id.dLng2).text = getString(R.string.empty_text)
            requireView().findViewById<TextView>(R.id.dAcc2).text = getString(R.string.empty_text)
        }
        //calc distance
        if (place1 != null && place2 != null) {
            //calc distance
            val results = FloatArray(3)
            // Only results[0], the distance in meters, is read; the remaining two slots are left
            // unused.
            Location.distanceBetween(
                place1?.lat ?: 0.0, place1?.lng ?: 0.0,
                place2?.lat ?: 0.0, place2?.lng ?: 0.0, results
            )
            //show distance
            requireView().findViewById<TextView>(R.id.dDistance).text =
                Utils.formatSize(results[0], requireContext())
            // Same distance shown a second time through the larger-unit formatter.
            requireView().findViewById<TextView>(R.id.dDistance1).text =
                Utils.formatMegaSize(results[0], requireContext())

            // A zero distance, such as both places being the current position, shows zero error
            // rather than the summed accuracies; accuracy 8 on each would show 0, not 16.
            if (results[0] > 0) {
                //show max total error
                requireView().findViewById<TextView>(R.id.dMaxError).text =
                    getString(
                        R.string.max_error,
                        Utils.formatSize(maxError, requireContext())
                    )
            } else {
                //show max total error
                requireView().findViewById<TextView>(R.id.dMaxError).text =
                    getString(
                        R.string.max_error,
                        Utils.formatSize(0f, requireContext())
                    )
            }
        } else {
            //show no value
            requireView().findViewById<TextView>(R.id.dDistance).text = getString(R.string.empty_text)
            // Reached when either place is still null, meaning it was not picked and no current
            // fix was available.
            requireView().findViewById<TextView>(R.id.dDistance1).text = getString(R.string.empty_text)
            //show no value
            requireView().findViewById<TextView>(R.id.dMaxError).text = getString(R.string.empty_text)
        }
    }
}
