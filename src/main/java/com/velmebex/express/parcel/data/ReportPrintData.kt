/*
 * Holds the time readings and scan flags for one report or print event.
 */
package com.velmebex.express.parcel.data

import com.velmebex.express.pack.compareTime
import com.velmebex.express.pack.currentDeviceTime
import com.velmebex.express.pack.currentNtpTime

/**
 * Default arguments are evaluated on each construction, so every instance gets fresh time values
 * unless passed in; the three var properties can be set after creation.
 */
data class ReportPrintData(
    val routed_at: Long = compareTime(),
    val routed_at_ntp: Long? = currentNtpTime(),
    val routed_at_device: Long? = currentDeviceTime(),
    var offline_enabled: Boolean? = null,
    val from_scanner:Boolean? = null,
    val image_keys: List<String>? = null,
    val parcel_scan_manual_import_category: Int? = null,
    var illegal_bar_code: Boolean? = null,
    var manual_import_reason: String? = null
)
