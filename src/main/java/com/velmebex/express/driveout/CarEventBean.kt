/*
 * Holds one vehicle event record: driver, fleet, store, plate number, parcel count and abnormal
 * details.
 */
package com.velmebex.express.driveout

import java.io.Serializable

/**
 * Serializable permits Java object serialization, and fields typed Any accept values of any type.
 */
data class CarEventBean (
    val abnormal_date: Any,
    val abnormal_type: Any,
    val created_at: Double,
    val created_at_str: Any,
    val driver: String,
    val driver_phone: String,
    val fleet_line_tariff_van_type: Int,
    val fleet_name: String,
    val fleet_van_proof_id: String,
    val images: Any,
    val operator_department: Any,
    val operator_name: String,
    val parcel_num: Int,
    val store_name: String,
    val plate_number: String,
    val remark: Any
        ):Serializable
