/*
 * Holds two values; only show_msg is nullable, so callers must handle null.
 */
package com.velmebex.express.parcel.data

data class QuickBeforePickupReturn(val show_msg: Boolean?, val same_province_v2: Int)
