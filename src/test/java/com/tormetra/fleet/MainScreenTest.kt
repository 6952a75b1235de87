/*
 * Tests navigation from the main screen and the payslip screens. Each button's started intent is
 * read once and compared with the expected activity. The payslip list is loaded from the server
 * after login, and tapping a row opens the HTML view with the intent that tap started.
 */
package com.tormetra.fleet

import android.webkit.WebView
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainScreenTest : AppTest() {
    @Test
    fun buttonsOpenScreensAndLogoutReturnsToLogin() {
        val main = launch(MainActivity::class.java)
        mapOf(
            R.id.payslipsBtn to PayslipsActivity::class.java, R.id.reportIssueBtn to ReportIssueActivity::class.java,
            R.id.addVehicleBtn to AddVehicleActivity::class.java, R.id.tripBtn to TripActivity::class.java,
            R.id.hoursBtn to HoursActivity::class.java, R.id.logoutBtn to LoginActivity::class.java
        ).forEach { (button, screen) ->
            click(main, button)
            // started() removes each intent it returns, so every tap is checked against its own
            // intent.
            assertEquals(screen.name, started(main)!!.component!!.className)
        }
        // By the end of the taps, which include logout, the main screen is finishing.
        assertTrue(main.isFinishing)
    }

    @Test
    fun payslipsListAndTapShowsHtml() {
        login()
        val screen = launch(PayslipsActivity::class.java)
        val list = screen.findViewById<ListView>(R.id.payslipList)
        idleUntil { list.adapter != null }
        // Each row reads as the run date, a dash, then the net pay.
        assertEquals(listOf("2026-10-31 - 2650.5", "2026-11-30 - 2731.25"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // Position 1 is the second payslip, whose page is expected to show id 102.
        list.performItemClick(null, 1, 1)
        val intent = started(screen)!!
        val web = shadowOf(launch(PayslipViewActivity::class.java, intent).findViewById<WebView>(R.id.webView))
        // The page loads after a network call, so the test waits for loadDataWithBaseURL to be
        // used.
        idleUntil { web.lastLoadDataWithBaseURL != null }
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("<h1>Payslip 102</h1><p>Run date: 2026-11-30</p>"))
    }
}
