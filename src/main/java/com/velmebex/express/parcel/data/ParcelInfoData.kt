/*
 * Bundles a parcel's details, its route list and a print flag.
 */
package com.velmebex.express.parcel.data

import com.velmebex.express.task.data.ParcelData

data class ParcelInfoData(
    val parcel_info: ParcelData,
    val parcel_routes: ArrayList<RouteData>,
    val print: Boolean
)
