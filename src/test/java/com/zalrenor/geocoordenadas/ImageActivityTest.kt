/*
 * Covers the image screen, which lays a place's coordinates and title over a picture. start
 * launches it with a position and title, checks that it first asks for content with
 * ACTION_GET_CONTENT, and answers with an 8×8 PNG written to the cache directory. Native graphics
 * mode encodes and decodes bitmaps for real, so the shared image can be read back and measured.
 * Other tests swap in a media provider that stores nothing, and edit the title through the popup
 * menu and its input dialog.
 */
package com.zalrenor.geocoordenadas

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageActivityTest {
    @After
    fun tearDown() = stopKoin()

    private lateinit var activity: ImageActivity

    private fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The camera permission is granted before launch.
        shadowOf(app).grantPermissions(CAMERA)
        val intent = Intent(app, ImageActivity::class.java)
            .putExtra("lat", -23.5).putExtra("lon", -46.625).putExtra("title", "Home")
        activity = Robolectric.buildActivity(ImageActivity::class.java, intent).setup().get()
        // The result is delivered against this same started intent, so the activity matches it to
        // its request.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        val png = File(app.cacheDir, "pic.png")
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun aPickedPictureWithThePlaceIsSharedAsAnImage() {
        start()
        // An intrinsic width of 8 shows that the picked picture, not a placeholder, was loaded.
        assertEquals(8, activity.findViewById<ImageView>(R.id.locationImage).drawable.intrinsicWidth)
        assertEquals("23°30'0.00\"S", text(R.id.latitude))
        assertEquals("46°37'30.00\"W", text(R.id.longitude))
        assertEquals("Home", text(R.id.imageText))

        activity.findViewById<View>(R.id.shareImage).performClick()
        // Runs the posted and delayed save work that follows the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("image/png", sent.type)
        val uri = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val stored = activity.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        // The stored image is as wide as imageContainer, so the rendered container is saved, not
        // the 8-pixel source.
        assertEquals(activity.findViewById<View>(R.id.imageContainer).width, stored.width)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPictureTheGalleryRefusesKeepsTheButtonsAndSaysSo() {
        start()
        // Replaces the provider for the "media" authority with one whose insert returns null, so
        // saving to the media store gets no Uri back.
        ShadowContentResolver.registerProviderInternal("media", object : ContentProvider() {
            override fun onCreate() = true
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun getType(uri: Uri): String? = null
        })
        activity.findViewById<View>(R.id.shareImage).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // With no Uri there is no share intent. Instead a cant_save toast appears and both action
        // buttons stay visible.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(activity.getString(R.string.cant_save), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.findViewById<View>(R.id.shareImage).isShown && activity.findViewById<View>(R.id.editImage).isShown)
    }

    @Test
    fun theTitleCanBeChanged() {
        start()
        activity.findViewById<View>(R.id.editImage).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The item is found by its visible title, not by position.
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == "Change title" }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Home", dialog.getInputField().text.toString())
        dialog.getInputField().setText("Beach")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("Beach ", text(R.id.imageText))
    }
}
