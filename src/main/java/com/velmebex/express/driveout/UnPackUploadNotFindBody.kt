/*
 * Holds a pack number plus three timestamps filled in by default when the object is built; the NTP
 * and device ones may be null.
 */
package com.velmebex.express.driveout

import com.velmebex.express.pack.compareTime
import com.velmebex.express.pack.currentDeviceTime
import com.velmebex.express.pack.currentNtpTime

data class UnPackUploadNotFindBody(
        val pack_no: String,
        val routed_at: Long =   compareTime(),
        val routed_at_ntp: Long? = currentNtpTime(),
        val routed_at_device: Long? = currentDeviceTime()
)
