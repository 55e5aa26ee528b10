/*
 * Wraps exactly one non-null OverweightLimitData as its exception_info.
 */
package com.velmebex.express.parcel.data

data class OverWeightData(

    val exception_info: com.velmebex.express.parcel.data.OverweightLimitData

)
