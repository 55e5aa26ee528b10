package com.velmebex.express.task.data

import java.io.Serializable

/**
 * Implements Serializable so it can be passed whole; ParcelData must be Serializable too, or
 * writing it fails at runtime. Only upcountry has a default.
 */
data class PickupReturnData(

    // 总件数
    val parcel_number: Int,
    // 总重量
    val total_weight: Int,
    // 费用总额
    val total_amount: Int,
    // 核减金额
    val deductions_amount: Int,
    // 核减后金额
    val deducted_total_amount: Int,
    // 单号信息展示
    val parcel_info: ParcelData,
    // 优惠券抵扣
    val coupon_use_amount: Int,
    // 应收金额
    val receivable_amount: Int,
    // 是否偏远地区
    val upcountry: Boolean = false,
    // 偏远地区附加费
    val upcountry_amount: Int,
    // COD手续费
    val vat_cod_poundage_amount: Int,
    // 揽件小票id
    val ticket_pickup_id: Int

) : Serializable
