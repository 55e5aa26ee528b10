/*
 * Holds a routing time record; any omitted field takes a fresh value from the imported clock
 * helpers each time an instance is built.
 */
package com.velmebex.express.parcel.data

import com.velmebex.express.pack.compareTime
import com.velmebex.express.pack.currentDeviceTime
import com.velmebex.express.pack.currentNtpTime

data class OperateTime(
    val routed_at: Long = compareTime(),
    val routed_at_ntp: Long? = currentNtpTime(),
    val routed_at_device: Long? = currentDeviceTime(),
    val skipped_enabled: Boolean? = false
)
