/*
 * Pairs a proof id with routing timestamps that default, at construction, to the pack time
 * helpers; the NTP and device values may be null.
 */
package com.velmebex.express.driveout

import com.velmebex.express.pack.compareTime
import com.velmebex.express.pack.currentDeviceTime
import com.velmebex.express.pack.currentNtpTime

data class ArrivedUploadNotFindBody (
    val proof_id: String,
    val routed_at: Long = compareTime(),
    val routed_at_ntp: Long? = currentNtpTime(),
    val routed_at_device: Long? = currentDeviceTime(),
)
