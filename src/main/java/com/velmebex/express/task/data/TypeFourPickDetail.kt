package com.velmebex.express.task.data

import java.io.Serializable
import java.util.ArrayList

/**
 * Implements Serializable, so serializing it also writes out profile_info and every parcel list.
 * Only cancel_parcels and ticket_detail_note may be null; all counts and amounts are plain Int.
 */
data class TypeFourPickDetail(
    var id:Int,//工单id
    val profile_info:UserProfile,
    //已揽件数量
    var collected_parcel_number:Int,
    //未揽件数量
    var not_collected_parcel_number:Int,
    //总件数
    var parcel_number:Int,
    //总重量
    var total_weight:Int,

    //总金额
    var total_amount:Int,
    //优惠券使用金额
    var coupon_use_amount:Int,
    //扣减金额
    var deductions_amount:Int,
    //优惠后的金额
    var deducted_total_amount:Int,
    //应收金额
    var receivable_amount:Int,

    //未揽到的订单
    val not_collected_parcels: ArrayList<TypeFourOrderInfo>,
    //已揽到的订单
    var collected_parcels: ArrayList<ParcelData>,

    var state:Int,
    //已取消件数
    var cancel_parcel_number:Int,
    //已取消订单
    var cancel_parcels:ArrayList<ParcelData>?,
    val ticket_detail_note:String?,
    //揽件补款（揽件费用表）Collection charging notes
    val ticket_charging_note:String,
    //增值服务费 Value added service fee
    var vat_cod_poundage_amount: Int

):Serializable
