/*
 * Carries the pricing result for one pickup's parcel: count, total weight, amounts before and
 * after deductions and coupons, and the receivable amount.
 */
package com.velmebex.express.parcel.data

import com.velmebex.express.task.data.ParcelData

data class FillNoIdReturn(
    val ticket_pickup_id: Int,
    val parcel_info: ParcelData,
    val parcel_number: Int,
    val total_weight: Int,
    val total_amount: Int,
    val deductions_amount: Int,
    val deducted_total_amount: Int,
    val coupon_use_amount: Int,
    val receivable_amount: Int,
    val upcountry: Boolean = false,
    val upcountry_amount: Int,
    val vat_cod_poundage_amount: Int
)
