/*
 * String constants naming attendance actions and records, such as clock on, clock off, makeup
 * clocking, leave and alarms.
 */
package com.velmebex.attendance

object AttendanceConstants {
    const val clockMakeup = "clock_makeup"
    const val leave = "leave"
    const val alarm = "alarm"
    const val attendanceRecord = "attendance_record"
    const val clockOn = "clock_on"
    const val clockOff = "clock_off"
    const val attendanceActionTime = "attendance_action_time"
    const val attendanceDetail = "attendance_detail"
}
