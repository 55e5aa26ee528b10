/*
 * Holds a device string, start time and id, plus nullable shake, nod and blink values that default
 * to null and, being var, can be set after construction.
 */
package com.velmebex.express.attendance.data

data class ReportActionData(
    val dev: String,
    var shake: Long? = null,
    var nod: Long? = null,
    var blink: Long? = null,
    val start: Long,
    val id: Long,
)
