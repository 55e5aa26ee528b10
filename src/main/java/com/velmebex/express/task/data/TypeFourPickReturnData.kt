/*
 * Holds one record combining a nested ParcelData with integer weights and amounts; as a Kotlin
 * data class, it gets value equality, copy and toString from these fields.
 */
package com.velmebex.express.task.data

/**
 * Only id, dst_name, same_province and replacement may be null; every other field, including
 * parcel_info, must be given at construction.
 */
data class TypeFourPickReturnData(
    val id: String?,
    val dst_name: String?,
    val parcel_info: ParcelData,
    val ticket_pickup_id: Int,
    val parcel_number: Int,
    val total_weight: Int,
    val total_amount: Int,
    val deducted_total_amount: Int,
    val deductions_amount: Int,
    val same_province: Boolean?,
    val pkg_code: String,
    val parcel_total_amount: Int,
    val created_at: Double,
    val cod_poundage_amount: Int,
    val receivable_amount: Int,
    val replacement: String?,
    val coupon_use_amount: Int,
    val vat_cod_poundage_amount: Int
)
