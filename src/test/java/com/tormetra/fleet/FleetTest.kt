/*
 * Tests adding vehicles, reporting issues, running trips and location tracking against the
 * FleetApiServer. Most tests call login() first, because the server answers 401 to requests
 * without a token it issued. Each test checks both what reached the server through server.records
 * and what stays pending in FleetDatabase. Stopping the server forces the app to queue records
 * offline; restarting it reuses the same port and tokens, so a sync can then drain the queue.
 */
package com.tormetra.fleet

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.widget.Button
import android.widget.Spinner
import com.tormetra.fleet.data.FleetDatabase
import com.tormetra.fleet.data.FleetRepository
import com.tormetra.fleet.model.VehicleEntity
import com.tormetra.fleet.model.VehicleIssue
import com.tormetra.fleet.model.VehicleReportEntity
import com.tormetra.fleet.model.VehicleTripEntity
import com.tormetra.fleet.model.VehicleTripPointEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class FleetTest : AppTest() {
    private val db get() = FleetDatabase.get(app)

    private fun names(spinner: Spinner) = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) }

    /** Taps [button] on a new [screen] before its vehicle list has loaded, which must do nothing. */
    private fun tapBeforeLoad(screen: Class<out Activity>, button: Int) {
        // With StandardTestDispatcher as Main, coroutines launched on Dispatchers.Main are only
        // queued. buildActivity is also used without idling, so the tap lands before the vehicle
        // list can load. The later single() checks on server records would catch a submission made
        // by this tap.
        Dispatchers.setMain(StandardTestDispatcher())
        try {
            click(Robolectric.buildActivity(screen).setup().get(), button)
        } finally {
            Dispatchers.resetMain()
        }
    }

    @Test
    fun addVehicleIsSavedUploadedAndListed() {
        login()
        val screen = launch(AddVehicleActivity::class.java)
        type(screen, R.id.makeInput, "Ford")
        type(screen, R.id.numberInput, "FL-202")
        type(screen, R.id.mileageInput, "12,000")
        type(screen, R.id.yearInput, "2022")
        click(screen, R.id.saveBtn)
        idleUntil { screen.isFinishing }
        assertEquals("Vehicle saved", toast())
        assertEquals(emptyList<VehicleEntity>(), runBlocking { db.vehicleDao().getPending() })
        val sent = server.records("vehicles").single()
        assertEquals(listOf("Ford", "FL-202", 2022), listOf(sent["make"].asString, sent["vehicle_number"].asString, sent["year"].asInt))
        assertFalse(sent.has("model") || sent.has("mileage"))
        val spinner = launch(TripActivity::class.java).findViewById<Spinner>(R.id.vehicleSpinner)
        // Two entries are expected: the server's FL-101 and the new vehicle, with FL-202 listed
        // first.
        idleUntil { spinner.adapter.count == 2 }
        assertEquals(listOf("FL-202", "FL-101"), names(spinner))
    }

    @Test
    fun reportIssueUploadsOrQueuesUntilSync() {
        login()
        tapBeforeLoad(ReportIssueActivity::class.java, R.id.submitBtn)
        val screen = launch(ReportIssueActivity::class.java)
        val types = screen.findViewById<Spinner>(R.id.reportTypeSpinner)
        idleUntil { types.adapter != null }
        assertEquals(listOf("FL-101"), names(screen.findViewById(R.id.vehicleSpinner)))
        // Index 1 is expected to be the "major" report type, as the assertion below checks.
        types.setSelection(1)
        type(screen, R.id.descInput, "Brake noise")
        click(screen, R.id.submitBtn)
        idleUntil { screen.isFinishing }
        val sent = server.records("vehicle_reports").single()
        assertEquals(listOf(1, 7), listOf(sent["vehicle_id"].asInt, sent["driver_id"].asInt))
        assertEquals(listOf("major", "Brake noise"), listOf(sent["report_type"].asString, sent["description"].asString))

        // stop() keeps the port, tokens and records, so after the restart at the later start()
        // call the app's URL and token still work.
        server.stop()
        val offline = launch(ReportIssueActivity::class.java)
        idleUntil { offline.findViewById<Spinner>(R.id.reportTypeSpinner).adapter != null }
        click(offline, R.id.photoBtn)
        // The photo button starts an activity for a result, and the picked image comes back as the
        // result's data Uri, not through EXTRA_OUTPUT.
        val pick = shadowOf(offline).nextStartedActivityForResult
        val photo = Uri.fromFile(File(app.cacheDir, "issue.png"))
        File(photo.path!!).outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(offline).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        type(offline, R.id.descInput, "Flat tyre")
        click(offline, R.id.submitBtn)
        idleUntil { offline.isFinishing }
        // The queued issue stores the photo Uri string as photo_path.
        assertEquals(photo.toString(), runBlocking { db.issueDao().getPending() }.single().photo_path)
        server.start()
        // A fresh FleetRepository drains the queue here, with no screen involved.
        runBlocking { FleetRepository(app).syncPending() }
        assertEquals("Flat tyre", server.records("vehicle_reports").last()["description"].asString)
        assertEquals(emptyList<VehicleIssue>(), runBlocking { db.issueDao().getPending() })
    }

    @Test
    fun tripStartsTrackingAndEnds() {
        login()
        tapBeforeLoad(TripActivity::class.java, R.id.startTripBtn)
        val screen = launch(TripActivity::class.java)
        // The start button is expected to stay disabled until the vehicle list has loaded.
        idleUntil { screen.findViewById<Button>(R.id.startTripBtn).isEnabled }
        type(screen, R.id.startMileageInput, "42000")
        click(screen, R.id.startTripBtn)
        idleUntil { toast() != null }
        assertEquals("Trip started", toast())
        assertEquals(TripTrackerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        type(screen, R.id.endMileageInput, "42120")
        click(screen, R.id.endTripBtn)
        idleUntil { screen.isFinishing }
        assertEquals("Trip ended", toast())
        assertNotNull(shadowOf(app).nextStoppedService)
        val trip = server.records("vehicle_trips").single()
        // Only one vehicle_trips record reaches the server over the whole trip, and it already
        // carries the end mileage and the "ended" status.
        assertEquals(listOf(1, 42000, 42120), listOf("vehicle_id", "start_mileage", "end_mileage").map { trip[it].asInt })
        assertEquals("ended", trip["status"].asString)
    }

    @Test
    fun endingWithNoActiveTripSaysSo() {
        // No login and no active trip have been stored, so ending gives a toast and the screen
        // stays open.
        val screen = launch(TripActivity::class.java)
        click(screen, R.id.endTripBtn)
        idleUntil { toast() != null }
        assertEquals("No active trip", toast())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun trackerStoresAndUploadsLastKnownLocation() {
        login()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.12; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        // Trip id 5 is stored in the "fleet_auth" preferences, and the uploaded point must carry
        // that trip_id.
        app.getSharedPreferences("fleet_auth", 0).edit().putInt("active_trip_id", 5).commit()
        // Only create() runs. The test then waits for the first point to be uploaded before
        // destroying the service.
        val service = Robolectric.buildService(TripTrackerService::class.java).create()
        idleUntil { server.records("vehicle_trip_points").isNotEmpty() }
        service.destroy()
        val point = server.records("vehicle_trip_points").single()
        assertEquals(5, point["trip_id"].asInt)
        assertEquals(listOf(51.5, -0.12), listOf(point["latitude"].asDouble, point["longitude"].asDouble))
    }

    @Test
    fun pendingRecordsStayUntilTheApiAnswers() = runBlocking {
        login()
        server.stop()
        val repo = FleetRepository(app)
        // With the server stopped, one record of each of the five pending kinds is saved.
        repo.addVehicle(VehicleEntity(make = "Ford", model = null, vehicle_number = "FL-303", vin = null, engine_number = null, mileage = null, type = null, year = null, fitness_expires = null))
        repo.startTrip(VehicleTripEntity(vehicle_id = 1, trip_date = "2026-12-17", start_time = "08:00:00", end_time = null, start_latitude = null, start_longitude = null, end_latitude = null, end_longitude = null, start_mileage = 10, end_mileage = null, status = "started"))
        repo.addTripPoint(VehicleTripPointEntity(trip_id = 1, latitude = 1.0, longitude = 2.0, recorded_at = "2026-12-17 08:01:00"))
        repo.reportIssue(VehicleReportEntity(vehicle_id = 1, driver_id = 7, report_type = "minor", description = "Scratch", status = "open"))
        repo.submitIssue(VehicleIssue(vehicle_id = 1, driver_id = null, report_type = "minor", description = "Mirror", photo_path = null))
        suspend fun pending() = listOf(db.vehicleDao().getPending(), db.tripDao().getPending(), db.pointDao().getPending(), db.reportDao().getPending(), db.issueDao().getPending()).map { it.size }
        repo.syncPending()
        // A sync against a stopped server leaves every record pending.
        assertEquals(listOf(1, 1, 1, 1, 1), pending())
        server.start()
        repo.loadVehicles()
        repo.syncPending()
        assertEquals(listOf(0, 0, 0, 0, 0), pending())
        // Both reportIssue and submitIssue post to vehicle_reports, which is why that collection
        // holds 2 records.
        assertEquals(listOf(1, 1, 1, 2), listOf("vehicles", "vehicle_trips", "vehicle_trip_points", "vehicle_reports").map { server.records(it).size })
    }
}
