/*
 * Gives every calendar day from startDate to endDate one shared background drawable; the calendar
 * calls shouldDecorate for each day, then decorate on the days that match.
 */
package com.tormetra.fleet.decorators

import android.graphics.drawable.Drawable

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade

class RangeDayDecorator(
    private val startDate: CalendarDay,
    private val endDate: CalendarDay,
    private val drawable: Drawable
) : DayViewDecorator {

    override fun shouldDecorate(day: CalendarDay): Boolean {
        // Inclusive at both ends; if startDate is after endDate, no day matches.
        return !day.isBefore(startDate) && !day.isAfter(endDate)
    }

    override fun decorate(view: DayViewFacade) {
        view.setBackgroundDrawable(drawable)
    }
}
