/*
 * Shows one payslip as HTML in a WebView, using the "id" extra sent by PayslipsActivity; without
 * an id, the screen closes right away.
 */
package com.tormetra.fleet

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.tormetra.fleet.data.AttendanceRepository
import kotlinx.coroutines.launch

class PayslipViewActivity : AppCompatActivity() {
    private lateinit var repo: AttendanceRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_payslip)
        repo = AttendanceRepository(this)

        val web = findViewById<WebView>(R.id.webView)
        // A missing extra yields the default of -1, which is treated as no payslip.
        val id = intent.getIntExtra("id", -1)
        if (id == -1) {
            finish()
            return
        }
        lifecycleScope.launch {
            val html = repo.getPayslipHtml(id)
            // The HTML string is rendered straight from memory, without a base URL.
            web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        }
    }
}
