/*
 * Turns a timestamp in seconds into a 12-hour "h:mm AM/PM" string, with minutes rounded down to
 * the half hour.
 */
package com.velmebex.util

import java.util.Calendar
import java.util.Date

object TimeFormatter {
    /**
     * 取时间戳对应的时间（12小时制），分钟按半点向下取整
     */
    fun getTodayHMTime(ts: Long): String {//ts : 秒
        var calendar = Calendar.getInstance()
        calendar.time = Date(ts * 1000)
        var hour = calendar.get(Calendar.HOUR)
        if (hour == 0) hour = 12
        var min = calendar.get(Calendar.MINUTE)
        // For example, 14:47 becomes "2:30 PM" and 14:12 becomes "2:00 PM".
        min = if (min - 30 < 0) 0 else 30
        return hour.toString() + ":" + (if (min == 0) "00" else min) + " " + if (calendar.get(Calendar.AM_PM) == Calendar.AM) "AM" else "PM"
    }
}
