/*
 * Carries the fields of an arrival routing record; unless passed, the three routed_at times are
 * read once, at construction.
 */
package com.velmebex.express.driveout

import com.velmebex.express.pack.compareTime
import com.velmebex.express.pack.currentDeviceTime
import com.velmebex.express.pack.currentNtpTime

/**
 * Only proof_id and from_scanner lack defaults; illegal_bar_code alone can change afterwards.
 */
data class ArriveBody(
        val routed_at: Long = compareTime(),
        val routed_at_ntp: Long? = currentNtpTime(),
        val routed_at_device: Long? = currentDeviceTime(),
        val skipped_enabled: Boolean? = false,
        val proof_id: String,
        val from_scanner: Boolean?,
        val image_keys: List<String>? = null,
        val parcel_scan_manual_import_category: Int? = null,
        val receive_valid_enable: Boolean = true,
        var illegal_bar_code: Boolean? = false)
