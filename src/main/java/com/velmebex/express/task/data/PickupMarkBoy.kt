/*
 * Holds a marker category and an optional desired pickup time as a Double.
 */
package com.velmebex.express.task.data

data class PickupMarkBoy(
    val marker_category: Int, val desired_pickup_at: Double?
)
