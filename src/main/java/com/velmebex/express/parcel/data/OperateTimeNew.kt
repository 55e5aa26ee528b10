/*
 * Extends the routing time record with scan, image and delivery flags, computing the time defaults
 * again for each new instance.
 */
package com.velmebex.express.parcel.data

import com.velmebex.express.pack.compareTime
import com.velmebex.express.pack.currentDeviceTime
import com.velmebex.express.pack.currentNtpTime

data class OperateTimeNew(
    val routed_at: Long = compareTime(),
    val routed_at_ntp: Long? = currentNtpTime(),
    val routed_at_device: Long? = currentDeviceTime(),
    val skipped_enabled: Boolean? = false,
    val openned: Boolean = true,
    var continue_de_enabled: Boolean = false,
    var staff_info_id: Int? = null,
    var from_scanner: Boolean? = null,
    var image_keys: MutableList<String>? = null,
    var parcel_scan_manual_import_category: Int? = null,
    var illegal_bar_code: Boolean? = false,
    var claims_continue_delivery_enabled: Boolean? = false,
)
