/*
 * Drives MainActivity's saved-places tab end to end under Robolectric and checks the stored rows
 * through the DAO after each step. UI actions run on the test thread, while DAO calls go through
 * io on a separate thread. waitFor pumps the main looper until the screen catches up. fill needs
 * an AlertDialog already showing, and Koin is stopped after each test so the next test's
 * application can start it again.
 */
package com.zalrenor.geocoordenadas

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.location.*
import android.net.Uri
import android.view.View
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalrenor.geocoordenadas.db.*
import java.util.Calendar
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
@Config(qualifiers = "h2000dp") // all rows laid out
class SavedPlacesTest {
    @After
    fun tearDown() = stopKoin()

    private fun idle() = ShadowLooper.idleMainLooper(20, MILLISECONDS)
    // Gives up to 250 rounds, each 20 ms of looper time plus a 10 ms real sleep, so about 5 s of
    // looper time, before fail(); the DAO finishes its work on other threads.
    private fun waitFor(cond: () -> Boolean) { repeat(250) { idle(); if (cond()) return; Thread.sleep(10) }; fail() }
    // Runs f on a new thread and joins it; if f throws, r stays null and r!! throws
    // NullPointerException on the test thread.
    private fun <T> io(f: () -> T): T { var r: T? = null; thread { r = f() }.join(); return r!! }
    private fun dao() = GlobalContext.get().get<GeolocationDao>()
    // Numbers are formatted with Kotlin's Double.toString, so a typed "20,5" reads back as 20.5
    // and an integer 2 as 2.0.
    private fun places() = io { dao().getAll().map { "${it.name} ${it.lat} ${it.lng}" } }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun start(i: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, i).setup().get().also { idle() }
    private fun tab(a: MainActivity) = a.findViewById<ViewPager>(R.id.viewPager)
    private val fields = listOf(R.id.dialog_location_name, R.id.dialog_location_lat, R.id.dialog_location_lng)
    // Texts pair with fields in the order name, lat, lng, and zip stops at the shorter list, so
    // fill("Home") sets only the name and fill() just presses the positive button.
    private fun fill(vararg texts: String) {
        texts.zip(fields).forEach { (t, id) -> dialog().findViewById<EditText>(id)!!.setText(t) }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun savesChecksSearchesEditsAndDeletesPlaces() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val a = start()
        tab(a).currentItem = 2
        waitFor { a.findViewById<View>(R.id.noLocationSaved).isShown }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location("gps").apply { latitude = -23.5; longitude = -46.625 })
        idle()
        a.findViewById<View>(R.id.save_current_location).performClick()
        fill("Home")
        val rv = a.findViewById<RecyclerView>(R.id.listView_locations)
        fun rows() = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.list_item_name).text.toString() }
        waitFor { rows() == listOf("Home") }
        a.findViewById<View>(R.id.button_create_new_location).performClick()
        val m = ShadowPopupMenu.getLatestPopupMenu().menu
        m.performIdentifierAction((0 until m.size()).map(m::getItem).first { it.title == "Text" }.itemId, 0)
        // Each mistake marks its field and keeps the dialog open.
        for ((input, field) in listOf(" ,1,2" to 0, "P,90.5,2" to 1, "P,1°,2" to 1, "P,1,-180.01" to 2)) {
            // " ,1,2" splits into " ", "1" and "2", so a blank name fails field 0. Latitude 90.5
            // is past its limit and "1°" is not a number, so both fail field 1, and -180.01 is
            // past the longitude limit. Each input has three parts, so every field is overwritten
            // on each try.
            fill(*input.split(",").toTypedArray())
            val view = dialog().findViewById<EditText>(fields[field])!!
            assertTrue(dialog().isShowing && view.error != null)
            // Clearing the error makes the next round's assertion see a fresh error, not the
            // leftover one.
            view.error = null
        }
        // "20,5" stays one argument here, and the stored 20.5 shows a comma is accepted as the
        // decimal separator.
        fill("Office", "10.25", "20,5")
        waitFor { rows() == listOf("Office", "Home") }
        assertEquals(listOf("Office 10.25 20.5", "Home -23.5 -46.625"), places())
        val search = a.findViewById<SearchView>(R.id.locationSearch)
        // "FFI" matches "Office" but not "Home", so the filter ignores case.
        search.setQuery("FFI", false)
        waitFor { rows() == listOf("Office") }
        rv.getChildAt(0).findViewById<View>(R.id.list_item_edit).performClick()
        fill("Work", "-1.5", "2")
        search.setQuery("", false)
        waitFor { rows() == listOf("Work", "Home") }
        rv.getChildAt(1).findViewById<View>(R.id.list_item_delete).performClick()
        waitFor { rows() == listOf("Work") }
        assertEquals(listOf("Work -1.5 2.0"), places())
    }

    @Test
    fun theListIsNewestFirstByCreationTime() {
        // The rows are inserted out of order, A at 1 ms, C at 3 ms and B at 2 ms. Reading back C,
        // B, A shows getAll sorts by createdAt, newest first, not by insertion.
        io { listOf("A" to 1L, "C" to 3L, "B" to 2L).forEach {
            dao().insert(Geolocation(name = it.first, createdAt = Calendar.getInstance().apply { timeInMillis = it.second })) } }
        assertEquals(listOf("C 0.0 0.0", "B 0.0 0.0", "A 0.0 0.0"), places())
    }

    @Test
    fun aFailedInsertIsNotAnUncaughtCrash() {
        var crash: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        // A second row with the same id 1 goes through the view model. The test allows about a
        // second (100 sleeps of 10 ms) for an uncaught exception on any thread, then expects none
        // and only A stored.
        io { dao().insert(Geolocation(id = 1, name = "A")) }
        GeolocationViewModel(GlobalContext.get().get()).insertLocation(Geolocation(id = 1, name = "B"))
        repeat(100) { if (crash == null) Thread.sleep(10) }
        assertNull(crash)
        assertEquals(listOf("A 0.0 0.0"), places())
    }

    @Test
    fun aLinkInRangeOpensTheSaveDialogOnTheListTab() {
        fun open(q: String) = tab(start(Intent(Intent.ACTION_VIEW, Uri.parse("geocoordinates://location?$q")))).currentItem
        // Latitude 90.1, longitude -180.1 and a non-numeric latitude are all rejected: the fresh
        // activity stays on tab 0 and no dialog opens.
        for (q in listOf("lat=90.1&lng=0", "lat=0&lng=-180.1", "lat=x&lng=0")) assertEquals(0, open("$q&name=N"))
        assertNull(ShadowDialog.getLatestDialog())
        // The bounds -90 and 180 themselves are accepted, and %20 in the name decodes to a space
        // in the stored row.
        assertEquals(2, open("lat=-90&lng=180&name=Casa%20Azul"))
        fill()
        waitFor { places().isNotEmpty() }
        assertEquals(listOf("Casa Azul -90.0 180.0"), places())
    }
}
