package com.velmebex.express.parcel.data

import com.velmebex.express.pack.compareTime
import com.velmebex.express.pack.currentDeviceTime
import com.velmebex.express.pack.currentNtpTime

/**
 * Default values are evaluated on each construction, so the three routed_at times record when this
 * body is built, not sent; from_scanner has no default and must be given.
 */
data class ReceiveBody(
    val routed_at: Long = compareTime(),
    val routed_at_ntp: Long? = currentNtpTime(),
    val routed_at_device: Long? = currentDeviceTime(),
    val skipped_enabled: Boolean? = false,
    /**
     * if you have scanned barcode, give this property true value,
     * if you manual put in the barcode, false is needed.
     */
    val from_scanner: Boolean?,
    /**
     * list of image ID
     */
    val image_keys: List<String>? = null,
    /**
     * manually import category
     */
    val parcel_scan_manual_import_category: Int? = null,

    /**
     * whether the barcode is illegal
     * default is false
     */
    var illegal_bar_code: Boolean? = false

)
