/*
 * Formats a past timestamp as a relative day label: today, a count of days ago up to 30, or a
 * yyyy/MM/dd date beyond that.
 */
package com.dorrerix.teleprompter.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object DateUtil {
    fun showDate(d: Long): String {
        val now = Calendar.getInstance()
        val old = Calendar.getInstance()
        old.time = Date(d)
        // Whole calendar days between the two dates, also across year boundaries
        val days = if (now[Calendar.YEAR] == old[Calendar.YEAR]) {
            now[Calendar.DAY_OF_YEAR] - old[Calendar.DAY_OF_YEAR]
        } else {
            // Across years, midnight-to-midnight millis are divided by one day and rounded, so a
            // 23- or 25-hour daylight-saving day still counts as one.
            Math.round((startOfDay(now) - startOfDay(old)) / 86_400_000.0).toInt()
        }
        return if (days == 0) "今天"
        else if (days > 30) SimpleDateFormat("yyyy/MM/dd").format(d)
        else "${days}天前"
    }

    private fun startOfDay(calendar: Calendar): Long {
        val day = calendar.clone() as Calendar
        day[Calendar.HOUR_OF_DAY] = 0
        day[Calendar.MINUTE] = 0
        day[Calendar.SECOND] = 0
        day[Calendar.MILLISECOND] = 0
        return day.timeInMillis
    }
}
