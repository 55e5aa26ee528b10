package com.velmebex.express.driveout

import com.velmebex.express.pack.compareTime
import com.velmebex.express.pack.currentDeviceTime
import com.velmebex.express.pack.currentNtpTime

/**
 * 结束卸货
 */
data class FinishUnloadBody(
    val routed_at: Long = compareTime(),
    val routed_at_ntp: Long? = currentNtpTime(),
    val routed_at_device: Long? = currentDeviceTime(),
    val skipped_enabled: Boolean? = false,
    val proof_id: String
)
