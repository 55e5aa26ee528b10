package com.velmebex.express.task.data

import java.io.Serializable
import java.util.ArrayList

/**
 * 业务类型为TypeFive，揽件详情
 */
data class TypeFivePickupDetailData constructor(
    var id: Int,
    val profile_info: UserProfile,
    var collected_parcel_number: Int,
    var not_collected_parcel_number: Int,
    var parcel_number: Int,
    var total_weight: Int,
    var total_amount: Int,
    var coupon_use_amount: Int,
    var deductions_amount: Int,
    var deducted_total_amount: Int,
    var receivable_amount: Int,
    val not_collected_parcels: ArrayList<TypeFiveOrderData>,
    var collected_parcels: ArrayList<ParcelData>,
    var state: Int,
    var cancel_parcel_number: Int,
    var cancel_parcels: ArrayList<ParcelData>?,
    val ticket_detail_note: String?,
    val ticket_charging_note: String,
    var vat_cod_poundage_amount: Int // cod手续费vat 代收货款手续费的增值税
) : Serializable
