/*
 * Tests face registration, clocking in and out, and the hours screen. Before each test, the camera
 * and fine-location permissions are granted and a GPS last-known fix at 51.5, -0.12 is installed;
 * clock records are expected to carry those coordinates. Photos are drawn bitmaps written to the
 * Uri that the app's camera intent supplies, and outcomes are read from toasts and from the
 * attendance DAO. The hours test inserts records directly, then checks the totals for today, for a
 * tapped calendar day and for a picked date range.
 */
package com.tormetra.fleet

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ListView
import android.widget.TextView
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.tormetra.fleet.data.AppDatabase
import com.tormetra.fleet.model.AttendanceRecord
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AttendanceTest : AppTest() {
    /**
     * This is a getter rather than a stored value, so each use goes through AppDatabase.get
     * instead of keeping a database that an earlier teardown closed.
     */
    private val dao get() = AppDatabase.get(app).attendanceDao()

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.12; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    /** A dark square on a white background; the other face is dark above and light below. */
    private fun face(other: Boolean = false) = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE)
        // Both faces are 200×200 and white, with a square covering pixels 50 to 149 on each axis.
        // With other = true, rows 100 to 149 are light grey, so the outline matches but the pixel
        // values differ.
        for (y in 50 until 150) for (x in 50 until 150) setPixel(x, y, if (other && y >= 100) Color.LTGRAY else Color.DKGRAY)
    }

    /** Taps [button], writes [photo] where the camera intent asks, and answers RESULT_OK. */
    private fun capture(main: Activity, button: Int, photo: Bitmap): String? {
        // The count is taken before the tap so the wait below notices a new toast even when its
        // text matches the previous one.
        val shown = ShadowToast.shownToastCount()
        click(main, button)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // The test writes a PNG where the app's EXTRA_OUTPUT Uri points, as a camera would.
        val uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(uri)!!.use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The result carries no data intent, so the app must read the photo from the Uri it
        // passed, not from the result.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        idleUntil { ShadowToast.shownToastCount() > shown }
        return toast()
    }

    @Test
    fun registerFaceThenClockInWithIt() {
        val main = launch(MainActivity::class.java)
        assertEquals("Face registered", capture(main, R.id.registerFaceBtn, face()))
        assertTrue(FaceAuth(app).isFaceRegistered())
        assertEquals("Clocked in", capture(main, R.id.clockInBtn, face()))
        // single() also asserts that registering a face added no attendance record; only the
        // clock-in did.
        val record = runBlocking { dao.getAll() }.single()
        assertEquals(listOf("in", 51.5, -0.12), listOf(record.type, record.lat, record.lng))
    }

    @Test
    fun differentFaceIsRefused() {
        val main = launch(MainActivity::class.java)
        capture(main, R.id.registerFaceBtn, face())
        // A failed verification must store nothing, which the next line checks.
        assertEquals("Face verification failed", capture(main, R.id.clockOutBtn, face(other = true)))
        assertEquals(emptyList<AttendanceRecord>(), runBlocking { dao.getAll() })
    }

    /**
     * The day is cloned so that building one timestamp never moves the shared Calendar. Seconds
     * and milliseconds keep the values getInstance gave.
     */
    private fun at(day: Calendar, hour: Int, minute: Int) =
        (day.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute) }.timeInMillis

    /**
     * Flattens the view tree depth first, with each parent before its children.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun pickDate(screen: Activity, picker: Int, day: Calendar) {
        click(screen, picker)
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun hoursShowTheDayAnotherDayAndARange() {
        val today = Calendar.getInstance()
        // The other day is the 1st of the same month, or the 2nd when today is the 1st, so it
        // always differs from today.
        val other = (today.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, if (today.get(Calendar.DAY_OF_MONTH) == 1) 2 else 1) }
        // An out with no open in is ignored, a repeated in replaces the earlier one, a trailing in adds nothing.
        val records = listOf("out" to at(today, 7, 0), "in" to at(today, 7, 30), "in" to at(today, 8, 0), "out" to at(today, 12, 30),
            "in" to at(today, 13, 0), "in" to at(other, 9, 0), "out" to at(other, 10, 0))
        // Expected totals: today pairs 08:00 with 12:30, giving 4.5 h (the 07:00 out is ignored,
        // the 07:30 in is replaced, and the 13:00 in adds nothing). The other day adds 09:00 to
        // 10:00, giving 1 h, so the range is 5.5 h.
        runBlocking { records.forEach { (type, time) -> dao.insert(AttendanceRecord(type = type, time = time, lat = null, lng = null)) } }
        val screen = launch(HoursActivity::class.java)
        val total = screen.findViewById<TextView>(R.id.totalText)
        val list = screen.findViewById<ListView>(R.id.detailsList)
        idleUntil { total.text.isNotEmpty() }
        // The list has 5 rows, one for each of today's five records, including the ones that add
        // no hours.
        assertEquals(listOf("Hours: 4.50", 5), listOf(total.text.toString(), list.adapter.count))

        val target = CalendarDay.from(other)
        // Day cells are CheckedTextViews whose date is read through getDate by reflection.
        // single() requires exactly one visible cell for the target day.
        views(screen.findViewById(R.id.calendarView)).filterIsInstance<CheckedTextView>().single {
            it.visibility == View.VISIBLE && it.javaClass.getMethod("getDate").apply { isAccessible = true }.invoke(it) == target
        }.performClick()
        // The wait is on the exact text, because the total is already non-empty from today's
        // figures.
        idleUntil { total.text == "Hours: 1.00" }
        assertEquals(listOf("Hours: 1.00", 2), listOf(total.text.toString(), list.adapter.count))

        // Calendar is Comparable, so minOf and maxOf put the earlier day into the start picker
        // whichever of the two days comes first.
        pickDate(screen, R.id.startPicker, minOf(today, other))
        pickDate(screen, R.id.endPicker, maxOf(today, other))
        idleUntil { total.text.startsWith("Selected") }
        assertEquals("Selected Range Hours: 5.50", total.text.toString())
    }
}
