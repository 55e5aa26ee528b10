/*
 * Converts epoch timestamps, given in seconds unless noted, into formatted strings and computes
 * local-midnight and offset-shifted times. Each formatter multiplies its seconds argument by 1000
 * and builds a fresh SimpleDateFormat in the device's default time zone and locale, so no
 * formatter state is shared between calls. getTodayMilles, and the todayMilles property over it,
 * return milliseconds, while getBaseTime returns seconds for the same midnight.
 */
package com.velmebex.express.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object DateTimeUtils {

/** Property form of getTodayMilles, as callers read it. */
@get:JvmName("todayMillesValue")
val todayMilles: Long get() = getTodayMilles()

/**
 * Truncates the current local time to midnight and returns epoch seconds, e.g. any moment on a
 * given day yields that day's 00:00.
 */
fun getBaseTime(): Long {
    val calendar = Calendar.getInstance()
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.timeInMillis / 1000
}


fun getZoneTime(): Long {
    val cal = Calendar.getInstance()
    val date = cal.timeZone
    val timeOffset = date.rawOffset

    // Shifts now by the zone's raw offset only, ignoring daylight saving; in UTC+8 the result is
    // eight hours before now, in seconds.
    return (System.currentTimeMillis() - timeOffset) / 1000
}

fun getHourMinuet(millesTime: Long): String {
    val date = Date(millesTime * 1000)
    val format = SimpleDateFormat("HH:mm:ss")
    return format.format(date)
}

fun getLocalData(msTime: Long): String {
    val cal = Calendar.getInstance()
    val date = cal.timeZone
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    // The zone's raw offset, in milliseconds, is added to the instant before the default-zone
    // formatter converts it.
    return format.format(Date(msTime * 1000 + date.rawOffset))
}

fun getDataYMD(msTime: Long): String {
    val format = SimpleDateFormat("yyyy-MM-dd")
    // DateFormat.format accepts a Number as epoch milliseconds, so no Date wrapper is needed here.
    return format.format(msTime * 1000)

}

/**
 * 获取时间
 * yyyy-MM-dd HH:mm:ss
 * @param msTime  s
 */
@Throws(ParseException::class)
fun getStandardDate(msTime: Long): String {
    val date = Date(msTime * 1000)
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    return format.format(date)
}

fun getDDMMYYYYDate(msTime: Long): String {
    val date = Date(msTime * 1000)
    val format = SimpleDateFormat("dd-MM-yyyy")
    return format.format(date)
}

/**
 * 获取当前时间
 * yyyy-MM-dd HH:mm:ss
 */
fun getNowStandardData(): String {
    return getStandardDate(System.currentTimeMillis() / 1000)
}

/**
 * 获取日期
 * yyyy-MM-dd
 */
fun getDay(millesTime: Long): String {
    val dateformat = SimpleDateFormat("yyyy-MM-dd")
    return dateformat.format(Date(millesTime * 1000))
}

fun getYearString(millesTime: Long): String {
    // The trailing space in the pattern appears in the output, e.g. "2021 ".
    val dateFormat = SimpleDateFormat("yyyy ")
    return dateFormat.format(Date(millesTime * 1000))
}

/**
 * 获取月日
 * MM-dd
 */
fun getMonthDay(millesTime: Long): String {
    // As with the year, the pattern's trailing space yields e.g. "11-14 ".
    val dateformat = SimpleDateFormat("MM-dd ")
    return dateformat.format(Date(millesTime * 1000))
}

/**
 * eg; 2021/11/14 Sun
 */
fun getMonthDayString(data: Long): String {
    // E adds the abbreviated weekday name in the default locale.
    val dateformat = SimpleDateFormat("yyyy/MM/dd" + " E")
    return dateformat.format(Date(data * 1000))
}

/**
 * 获取当前时间
 * HH:mm:ss dd-MM-yyyy
 */
fun getPraintTime(): String {
    val date = Date()
    val format = SimpleDateFormat("HH:mm:ss dd-MM-yyyy")
    return format.format(date)
}

fun getCurrentHour(): Int {
    val calendar = Calendar.getInstance()
    calendar.time = Date()
    return calendar.get(Calendar.HOUR_OF_DAY)
}

fun getCurrentMinute(): Int {
    val calendar = Calendar.getInstance()
    calendar.time = Date()
    return calendar[Calendar.MINUTE]
}

fun getTodayMilles(): Long {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = System.currentTimeMillis()
    calendar[Calendar.HOUR_OF_DAY] = 0
    calendar[Calendar.MINUTE] = 0
    calendar[Calendar.SECOND] = 0
    calendar[Calendar.MILLISECOND] = 0
    return calendar.timeInMillis
}
}
