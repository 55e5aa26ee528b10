/*
 * Bundles a distance limit, a WorkAttendance record and a lock-in flag into one immutable value.
 */
package com.velmebex.express.attendance.data

data class RemittanceHelperData(
    val distanceLimit: Double,
    val attendance: WorkAttendance,
    val isLockIn:Boolean
)
