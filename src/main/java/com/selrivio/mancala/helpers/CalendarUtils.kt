package com.selrivio.mancala.helpers

import java.util.Calendar
import java.util.concurrent.TimeUnit

object CalendarUtils {

    // Reading the time forces the calendar to recompute its fields
    fun checkCalendar(calendar: Calendar) {
        calendar.timeInMillis
    }

    /**
     * Calculates the difference in days between the two given calendars.
     *
     * @param startDate Start date
     * @param endDate End date
     * @return difference in days
     */
    fun daysBetween(startDate: Calendar, endDate: Calendar): Long {
        // create copies so we don't update the original calendar's time
        val start = calendarOf(startDate.timeInMillis)
        val end = calendarOf(endDate.timeInMillis)
        // For accurate calculation we'll reset the start/end time to
        // minimum (start of day)
        resetToMinimum(start)
        // Without the reset, 23:00 to 01:00 the next day is 2 hours and truncates to 0 days; from
        // midnight to midnight it is 1 day.
        resetToMinimum(end)
        return TimeUnit.MILLISECONDS.toDays(end.timeInMillis - start.timeInMillis)
    }

    fun calendarOf(timeInMillis: Long): Calendar {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timeInMillis
        return calendar
    }

    /**
     * After set(), checkCalendar forces recomputation so later field edits start from the
     * normalized time.
     */
    fun resetToMinimum(cal: Calendar) {
        cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY))
        cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE))
        cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND))
        cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND))
        checkCalendar(cal)
    }
}
