/*
 * Totals, parcel count and weight for a cancelled return, all whole Int values.
 */
package com.velmebex.express.parcel.data

import java.io.Serializable

/**
 * Implementing Serializable lets this object travel through Java serialization, since every field
 * is a primitive Int.
 */
data class CancelReturnData (
    val total_amount: Int,
    val parcel_number: Int,
    val deducted_total_amount: Int,
    val deductions_amount: Int,
    val total_weight: Int,
    val coupon_use_amount: Int,
    val receivable_amount: Int,
    val vat_cod_poundage_amount: Int
): Serializable
