/*
 * Converts epoch seconds to formatted strings and reads clock values. Every timestamp argument is
 * in seconds and is multiplied by 1000 before it reaches Date. Formatting uses the default locale
 * and time zone unless an offset is added by hand.
 */
package com.velmebex.backyard.attendance

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Local midnight of today, returned in epoch seconds.
 */
val baseTime: Long
    get() {
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis / 1000
    }

@Throws(ParseException::class)
fun getStandardDate(s: Long): String {
    val date = Date(s * 1000)
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    return format.format(date)
}

fun getLocalData(s: Long): String {
    val timeZone = Calendar.getInstance().timeZone
    // Adds the raw zone offset, which ignores daylight saving. In UTC+8, an input of 0 becomes
    // Date(28800000) and prints "1970-01-01 16:00:00".
    val date = Date(s * 1000 + timeZone.rawOffset)
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    return format.format(date)
}

fun getDataYMD(s: Long): String {
    val format = SimpleDateFormat("yyyy-MM-dd")
    // SimpleDateFormat accepts the millisecond Long directly as a Number.
    return format.format(s * 1000)
}

fun getHm(s: Long): String {
    val date = Date(s * 1000)
    val sdf = SimpleDateFormat("MM-dd HH:mm:ss")
    return sdf.format(date)
}

fun getMonthDay(s: Long): String {
    val date = Date(s * 1000)
    val sdf = SimpleDateFormat("MM-dd ")
    return sdf.format(date)
}

fun getMonthDayString(s: Long): String {
    val date = Date(s * 1000)
    val sb = StringBuffer()
    sb.append("dd/MM/yyyy")
    // "E" appends the short weekday name in the default locale.
    sb.append(" E")
    val sdf = SimpleDateFormat(sb.toString())
    return sdf.format(date)
}

fun getYearString(s: Long): String {
    val date = Date(s * 1000)
    val sdf = SimpleDateFormat("yyyy ")
    return sdf.format(date)
}

val currentHour: Int
    get() {
        val calendar = Calendar.getInstance()
        // A new Calendar already holds the current time, so this assignment only sets it to now
        // again.
        calendar.time = Date()
        return calendar[Calendar.HOUR_OF_DAY]
    }
val currentMinute: Int
    get() {
        val calendar = Calendar.getInstance()
        calendar.time = Date()
        return calendar[Calendar.MINUTE]
    }

fun getHourMinuet(s: Long): String {
    return SimpleDateFormat("HH:mm:ss").format(Date(s * 1000))
}

fun getPraintTime(): String {
    val date = Date()
    val sdf = SimpleDateFormat("HH:mm:ss dd-MM-yyyy")
    return sdf.format(date)
}

val zoneTime: Long
    get() {
        val zoneOffset = Calendar.getInstance().timeZone.rawOffset
        // Subtracts the raw offset, so in UTC+8 the result is eight hours (28800 s) before the
        // current epoch second.
        return (System.currentTimeMillis() - zoneOffset) / 1000
    }
