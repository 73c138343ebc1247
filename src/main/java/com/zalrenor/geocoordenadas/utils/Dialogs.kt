package com.zalrenor.geocoordenadas.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.model.LatLng
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.zalrenor.geocoordenadas.GeolocationViewModel
import com.zalrenor.geocoordenadas.MainActivity
import com.zalrenor.geocoordenadas.R
import com.zalrenor.geocoordenadas.db.Geolocation
import java.util.Locale

object Dialogs {
    /**
     * Width and height of the QR image in pixels, and the row stride when its pixels are written.
     */
    private const val QR_SIZE = 512

    fun showAddressDialog(context: Context, address: String) {
        AlertDialog.Builder(context)
            .setTitle(R.string.dialog_address)
            .setMessage(address)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    /**
     * Asks for a name, latitude and longitude in dialog_location. With editCoordinates false the
     * coordinate fields are hidden and keep the given values. Save checks the name (not blank) and
     * the ranges (-90..90, -180..180); a mistake marks its field and keeps the dialog open.
     */
    private fun showLocationDialog(
        context: Context, title: Int, name: String, lat: Double?, lng: Double?,
        editCoordinates: Boolean, onSave: (String, Double, Double) -> Unit
    ) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_location, null)
        val nameField = view.findViewById<EditText>(R.id.dialog_location_name)
        val latField = view.findViewById<EditText>(R.id.dialog_location_lat)
        val lngField = view.findViewById<EditText>(R.id.dialog_location_lng)
        nameField.setText(name)
        // A null coordinate leaves its field empty, so a visible field must be filled in before
        // Save passes.
        lat?.let { latField.setText(it.toString()) }
        lng?.let { lngField.setText(it.toString()) }
        // Hidden fields still hold the given values, which Save parses back, e.g. 12.5 is written
        // as "12.5" and read again as 12.5.
        if (!editCoordinates) {
            latField.visibility = View.GONE
            lngField.visibility = View.GONE
        }

        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setView(view)
            .setPositiveButton(R.string.dialog_save, null)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        // Replaces the button's default listener, which would always close the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val newName = nameField.text.toString().trim()
            // A comma is taken as the decimal separator, e.g. "12,5" is 12.5.
            val newLat = latField.text.toString().replace(",", ".").toDoubleOrNull()
            val newLng = lngField.text.toString().replace(",", ".").toDoubleOrNull()
            // Checked in order, so each press marks only the first bad field: name, then latitude,
            // then longitude.
            when {
                newName.isEmpty() -> nameField.error = context.getString(R.string.dialog_empty_name)
                newLat == null || newLat !in -90.0..90.0 ->
                    latField.error = context.getString(R.string.dialog_invalid_latitude)
                newLng == null || newLng !in -180.0..180.0 ->
                    lngField.error = context.getString(R.string.dialog_invalid_longitude)
                else -> {
                    onSave(newName, newLat, newLng)
                    dialog.dismiss()
                }
            }
        }
    }

    fun showSaveDialog(viewModel: GeolocationViewModel, activity: MainActivity, location: Location) {
        // The coordinates come from the fix and stay hidden; the fix's accuracy is stored with the
        // new place.
        showLocationDialog(activity, R.string.dialog_save_location, "", location.latitude, location.longitude, false) { name, lat, lng ->
            viewModel.insertLocation(Geolocation(name = name, lat = lat, lng = lng, accuracy = location.accuracy))
        }
    }

    fun showCreateNewDialog(viewModel: GeolocationViewModel, activity: FragmentActivity) {
        // Blank form with editable coordinates; a typed place gets accuracy 0.
        showLocationDialog(activity, R.string.add_new_location, "", null, null, true) { name, lat, lng ->
            viewModel.insertLocation(Geolocation(name = name, lat = lat, lng = lng, accuracy = 0f))
        }
    }

    fun showEditDialog(activity: MainActivity, viewModel: GeolocationViewModel, location: Geolocation) {
        showLocationDialog(activity, R.string.dialog_edit_location, location.name, location.lat, location.lng, true) { name, lat, lng ->
            // copy keeps the id, accuracy and creation time.
            viewModel.update(location.copy(name = name, lat = lat, lng = lng))
        }
    }

    fun showSaveMapLocation(activity: MainActivity, latLng: LatLng, label: String, viewModel: GeolocationViewModel) {
        // The label is offered as the name, and the map point's coordinates stay hidden.
        showLocationDialog(activity, R.string.dialog_save_location, label, latLng.latitude, latLng.longitude, false) { name, lat, lng ->
            viewModel.insertLocation(Geolocation(name = name, lat = lat, lng = lng, accuracy = 0f))
        }
    }

    /**
     * The QR code content: the link that MainActivity.handleUri and showCreateNewByQR read.
     */
    private fun locationLink(location: Geolocation): String =
        String.format(Locale.US, "geocoordinates://location?lat=%f&lng=%f&name=%s",
            location.lat, location.lng, Uri.encode(location.name))

    fun showQRCode(activity: MainActivity, location: Geolocation) {
        val matrix = QRCodeWriter().encode(locationLink(location), BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE)
        // Row-major pixels: index it is column it % QR_SIZE and row it / QR_SIZE, e.g. 513 is (1,
        // 1), matching the stride passed to setPixels.
        val pixels = IntArray(QR_SIZE * QR_SIZE) {
            if (matrix[it % QR_SIZE, it / QR_SIZE]) Color.BLACK else Color.WHITE
        }
        val bitmap = Bitmap.createBitmap(QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, QR_SIZE, 0, 0, QR_SIZE, QR_SIZE)

        AlertDialog.Builder(activity)
            .setTitle(location.name)
            .setView(ImageView(activity).apply { setImageBitmap(bitmap) })
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    /**
     * Scans with the camera until one QR code is read, then saves the place its link holds, with
     * the same checks as the typed dialogs; anything else is refused with a message.
     */
    fun showCreateNewByQR(viewModel: GeolocationViewModel, activity: FragmentActivity) {
        val barcodeView = BarcodeView(activity)
        barcodeView.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
        // Dismissing the dialog, by Cancel or after a read, pauses the camera.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.dialog_read_qr)
            .setView(barcodeView)
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { barcodeView.pause() }
            .show()

        // decodeSingle delivers one result and then stops decoding.
        barcodeView.decodeSingle(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult) {
                // Closed before the result is checked, so a refused code needs a new scan.
                dialog.dismiss()
                // Opaque text such as "WIFI:..." has no query to read.
                val uri = Uri.parse(result.text).takeIf { it.isHierarchical }
                // getQueryParameter returns decoded values, so Casa%20Nueva reads back as "Casa
                // Nueva"; a missing parameter gives null and the code is refused.
                val name = uri?.getQueryParameter("name")?.trim()
                val lat = uri?.getQueryParameter("lat")?.toDoubleOrNull()
                val lng = uri?.getQueryParameter("lng")?.toDoubleOrNull()
                // Same ranges as the typed form, but the numbers must use a dot, since no comma is
                // replaced here.
                if (name.isNullOrEmpty() || lat == null || lat !in -90.0..90.0 || lng == null || lng !in -180.0..180.0) {
                    Toast.makeText(activity, R.string.dialog_invalid_qr, Toast.LENGTH_SHORT).show()
                } else {
                    viewModel.insertLocation(Geolocation(name = name, lat = lat, lng = lng, accuracy = 0f))
                }
            }

            override fun possibleResultPoints(resultPoints: List<ResultPoint>) {}
        })
        // Starts the camera only after the callback is set.
        barcodeView.resume()
    }
}
