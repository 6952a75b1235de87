/*
 * Lets a user start and end a trip for a vehicle picked from a spinner. The vehicle list is filled
 * from the repository once before a refresh and again after it. Start builds a trip for the
 * selected vehicle, stamped with the current date, time and start mileage. End builds a trip
 * holding only the end time, end mileage and status. A false result from endTrip is reported as no
 * active trip, and success closes the screen.
 */
package com.tormetra.fleet

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.tormetra.fleet.data.FleetRepository
import com.tormetra.fleet.model.VehicleEntity
import com.tormetra.fleet.model.VehicleTripEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class TripActivity : AppCompatActivity() {
    lateinit var repo: FleetRepository
    private var vehicles: List<VehicleEntity> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip)

        repo = FleetRepository(this)
        val vehicleSpinner = findViewById<Spinner>(R.id.vehicleSpinner)
        val startMileage = findViewById<EditText>(R.id.startMileageInput)
        val endMileage = findViewById<EditText>(R.id.endMileageInput)
        val startBtn = findViewById<Button>(R.id.startTripBtn)
        val endBtn = findViewById<Button>(R.id.endTripBtn)

        fun updateSpinner(spinner: Spinner, startBtn: Button) {
            // A null vehicle_number falls back to make and model, for example "Ford Transit".
            // Entries keep the same order as vehicles, so a spinner position indexes straight into
            // that list.
            val names = vehicles.map { it.vehicle_number ?: "${it.make} ${it.model}" }
            spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, names)
            // Start stays disabled while the list is empty.
            startBtn.isEnabled = vehicles.isNotEmpty()
        }

        // Load vehicles for spinner
        lifecycleScope.launch {
            // The spinner is filled from whatever getVehicles returns before loadVehicles runs,
            // then re-read and filled again afterwards.
            vehicles = repo.getVehicles()
            updateSpinner(vehicleSpinner, startBtn)
            repo.loadVehicles()
            vehicles = repo.getVehicles()
            updateSpinner(vehicleSpinner, startBtn)
        }

        startBtn.setOnClickListener {
            // getOrNull yields null for a position outside the list, such as -1 when nothing is
            // selected, and the click then does nothing.
            val vehicle = vehicles.getOrNull(vehicleSpinner.selectedItemPosition)
            if (vehicle == null) return@setOnClickListener
            val df = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val tf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val now = Date()
            // Date and time come from the same Date, so they match. An empty or non-numeric start
            // mileage becomes null through toIntOrNull.
            val trip = VehicleTripEntity(
                0,
                vehicle.id,
                df.format(now),
                tf.format(now),
                null,
                null,
                null,
                null,
                null,
                startMileage.text.toString().toIntOrNull(),
                null,
                "started",
                false
            )
            lifecycleScope.launch {
                try {
                    repo.startTrip(trip)
                    Toast.makeText(this@TripActivity, "Trip started", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    // Any exception from startTrip only shows this toast, and the screen stays
                    // open.
                    Toast.makeText(this@TripActivity, "Failed to start trip", Toast.LENGTH_SHORT).show()
                }
            }
        }

        endBtn.setOnClickListener {
            val tf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val now = Date()
            // Both ids are 0 and the start fields are null. Only the end time, end mileage and
            // "ended" status carry values.
            val trip = VehicleTripEntity(
                0,
                0,
                null,
                null,
                tf.format(now),
                null,
                null,
                null,
                null,
                null,
                endMileage.text.toString().toIntOrNull(),
                "ended",
                false
            )
            lifecycleScope.launch {
                try {
                    val ok = repo.endTrip(trip)
                    if (ok) {
                        Toast.makeText(this@TripActivity, "Trip ended", Toast.LENGTH_SHORT).show()
                        // The screen closes only when endTrip returns true.
                        finish()
                    } else {
                        Toast.makeText(this@TripActivity, "No active trip", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this@TripActivity, "Failed to end trip", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
