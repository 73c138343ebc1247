/*
 * Exercises every sharing path from the saved-places tab. The whole list can go out as an image,
 * as checked text lines or as a KML file. One place can go out as text, as a map link or as a QR
 * code that is read back into a new place. Each test first calls listTab, which stores two places
 * and sets the field a that rows() reads. sent() takes the next activity Robolectric recorded as
 * started, so each call consumes one intent.
 */
package com.zalrenor.geocoordenadas

import android.Manifest.permission.*
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.view.*
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.zxing.*
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.journeyapps.barcodescanner.*
import com.zalrenor.geocoordenadas.db.*
import java.io.File
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlin.concurrent.thread
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.koin.core.context.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SharingTest {
    @After
    fun tearDown() = stopKoin()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var a: MainActivity
    // Gives up to 250 rounds, each 20 ms of looper time plus a 10 ms real sleep, then fail().
    private fun waitFor(cond: () -> Boolean) { repeat(250) { ShadowLooper.idleMainLooper(20, MILLISECONDS); if (cond()) return; Thread.sleep(10) }; fail() }
    private fun dao() = GlobalContext.get().get<GeolocationDao>()
    // Inserts on a new thread and joins it before returning; lat and lng default to 0.0.
    private fun save(name: String, lat: Double = 0.0, lng: Double = 0.0) = thread { dao().insert(Geolocation(name = name, lat = lat, lng = lng)) }.join()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun sent(): Intent { var i: Intent? = null; waitFor { shadowOf(app).nextStartedActivity?.also { i = it } != null }; return i!! }
    // Runs the popup item with the matching title; first throws if no item has that title.
    private fun pick(title: String) = ShadowPopupMenu.getLatestPopupMenu().menu.let { m ->
        m.performIdentifierAction((0 until m.size()).map(m::getItem).first { it.title == title }.itemId, 0) }
    private fun rows() = a.findViewById<RecyclerView>(R.id.listView_locations)

    // Casa Azul, then Praia (listed first), on the saved-places tab.
    private fun listTab() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA, ACCESS_FINE_LOCATION)
        save("Casa Azul", -23.5, -46.625)
        save("Praia", 10.25, 20.5)
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        waitFor { rows().childCount == 2 }
    }
    // waitFor { true } idles the looper once so the chooser dialog is shown. Then entry which is
    // clicked (0 image, 1 text lines, 2 KML) and the chooser is returned.
    private fun shareAll(which: Int) = a.findViewById<View>(R.id.locationToolsShare).performClick().let {
        waitFor { true }
        dialog().also { it.listView.performItemClick(null, which, 0) }
    }

    @Test
    fun sharesAllPlacesAsAKmlFile() {
        listTab()
        shareAll(2)
        val intent = sent()
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "GeoCoordinates").listFiles()!!.single()
        assertEquals(listOf("20.5,10.25,0", "-46.625,-23.5,0"),
            Regex("(?s)<Placemark>.*?<coordinates>(.*?)<").findAll(file.readText()).map { it.groupValues[1] }.toList())
        assertEquals(Intent.ACTION_SEND, intent.action)
        // The file is offered through the app's content provider under kml/, not as a file path.
        assertEquals(Uri.parse("content://com.zalrenor.geocoordenadas.provider/kml/${file.name}"), intent.getParcelableExtra(Intent.EXTRA_STREAM))
        save("X") // a later save exports nothing more
        waitFor { rows().childCount == 3 }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aPlaceIsSharedAsTextOrMapLink() {
        listTab()
        fun share(item: String): String? {
            rows().getChildAt(1).findViewById<View>(R.id.list_item_share).performClick()
            pick(item)
            return sent().getStringExtra(Intent.EXTRA_TEXT)
        }
        // Worked: -23.5 is 23° plus 0.5 × 60 = 30', south. -46.625 is 46° plus 0.625 × 60 = 37.5',
        // which is 37' and 0.5 × 60 = 30", west.
        assertEquals("Latitude: 23°30'0.00\"S\nLongitude: 46°37'30.00\"W", share("Text"))
        assertEquals("https://www.google.com/maps/search/?api=1&query=-23.500000,-46.625000", share("Map link"))
    }

    @Test
    fun sharesTheListAsAnImage() {
        listTab()
        shareAll(0)
        val intent = sent()
        assertEquals("image/png", intent.type)
        assertNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun aPlacesQrCodeReadsBackAsANewPlace() {
        listTab()
        rows().getChildAt(1).findViewById<View>(R.id.list_item_share).performClick()
        pick("QR code")
        fun shown() = dialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0)
        // The QR image is the first child of the dialog's custom frame; ZXing decodes its pixels
        // to recover the encoded link.
        val bitmap = ((shown() as ImageView).drawable as BitmapDrawable).bitmap
        val (w, h) = bitmap.width to bitmap.height
        val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, h, pixels)))).text
        assertEquals("geocoordinates://location?lat=-23.500000&lng=-46.625000&name=Casa%20Azul", text)
        a.findViewById<View>(R.id.button_create_new_location).performClick()
        pick("QR code")
        // The scanner's private callback is called directly with a result built from the decoded
        // text, so no camera frame is needed.
        val field = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }
        (field.get(shown()) as BarcodeCallback).barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
        var newest = ""
        // getAll()[0] is the newest place; polling stops once it is the scanned Casa rather than
        // Praia.
        waitFor { thread { newest = dao().getAll()[0].run { "$name $lat $lng" } }.join(); newest.startsWith("Casa") }
        assertEquals("Casa Azul -23.5 -46.625", newest)
    }

    @Test
    fun theTextChooserSendsTheCheckedLines() {
        listTab()
        fun share(choose: AlertDialog.() -> Unit): String? {
            val selector = shareAll(1)
            // The text share opens a second dialog; wait until it replaces the chooser as the
            // latest one.
            waitFor { dialog() !== selector }
            // After the negative button, only the line clicked next (Casa Azul) is expected. The
            // neutral button is expected to send every line, in list order.
            dialog().run { getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); choose(); getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
            return sent().getStringExtra(Intent.EXTRA_TEXT)
        }
        val casa = "Casa Azul = 23°30'0.00\"S  46°37'30.00\"W\n"
        assertEquals(casa, share { listView.performItemClick(null, 1, 0) })
        assertEquals("Praia = 10°15'0.00\"N  20°30'0.00\"E\n$casa", share { getButton(AlertDialog.BUTTON_NEUTRAL).performClick() })
    }
}
