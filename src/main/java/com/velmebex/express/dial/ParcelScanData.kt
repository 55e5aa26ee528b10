/*
 * Response of parcelScan and of both phone-contact posts, where fnumber may be null.
 */
package com.velmebex.express.dial

data class ParcelScanData(
    val dst_phone : String,
    val state     : Int,
    val  fnumber   : String?
)
