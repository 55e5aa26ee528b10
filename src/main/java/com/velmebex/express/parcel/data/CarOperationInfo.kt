/*
 * One car operation record that ties a store, a fleet, a driver and an operator to a plate number.
 */
package com.velmebex.express.parcel.data

data class CarOperationInfo (
    val id: String,
    val store_id: String,
    val store_name: String,
    val fleet_id: String,
    val fleet_name: String,
    val driver: String,
    val driver_name: String,
    val driver_phone: String,
    val operator_id: Int,
    val operator_name: String,
    val created_at: Double,
    val plate_number: String
)
