/*
 * Collects vehicle details from a form and saves them through FleetRepository as one
 * VehicleEntity. onCreate inflates the layout, creates the repository and looks up the inputs
 * once. The save click reads the fields at that moment. The write runs in a coroutine tied to the
 * activity's lifecycle. Success shows a toast and closes the screen, while failure shows a toast
 * and leaves the form open.
 */
package com.tormetra.fleet

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.tormetra.fleet.data.FleetRepository
import com.tormetra.fleet.model.VehicleEntity
import kotlinx.coroutines.launch

class AddVehicleActivity : AppCompatActivity() {
    private lateinit var repo: FleetRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_vehicle)
        // The repository must exist before any click, because the lateinit field is read inside
        // the save coroutine.
        repo = FleetRepository(this)

        val makeInput = findViewById<EditText>(R.id.makeInput)
        val modelInput = findViewById<EditText>(R.id.modelInput)
        val numberInput = findViewById<EditText>(R.id.numberInput)
        val vinInput = findViewById<EditText>(R.id.vinInput)
        val engineInput = findViewById<EditText>(R.id.engineInput)
        val mileageInput = findViewById<EditText>(R.id.mileageInput)
        val typeInput = findViewById<EditText>(R.id.typeInput)
        val yearInput = findViewById<EditText>(R.id.yearInput)
        val fitnessInput = findViewById<EditText>(R.id.fitnessInput)
        val saveBtn = findViewById<Button>(R.id.saveBtn)

        saveBtn.setOnClickListener {
            // Blank text becomes null, and mileage or year such as "12a" or "" also becomes null,
            // so bad numbers are stored as missing rather than rejected.
            val v = VehicleEntity(
                make = makeInput.text.toString().ifBlank { null },
                model = modelInput.text.toString().ifBlank { null },
                vehicle_number = numberInput.text.toString().ifBlank { null },
                vin = vinInput.text.toString().ifBlank { null },
                engine_number = engineInput.text.toString().ifBlank { null },
                mileage = mileageInput.text.toString().toIntOrNull(),
                type = typeInput.text.toString().ifBlank { null },
                year = yearInput.text.toString().toIntOrNull(),
                fitness_expires = fitnessInput.text.toString().ifBlank { null }
            )

            // lifecycleScope cancels this work if the activity is destroyed before addVehicle
            // returns.
            lifecycleScope.launch {
                try {
                    repo.addVehicle(v)
                    Toast.makeText(this@AddVehicleActivity, "Vehicle saved", Toast.LENGTH_SHORT).show()
                    // Reached only when addVehicle returns without throwing.
                    finish()
                } catch (e: Exception) {
                    // The fields keep their text, so the user can correct them and press save
                    // again.
                    Toast.makeText(this@AddVehicleActivity, "Failed to save vehicle", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
