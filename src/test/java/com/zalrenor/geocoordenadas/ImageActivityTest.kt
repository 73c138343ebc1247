package com.zalrenor.geocoordenadas

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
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
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class ImageActivityTest {
    @After
    fun tearDown() = stopKoin()

    private fun start(): ImageActivity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(CAMERA)
        val intent = Intent(app, ImageActivity::class.java)
            .putExtra("lat", -23.5).putExtra("lon", -46.625).putExtra("title", "Home")
        val activity = Robolectric.buildActivity(ImageActivity::class.java, intent).setup().get()
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        val png = File(app.cacheDir, "pic.png")
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        return activity
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun aPickedPictureWithThePlaceIsSharedAsAnImage() {
        val activity = start()
        assertNotNull(activity.findViewById<ImageView>(R.id.locationImage).drawable)
        assertEquals("23°30'0.00\"S", text(activity, R.id.latitude))
        assertEquals("46°37'30.00\"W", text(activity, R.id.longitude))
        assertEquals("Home", text(activity, R.id.imageText))

        activity.findViewById<View>(R.id.shareImage).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("image/png", sent.type)
        val uri = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        println(uri)
        assertEquals("content", uri.scheme)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theTitleCanBeChanged() {
        val activity = start()
        activity.findViewById<View>(R.id.editImage).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == "Change title" }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Home", dialog.getInputField().text.toString())
        dialog.getInputField().setText("Beach")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Beach ", text(activity, R.id.imageText))
    }
}
