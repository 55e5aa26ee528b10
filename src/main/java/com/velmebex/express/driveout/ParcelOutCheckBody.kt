/*
 * Check payload tying a parcel number to a proof and next store.
 */
package com.velmebex.express.driveout

import com.velmebex.express.pack.currentDeviceTime

/**
 * check_at defaults to currentDeviceTime(), read when the object is built.
 */
data class ParcelOutCheckBody(
    val pno: String?,
    val proof_id: String?,
    val next_store_id: String?,
    val submit_category: Int,
    val check_at: Long? = currentDeviceTime()
)
