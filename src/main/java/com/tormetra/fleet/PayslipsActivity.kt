/*
 * Lists the user's payslips by run date and net pay, and opens PayslipViewActivity for the tapped
 * row, passing its id.
 */
package com.tormetra.fleet

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.tormetra.fleet.data.AttendanceRepository
import kotlinx.coroutines.launch

class PayslipsActivity : AppCompatActivity() {
    private lateinit var repo: AttendanceRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payslips)
        repo = AttendanceRepository(this)

        val list = findViewById<ListView>(R.id.payslipList)
        lifecycleScope.launch {
            val slips = repo.myPayslips()
            // A null run_date shows as empty, so a slip with no date and net_pay 1500 appears as "
            // - 1500".
            val items = slips.map { "${it.run_date ?: ""} - ${it.net_pay}" }
            list.adapter = ArrayAdapter(this@PayslipsActivity, android.R.layout.simple_list_item_1, items)
            // The click index maps straight into slips, because items was built from slips in the
            // same order.
            list.setOnItemClickListener { _, _, index, _ ->
                val id = slips[index].id
                startActivity(Intent(this@PayslipsActivity, PayslipViewActivity::class.java).putExtra("id", id))
            }
        }
    }
}
