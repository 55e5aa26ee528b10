/*
 * Groups the fields of one out-scan body: the next store, a transport category and key, routing
 * timestamps, optional proof and image keys, and manual-entry details.
 */
package com.velmebex.express.parcel.data

import com.velmebex.express.pack.compareTime
import com.velmebex.express.pack.currentDeviceTime
import com.velmebex.express.pack.currentNtpTime

/**
 * The three routing timestamps default to calls made whenever an instance is built without them,
 * so each body records its own times; check_or_not and from_scanner have no default and must
 * always be passed.
 */
data class OutScanBody(
    val next_store_id: String,
    val transportion_category: Int,
    val transportion_key: String?,
    val van_line_id: String?,
    val exist_dst: Boolean = true,
    val shipment_switch: Boolean = true,
    val routed_at: Long = compareTime(),
    val routed_at_ntp: Long? = currentNtpTime(),     //服务器时间
    val routed_at_device: Long? = currentDeviceTime(),     //手机时间时间

    val skipped_enabled: Boolean = false,
    val proof_id: String? = null,
    val check_or_not: Boolean,
    val from_scanner: Boolean?,
    val image_keys: List<String>? = null,

    val parcel_scan_manual_import_category: Int? = null,        //手动录单原因码
    var illegal_bar_code: Boolean? = false,                     //是否违规条码

    var manual_import_reason: String? = null                    //手动录单原因说明
)
