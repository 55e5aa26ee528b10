/*
 * Pairs possibly null parcel details with an abnormal count that defaults to zero.
 */
package com.velmebex.express.parcel.data

import com.velmebex.express.task.data.ParcelData

data class UnCompleteData(
    var abnormal_count: Int = 0,
    val parcel_info: ParcelData?
)
