/*
 * Pairs the staff_id and ticket_pickup_id strings in one data class.
 */
package com.velmebex.express.award.data

data class PickupAwardBody(val staff_id: String,val ticket_pickup_id: String)
