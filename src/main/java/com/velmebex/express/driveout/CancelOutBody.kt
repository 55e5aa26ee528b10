/*
 * Holds a proof id and three route timestamps. Each timestamp is taken when the object is built
 * unless passed in, and the NTP and device times may be null.
 */
package com.velmebex.express.driveout

import com.velmebex.express.pack.compareTime
import com.velmebex.express.pack.currentDeviceTime
import com.velmebex.express.pack.currentNtpTime

data class CancelOutBody(
    val routed_at: Long = compareTime(),
    val routed_at_ntp: Long? = currentNtpTime(),
    val routed_at_device: Long? = currentDeviceTime(),
    val proof_id: String?
)
