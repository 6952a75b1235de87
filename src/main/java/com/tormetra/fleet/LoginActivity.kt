/*
 * Signs the user in. On a button tap, the entered email and password go to
 * AttendanceRepository.login. Only if that returns true are they also passed to
 * FleetRepository.login, vehicles are loaded, the email is saved for prefill, and MainActivity
 * starts. A false result only shows a toast and leaves the form as it is.
 */
package com.tormetra.fleet

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.tormetra.fleet.data.AttendanceRepository
import com.tormetra.fleet.data.FleetRepository
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var repo: AttendanceRepository
    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        repo = AttendanceRepository(this)
        // Holds only the email from the last successful login, which is prefilled into the field;
        // the password is not stored here.
        prefs = getSharedPreferences("fleet_login", MODE_PRIVATE)

        val email = findViewById<EditText>(R.id.email)
        email.setText(prefs.getString("email", ""))
        findViewById<Button>(R.id.loginBtn).setOnClickListener {
            val emailText = email.text.toString()
            val password = findViewById<EditText>(R.id.password).text.toString()
            lifecycleScope.launch {
                if (repo.login(emailText, password)) {
                    // These steps run in order inside the same coroutine, so vehicles are loaded
                    // before navigation begins.
                    val fleet = FleetRepository(this@LoginActivity)
                    fleet.login(emailText, password)
                    fleet.loadVehicles()
                    prefs.edit().putString("email", emailText).apply()
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    // Finishing removes the login screen from the back stack, so going back from
                    // MainActivity does not return here.
                    finish()
                } else {
                    Toast.makeText(this@LoginActivity, "Login failed", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
