/*
 * Holds one pick-return record: a nested TypeSixOrderData plus integer counts, weights and
 * amounts, with nullable names and flags.
 */
package com.velmebex.express.task.data

data class TypeSixPickReturnData(
    val id: String?,
    val dst_name:String?,
    val parcel_info: TypeSixOrderData,
    val ticket_pickup_id: Int,
    val parcel_number: Int,
    val total_weight: Int,
    val total_amount: Int,
    val deducted_total_amount: Int,
    val deductions_amount: Int,
    val same_province: Boolean?,
    val pkg_code: String,
    val parcel_total_amount: Int,
    val created_at:Double,
    val cod_poundage_amount:Int,
    val receivable_amount:Int,
    val replacement:String?,
    val coupon_use_amount:Int,
    var vat_cod_poundage_amount:Int,
)
