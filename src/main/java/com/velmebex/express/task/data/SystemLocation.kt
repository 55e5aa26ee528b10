/*
 * Holds coordinates and a timestamp as strings, plus a nullable location type.
 */
package com.velmebex.express.task.data

data class SystemLocation(
    val system_lat: String,
    val system_lng: String,
    val system_location_at: String,
    val system_location_type: Int?
)
