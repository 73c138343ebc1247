/*
 * Shows a picked photo with a title and formatted coordinates laid over it, and shares the
 * composed picture. onCreate reads the lat, lon and title extras, fills the text views, wires the
 * drag, menu and share handlers, then asks for the camera permission and opens the image picker.
 * The picker's answer arrives in onActivityResult, which loads the photo or reopens the picker.
 * Sharing hides both buttons first and renders only once the share button has finished hiding, so
 * neither button ends up in the saved bitmap.
 */
package com.zalrenor.geocoordenadas

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.github.dhaval2404.imagepicker.ImagePicker
import com.github.zawadz88.materialpopupmenu.popupMenu
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zalrenor.geocoordenadas.utils.Utils
import com.kotlinpermissions.KotlinPermissions

import kotlinx.android.synthetic.main.activity_image.*

import java.util.Calendar

class ImageActivity : AppCompatActivity() {

    /**
     * Raw screen Y of the last handled touch while a drag is in progress; null when no finger is
     * down, which makes moveDragView do nothing.
     */
    private var startY: Float? = null

    private fun getImage() {
        // Caps the picked image at the image view's current width and height in pixels.
        ImagePicker.with(this)
            .maxResultSize(locationImage.width, locationImage.height)
            .start()
    }

    private fun initConfigMenu() {
        editImage.setOnClickListener {
            popupMenu {
                section {
                    item {
                        label = getString(R.string.change_photo)
                        callback = {
                            getImage()
                        }
                    }
                    item {
                        label = getString(R.string.change_title)
                        callback = {
                            val text = imageText?.text?.trimEnd() ?: ""

                            try {
                                MaterialDialog(this@ImageActivity).show {
                                    title(R.string.title)
                                    positiveButton(R.string.ok)
                                    input(prefill = text, maxLength = 30, allowEmpty = true) { _, inputField ->
                                        try {
                                            // Appends the trailing space that the prefill above
                                            // trims off again next time.
                                            imageText.text = "$inputField "
                                        } catch (e: Exception) {
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }
                    item {
                        // The label is computed when the menu is built, so it matches the panel's
                        // visibility at the moment the menu opens.
                        label = if (locationInfo.visibility == View.VISIBLE) {
                            getString(R.string.hide_info)
                        } else {
                            getString(R.string.show_info)
                        }
                        callback = {
                            if (locationInfo.visibility == View.VISIBLE) {
                                locationInfo.visibility = View.GONE
                            } else {
                                locationInfo.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }.show(this, it)
        }
    }

    private fun initDragView() {
        // Uses rawY, the screen position, because the panel itself moves during the drag and a
        // position relative to it would shift with it.
        locationInfo.setOnTouchListener { _, event ->
            val y = event.rawY
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startY = y
                }
                MotionEvent.ACTION_MOVE -> {
                    moveDragView(y)
                }
                MotionEvent.ACTION_UP -> {
                    startY = null
                }
            }
            // Returning true consumes every event, so the panel keeps receiving the MOVE and UP
            // events of the same gesture.
            true
        }
    }

    // Shifts the info panel by the vertical distance since the last touch position.
    private fun moveDragView(y: Float) {
        startY?.let {
            // Example: the finger went down at 500 and is now at 530, so move is 30. The panel
            // shifts down 30 px and startY becomes 530, so the next step is measured from there.
            val move = y - it

            // Changing top and bottom by the same amount moves the panel without resizing it. A
            // later layout pass may put it back.
            locationInfo.top = locationInfo.top + move.toInt()
            locationInfo.bottom = locationInfo.bottom + move.toInt()

            startY = y
        }
    }

    // Renders the image container to a bitmap, stores it in the gallery and shares it.
    private fun saveBitmap() {
        try {
            // ARGB_8888 takes four bytes per pixel, so a 1080x1920 container needs about 8 MB.
            val bitmap: Bitmap? = Bitmap.createBitmap(
                imageContainer.width,
                imageContainer.height,
                Bitmap.Config.ARGB_8888
            )

            bitmap?.let {
                Canvas(it).apply {
                    imageContainer.draw(this)
                }

                // insertImage adds the bitmap to the gallery, titled with the app name and the
                // current time, and returns the new entry's URI as a string.
                val path = MediaStore.Images.Media.insertImage(
                    contentResolver,
                    it,
                    "${
                        getString(R.string.app_name)
                    }: ${
                        Calendar.getInstance().time
                    }",
                    null
                )

                val uri = Uri.parse(path)

                val shareIntent =
                    Intent(Intent.ACTION_SEND).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        putExtra(Intent.EXTRA_STREAM, uri)
                        type = "image/png"
                    }
                startActivity(shareIntent)
            }

            bitmap?.recycle()

            // The activity closes right after sharing starts. On failure it stays open, says the
            // image can't be saved and shows its buttons again.
            super.onBackPressed()
        } catch (e: Exception) {
            Toast.makeText(this, R.string.cant_save, Toast.LENGTH_SHORT).show()
            editImage.show()
            shareImage.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any result other than OK or a picker error, such as a cancel, reopens the picker so the
        // screen gets a photo.
        when (resultCode) {
            Activity.RESULT_OK -> {
                val uri: Uri? = data?.data

                locationImage.setImageURI(uri)
            }
            ImagePicker.RESULT_ERROR -> {
                Toast.makeText(this, ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
            }
            else -> {
                getImage()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)

        val lat = intent?.extras?.getDouble("lat")
        val lon = intent?.extras?.getDouble("lon")
        val title = intent?.extras?.getString("title")

        // Falls back to the app name when no title extra was passed.
        imageText.text = title ?: getString(R.string.app_name)

        latitude.text = Utils.formatLatitude(lat!!, this)
        longitude.text = Utils.formatLongitude(lon!!, this)

        initDragView()

        initConfigMenu()

        shareImage.setOnClickListener {
            editImage.hide()
            shareImage.hide(object : FloatingActionButton.OnVisibilityChangedListener() {
                override fun onHidden(fab: FloatingActionButton?) {
                    super.onHidden(fab)
                    saveBitmap()
                }
            })
        }

        // The picker opens whether the permission is accepted, denied or permanently denied.
        KotlinPermissions.with(this)
            .permissions(Manifest.permission.CAMERA)
            .onAccepted {
                getImage()
            }
            .onDenied {
                getImage()
            }
            .onForeverDenied {
                getImage()
            }
            .ask()

    }

}
