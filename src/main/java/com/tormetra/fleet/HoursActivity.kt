/*
 * Shows worked hours built from attendance records. Picking a day on the calendar fills a list
 * with that day's in/out records and their times, and shows the day's total. Two date pickers set
 * the start and end of a range; once both are set, the range total is shown and the span is
 * highlighted on the calendar. Each query runs on lifecycleScope, fetches a start-to-end window
 * from AttendanceRepository.history, and passes the records to calculateHours. The day view and
 * the range total write to the same total text, so whichever finishes last is what stays shown.
 */
package com.tormetra.fleet

import android.app.DatePickerDialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.tormetra.fleet.data.AttendanceRepository
import com.tormetra.fleet.decorators.RangeDayDecorator
import com.tormetra.fleet.model.AttendanceRecord
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.launch

class HoursActivity : AppCompatActivity() {

    private lateinit var repo: AttendanceRepository
    private lateinit var calendar: MaterialCalendarView
    /**
     * Start and end of the picked range, as epoch millis; 0 means that end has not been picked
     * yet, and both range updates return early until both ends are set.
     */
    private var rangeStart: Long = 0
    private var rangeEnd: Long = 0
    /**
     * Held so the previous range highlight can be removed before the next one is added.
     */
    private var rangeDecorator: RangeDayDecorator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hours)
        repo = AttendanceRepository(this)

        calendar = findViewById(R.id.calendarView)
        val list = findViewById<ListView>(R.id.detailsList)
        val total = findViewById<TextView>(R.id.totalText)
        calendar.selectionMode = MaterialCalendarView.SELECTION_MODE_SINGLE

        val today = Calendar.getInstance()
        calendar.selectedDate = CalendarDay.from(today)
        // Today is selected and loaded up front, so the list and total are filled before any tap.
        updateDay(today.timeInMillis, list, total)

        calendar.setOnDateChangedListener { _, date, _ ->
            val cal = Calendar.getInstance()
            // CalendarDay months start at 0 like java.util.Calendar's, so the month is passed as
            // it is.
            cal.set(date.year, date.month, date.day, 0, 0, 0)
            updateDay(cal.timeInMillis, list, total)
        }
        findViewById<TextView>(R.id.startPicker).setOnClickListener {
            // Picking either end recomputes the total and redraws the highlight; the value arrives
            // as local midnight of the picked day.
            showDatePicker { rangeStart = it; updateRange(total); updateCalendarRange() }
        }
        findViewById<TextView>(R.id.endPicker).setOnClickListener {
            showDatePicker { rangeEnd = it; updateRange(total); updateCalendarRange() }
        }
    }

    /**
     * Opens a date dialog preset to today and hands the picked day to onDate as its local midnight
     * in millis.
     */
    private fun showDatePicker(onDate: (Long) -> Unit) {
        val c = Calendar.getInstance()
        DatePickerDialog(this, { _, y, m, d ->
            val cal = Calendar.getInstance()
            cal.set(y, m, d, 0, 0, 0)
            onDate(cal.timeInMillis)
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * Normalizes dayStart to 00:00:00 of its local day and queries through 23:59:59 of that day;
     * the views are updated after the suspend call returns, on the lifecycle scope's main
     * dispatcher.
     */
    private fun updateDay(dayStart: Long, list: ListView, total: TextView) {
        val cal = Calendar.getInstance().apply {
            timeInMillis = dayStart
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
        }
        val start = cal.timeInMillis
        val end = endOfDay(start)
        lifecycleScope.launch {
            val records = repo.history(start, end)
            displayRecords(records, list, total)
        }
    }

    /** 23:59:59 of the local day that [time] falls on, the end of the day and range windows. */
    private fun endOfDay(time: Long): Long = Calendar.getInstance().apply {
        timeInMillis = time
        set(Calendar.HOUR_OF_DAY, 23)
        set(Calendar.MINUTE, 59)
        set(Calendar.SECOND, 59)
    }.timeInMillis

    private fun updateRange(total: TextView) {
        if (rangeStart == 0L || rangeEnd == 0L) return
        // The two ends are ordered here, so picking the end date before the start date still gives
        // a valid window. Like the single-day window, it ends at 23:59:59 of the later day, so that
        // day's records count too.
        val start = if (rangeStart <= rangeEnd) rangeStart else rangeEnd
        val end = endOfDay(if (rangeStart <= rangeEnd) rangeEnd else rangeStart)
        lifecycleScope.launch {
            val records = repo.history(start, end)
            val hrs = calculateHours(records)
            total.text = String.format("Selected Range Hours: %.2f", hrs)
        }
    }

    /**
     * Orders the ends the same way updateRange does; the highlight works in whole days, so no
     * end-of-day adjustment is applied here.
     */
    private fun updateCalendarRange() {
        if (rangeStart == 0L || rangeEnd == 0L) return
        val start = if (rangeStart <= rangeEnd) rangeStart else rangeEnd
        val end = if (rangeStart <= rangeEnd) rangeEnd else rangeStart
        rangeDecorator?.let { calendar.removeDecorator(it) }
        val startDay = CalendarDay.from(Date(start))
        val endDay = CalendarDay.from(Date(end))
        // getDrawable returns a nullable value, so this throws if the resource cannot be resolved.
        val drawable = ContextCompat.getDrawable(this, R.drawable.range_selector_background)!!
        rangeDecorator = RangeDayDecorator(startDay, endDay, drawable)
        calendar.addDecorator(rangeDecorator!!)
    }

    /**
     * Each row shows the record type and its time of day in the default locale format; the adapter
     * is replaced on every call.
     */
    private suspend fun displayRecords(records: List<AttendanceRecord>, list: ListView, total: TextView) {
        val items = records.map { "${it.type} - ${DateFormat.getTimeInstance().format(Date(it.time))}" }
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, items)
        val hours = calculateHours(records)
        total.text = String.format("Hours: %.2f", hours)
    }

    // Sums the time between each "in" record and the next "out" record, in hours.
    private fun calculateHours(records: List<AttendanceRecord>): Double {
        var total = 0L
        var lastIn: Long? = null
        // Records are sorted by time first, so input order does not matter. For example, in 9:00,
        // in 9:30, out 12:00 gives 2.5 hours, because the second "in" replaces the first. An "out"
        // with no open "in" is skipped, a trailing "in" adds nothing, and any other type is
        // ignored.
        records.sortedBy { it.time }.forEach { rec ->
            when (rec.type) {
                "in" -> lastIn = rec.time
                "out" -> {
                    val start = lastIn
                    if (start != null) {
                        total += rec.time - start
                        lastIn = null
                    }
                }
            }
        }
        // Converts millis to hours, for example 9,000,000 ms / 3,600,000 = 2.5.
        return total / 3_600_000.0
    }
}
