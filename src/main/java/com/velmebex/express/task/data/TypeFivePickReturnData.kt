/*
 * Pickup return record holding the destination, parcel details, counts, weight, integer money
 * amounts, a same-province flag and the package code. Only id, dst_name, same_province and
 * replacement may be null.
 */
package com.velmebex.express.task.data

data class TypeFivePickReturnData(
    val id: String?,
    val dst_name: String?,
    val parcel_info: ParcelData,
    val ticket_pickup_id: Int,
    val parcel_number: Int, // 包裹数量
    val total_weight: Int,
    val total_amount: Int, // 费用金额
    val deducted_total_amount: Int,
    val deductions_amount: Int, // 扣减金额
    val same_province: Boolean?, // 是否同省
    val pkg_code: String, // 包裹ID
    val parcel_total_amount: Int, // 费用
    val created_at: Double,
    val cod_poundage_amount: Int,
    val receivable_amount: Int,
    val replacement: String?,
    val coupon_use_amount: Int,
    val vat_cod_poundage_amount: Int,
)
