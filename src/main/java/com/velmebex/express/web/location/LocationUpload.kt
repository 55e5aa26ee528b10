/*
 * Holds a latitude and a longitude as read-only Double values.
 */
package com.velmebex.express.web.location

data class LocationUpload(
    val lat: Double,
    val lng: Double
)
