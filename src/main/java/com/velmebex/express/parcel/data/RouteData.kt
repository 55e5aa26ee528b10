/*
 * Holds one route entry: a Double timestamp, store, staff name and message.
 */
package com.velmebex.express.parcel.data

data class RouteData(val routed_at: Double,val store_id: String,
                     val store_name: String, val staff_info_name: String, val message: String)
