/*
 * Holds a price calculation result, its enable flags and an optional message.
 */
package com.velmebex.express.parcel.data

data class CalculateResponse (
    val continue_pickup_enable: Boolean,
    val message: String?,
    val price_parcel_result: PriceParcelResult,
    val same_weight_enable: Boolean,
)
