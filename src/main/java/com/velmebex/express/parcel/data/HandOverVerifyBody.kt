/*
 * Wraps a single numeric staff_info_id as the hand-over verification payload.
 */
package com.velmebex.express.parcel.data

data class HandOverVerifyBody(
    val staff_info_id: Int
)
