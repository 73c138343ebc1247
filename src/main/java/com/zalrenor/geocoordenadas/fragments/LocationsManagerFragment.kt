/*
 * Shows the saved locations as a paged, searchable list and offers tools to add, save and share
 * them. onViewCreated attaches the adapter, starts observing the view model's paged list and wires
 * every button. The fragment is itself the observer, so onChanged switches between the list and
 * the empty-state panel and hands each new page list to the adapter. Sharing first asks for
 * storage permission, then may show an interstitial ad, then opens a chooser that leads to the
 * image, text or KML export.
 */
package com.zalrenor.geocoordenadas.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.app.ShareCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.paging.PagedList
import androidx.recyclerview.widget.RecyclerView
import com.github.zawadz88.materialpopupmenu.popupMenu
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.material.button.MaterialButton
import com.zalrenor.geocoordenadas.GeolocationViewModel
import com.zalrenor.geocoordenadas.LocationMonitor
import com.zalrenor.geocoordenadas.MainActivity
import com.zalrenor.geocoordenadas.R
import com.zalrenor.geocoordenadas.adapters.PagingLocationsAdapter
import com.zalrenor.geocoordenadas.db.Geolocation
import com.zalrenor.geocoordenadas.utils.Dialogs
import com.zalrenor.geocoordenadas.utils.KmlUtils
import com.zalrenor.geocoordenadas.utils.MyAds
import com.zalrenor.geocoordenadas.utils.Utils
import com.kotlinpermissions.KotlinPermissions
import java.util.Calendar
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

/**
 * Implementing the paged-list Observer directly lets search detach and reattach this same
 * instance.
 */
class LocationsManagerFragment : Fragment(), Observer<PagedList<Geolocation>> {
    private lateinit var adapter: PagingLocationsAdapter
    val geoViewModel: GeolocationViewModel by viewModel()
    /**
     * The location monitor is built with the host activity as its parameter, so it can only be
     * resolved while the fragment is attached.
     */
    private val mLocationMonitor: LocationMonitor by inject { parametersOf(requireActivity()) }
    private val ads: MyAds by inject()

    /**
     * Builds a popup anchored to the create button with two ways to add a location: a typed-in
     * dialog or a QR scan.
     */
    private fun createNew() {
        popupMenu {
            dropdownGravity = Gravity.TOP
            section {
                title = getString(R.string.add_new_location)
                item {
                    label = getString(R.string.text)
                    icon = R.drawable.ic_textsms
                    callback = { Dialogs.showCreateNewDialog(geoViewModel, requireActivity()) }
                }
                item {
                    label = getString(R.string.qrcode)
                    icon = R.drawable.ic_line_style
                    // The QR path needs the camera permission; readQR runs only if the user grants
                    // it.
                    callback = { KotlinPermissions.with(requireActivity()).permissions(android.Manifest.permission.CAMERA).onAccepted { readQR() }.ask() }
                }
            }
        }.show(requireContext(), requireView().findViewById(R.id.button_create_new_location))
    }

    private fun readQR() {
        Dialogs.showCreateNewByQR(geoViewModel, requireActivity())
    }

    private fun share() {
        // Call showShareSelector on ads dismiss or if the ads aren't available
        ads.mInterstitialAd?.let {
            if (it.isLoaded) { // Show the ad
                // The listener is set just before show, so closing the ad both preloads the next
                // one and then continues to the share chooser; without it nothing would open after
                // an ad.
                it.adListener = object : AdListener() {
                    override fun onAdClosed() { // Load the next interstitial.
                        it.loadAd(AdRequest.Builder().build())
                        showShareSelector()
                    }
                }
                it.show()
            } else showShareSelector()
        } ?: showShareSelector()
    }

    private fun shareAsImage() {
        try {
            val listView = requireView().findViewById<RecyclerView>(R.id.listView_locations)
            // The bitmap matches the list's current on-screen size, so only the rows laid out in
            // view are captured, not those scrolled away.
            val bitmap = Bitmap.createBitmap(listView.width, listView.height, Bitmap.Config.ARGB_8888)
            if (bitmap != null) { // Draw the view into the bitmap
                val canvas = Canvas(bitmap)
                listView.draw(canvas)
                // insertImage writes the bitmap to the shared image store and returns its URI as a
                // string, titled with the app name and the current time; this is why sharing asks
                // for storage permission first.
                val path = MediaStore.Images.Media.insertImage(context!!.contentResolver, bitmap, getString(R.string.app_name) + ": " + Calendar.getInstance().time, null)
                val uri = Uri.parse(path)
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                shareIntent.type = "image/png"
                startActivity(shareIntent)
            }
            // The bitmap is recycled once the image has been stored and the share intent started.
            bitmap?.recycle()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), R.string.cant_save, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * One-shot read: the observer exports the list on its first delivery when it is non-null, then
     * removes observers so later database changes do not start another export.
     */
    private fun shareAsKml() = geoViewModel.getAllLocationsLiveData().let { data -> data.observe(viewLifecycleOwner, object : Observer<List<Geolocation>?> {
        override fun onChanged(t: List<Geolocation>?) {
            t?.run { KmlUtils.exportGeolocations(this, requireContext()) }
            data.removeObservers(viewLifecycleOwner)
        }
    }) }

    /**
     * Same one-shot read as the KML export, but it opens a multi-choice dialog with every location
     * preselected.
     */
    private fun shareAsText() = geoViewModel.getAllLocationsLiveData().let { data -> data.observe(viewLifecycleOwner, object : Observer<List<Geolocation>?> {
        override fun onChanged(t: List<Geolocation>?) {
            t?.run {
                // The array mirrors the checkboxes by index; with three locations and the second
                // unticked it is [true, false, true], and only the first and third reach the
                // shared text.
                val selectedLines = BooleanArray(this.size) { true }
                AlertDialog.Builder(requireContext()).run {
                    setMultiChoiceItems(map { it.name }.toTypedArray(), selectedLines) { dialog, which, isChecked -> selectedLines[which] = isChecked }
                    setCancelable(true)
                    // These two buttons get a null handler here and their real listeners in the
                    // show listener below, because buttons set through the builder close the
                    // dialog when pressed.
                    setNeutralButton(R.string.set_all, null)
                    setNegativeButton(R.string.clear_all, null)
                    setPositiveButton(R.string.ok) { dialog, which ->
                        var text = ""
                        forEachIndexed { index, geolocation ->
                            if (selectedLines[index]) {
                                // Each selected location becomes one line: the name, the formatted
                                // latitude, two spaces, then the formatted longitude.
                                text += geolocation.name + " = " + Utils.formatLatitude(geolocation.lat, requireContext()) + "  " + Utils.formatLongitude(geolocation.lng, requireContext()) + "\n"
                            }
                        }

                        ShareCompat.IntentBuilder.from(requireActivity())
                                .setText(text)
                                .setType("text/plain")
                                .intent.run {
                                    startActivity(this)
                                }

                        dialog.dismiss()
                    }
                    create().apply {
                        setOnShowListener {
                            (it as AlertDialog).run {
                                getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                                    // Both the backing array and the visible checkboxes are
                                    // changed together, so the shared text matches what the user
                                    // sees.
                                    selectedLines.fill(true)
                                    for (a in 0..listView.adapter.count) listView.setItemChecked(a, true)
                                    listView.requestLayout()
                                }
                                getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                                    selectedLines.fill(false)
                                    for (a in 0..listView.adapter.count) listView.setItemChecked(a, false)
                                    listView.requestLayout()
                                }
                            }
                        }
                    }.show()
                }
            }

            // Detaching here means the dialog opens only once, even if the list changes later.
            data.removeObservers(viewLifecycleOwner)
        }
    }) }

    /**
     * The item index picks the export: 0 is image, 1 is text, and any other index is KML.
     */
    private fun showShareSelector() {
        AlertDialog.Builder(requireContext()).run {
            setTitle(R.string.share_as)
            setItems(arrayOf(getString(R.string.image), getString(R.string.text), getString(R.string.kml_file))) { dialog, which ->
                when (which) {
                    0 -> shareAsImage()
                    1 -> shareAsText()
                    else -> shareAsKml()
                }
            }
            show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_location_tools, container, false)
    }

    override fun onResume() {
        // After the base resume, the share button is made square by copying its height into its
        // width.
        super.onResume()
        (requireView().findViewById<MaterialButton>(R.id.locationToolsShare).layoutParams as LinearLayout.LayoutParams).let { it.apply { width = height } }.let { requireView().findViewById<MaterialButton>(R.id.locationToolsShare).layoutParams = it }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is given the host cast to MainActivity, so this fragment must be hosted by
        // MainActivity.
        adapter = PagingLocationsAdapter(geoViewModel, activity as MainActivity)
        requireView().findViewById<RecyclerView>(R.id.listView_locations).adapter = adapter
        geoViewModel.mAllPaging.observe(viewLifecycleOwner, this)
        requireView().findViewById<MaterialButton>(R.id.button_create_new_location).setOnClickListener { createNew() }
        // The share flow starts only after the write storage permission is granted, since the
        // image export writes to shared storage.
        requireView().findViewById<MaterialButton>(R.id.locationToolsShare).setOnClickListener { KotlinPermissions.with(requireActivity()).permissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE).onAccepted { share() }.ask() }
        // Nothing opens if the monitor has no current location yet.
        requireView().findViewById<MaterialButton>(R.id.save_current_location).setOnClickListener { mLocationMonitor.currentLocation?.let { Dialogs.showSaveDialog(geoViewModel, requireActivity() as MainActivity, it) } }
        // Tapping anywhere on the collapsed search view expands it.
        requireView().findViewById<SearchView>(R.id.locationSearch).setOnClickListener { (requireView().findViewById<SearchView>(R.id.locationSearch)).setIconified(false) }
        requireView().findViewById<SearchView>(R.id.locationSearch).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Every keystroke reruns the search and submit does the same; both return true to mark
            // the event handled.
            override fun onQueryTextChange(newText: String?): Boolean {
                newText?.let { search(it) }
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                query?.let { search(it) }
                return true
            }
        })
        // Closing the search passes an empty query to the view model, and returning true marks the
        // close as handled.
        requireView().findViewById<SearchView>(R.id.locationSearch).setOnCloseListener { search(""); true }
    }

    /**
     * The observer is removed before searchPaging and added again after it, so the fragment
     * follows whatever LiveData mAllPaging holds once the query has run.
     */
    fun search(query: String) {
        geoViewModel.mAllPaging.removeObserver(this)
        geoViewModel.searchPaging(query)
        geoViewModel.mAllPaging.observe(viewLifecycleOwner, this)
    }

    override fun onChanged(it: PagedList<Geolocation>?) {
        // A null list counts as empty too: on null, isEmpty() yields null, which is not false, so
        // the placeholder shows.
        if (it?.isEmpty() != false) {
            requireView().findViewById<RecyclerView>(R.id.listView_locations).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.noLocationSaved).visibility = View.VISIBLE
        } else {
            requireView().findViewById<RecyclerView>(R.id.listView_locations).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.noLocationSaved).visibility = View.GONE
        }
        // The list is submitted even when it is null or empty, so the adapter drops any rows from
        // the previous query.
        adapter.submitList(it)
    }
}
