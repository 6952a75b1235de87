/*
 * Builds a vehicle issue report from a chosen vehicle, a report type, a typed description and an
 * optional picked image, and hands it to the repository. onCreate wires the views, registers the
 * image picker and, in one coroutine, fills the vehicle spinner twice: first from getVehicles,
 * then again after loadVehicles. The vehicles list is shared state, because spinner positions
 * index into it, so it is only replaced together with the adapter through updateSpinner. Submit
 * runs submitIssue in lifecycleScope, closing the screen on success and showing a toast on any
 * exception.
 */
package com.tormetra.fleet

import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.tormetra.fleet.data.FleetRepository
import com.tormetra.fleet.model.VehicleEntity
import com.tormetra.fleet.model.VehicleIssue
import kotlinx.coroutines.launch

class ReportIssueActivity : AppCompatActivity() {
    /**
     * Stays null until an image is picked, which leaves photo_path null in the report.
     */
    private var photoUri: Uri? = null
    private lateinit var photoLauncher: ActivityResultLauncher<String>
    lateinit var repo: FleetRepository
    private var vehicles: List<VehicleEntity> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_issue)
        repo = FleetRepository(this)

        val vehicleSpinner = findViewById<Spinner>(R.id.vehicleSpinner)
        val reportTypeSpinner = findViewById<Spinner>(R.id.reportTypeSpinner)
        val descInput = findViewById<EditText>(R.id.descInput)
        val photoPreview = findViewById<ImageView>(R.id.photoPreview)
        val photoBtn = findViewById<Button>(R.id.photoBtn)
        val submitBtn = findViewById<Button>(R.id.submitBtn)

        // Register photo picker
        photoLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            // A cancelled picker returns null, which keeps the earlier photo and its preview.
            if (uri != null) {
                photoUri = uri
                photoPreview.setImageURI(uri)
                photoPreview.visibility = android.view.View.VISIBLE
            }
        }

        photoBtn.setOnClickListener {
            photoLauncher.launch("image/*")
        }

        // Load vehicles
        lifecycleScope.launch {
            vehicles = repo.getVehicles()
            // Submit stays disabled while the list is empty, so a tap before loading finishes
            // cannot build a report.
            updateSpinner(vehicleSpinner, submitBtn)

            // Report type options
            val types = listOf("minor", "major", "breakdown")
            reportTypeSpinner.adapter = ArrayAdapter(this@ReportIssueActivity, android.R.layout.simple_spinner_item, types)

            // Reload the vehicle list and show it again
            repo.loadVehicles()
            vehicles = repo.getVehicles()
            updateSpinner(vehicleSpinner, submitBtn)
        }

        submitBtn.setOnClickListener {
            // Spinner position N maps to vehicles[N]; with no selection the position is -1,
            // getOrNull gives null and the tap does nothing.
            val vehicle = vehicles.getOrNull(vehicleSpinner.selectedItemPosition) ?: return@setOnClickListener
            // report_type is null when the type spinner has no selection yet.
            val issue = VehicleIssue(
                vehicle_id = vehicle.id,
                driver_id = null,
                report_type = reportTypeSpinner.selectedItem as? String,
                description = descInput.text.toString(),
                photo_path = photoUri?.toString()
            )
            lifecycleScope.launch {
                try {
                    repo.submitIssue(issue)
                    Toast.makeText(this@ReportIssueActivity, "Issue submitted", Toast.LENGTH_SHORT).show()
                    finish()
                } catch (e: Exception) {
                    Toast.makeText(this@ReportIssueActivity, "Failed to submit issue", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun updateSpinner(spinner: Spinner, submitBtn: Button) {
        // A vehicle with a null vehicle_number, make "A" and model "B" is listed as "A B".
        val names = vehicles.map { it.vehicle_number ?: "${it.make} ${it.model}" }
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, names)
        submitBtn.isEnabled = vehicles.isNotEmpty()
    }
}
