/*
 * Request body pairing a string ticket_pickup_id with a string pno.
 */
package com.velmebex.express.task.data

data class Type6PickupRequest (
    val ticket_pickup_id: String,
    val pno: String
)
