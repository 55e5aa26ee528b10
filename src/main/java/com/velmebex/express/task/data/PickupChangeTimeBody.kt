/*
 * Holds the single desired pickup time as a required Long with no default.
 */
package com.velmebex.express.task.data

data class PickupChangeTimeBody(
    val desired_pickup_at: Long
)
