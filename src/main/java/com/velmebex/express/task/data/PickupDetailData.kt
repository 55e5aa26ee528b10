/*
 * Holds one pickup task's detail: parcel counts, weight and money totals, the user profile, and
 * parcel lists split into not collected, collected and cancelled. Java serialization of this class
 * succeeds only if UserProfile, UnPickupParcel and ParcelData, with their contents, are also
 * serializable.
 */
package com.velmebex.express.task.data

import java.io.Serializable

/**
 * The trailing fields have defaults, so callers may leave them out; the Boolean? flags default to
 * null, which stays distinct from false.
 */
data class PickupDetailData(
    var id: Int?,
    /** 已揽件数 */
    var collected_parcel_number: Int,
    /** 未揽件 */
    var not_collected_parcel_number: Int,
    var parcel_number: Int,
    var total_weight: Int,
    var total_amount: Int,
    var coupon_use_amount: Int,
    var deductions_amount: Int,
    var deducted_total_amount:  Int,
    var receivable_amount: Int,
    /** 用户信息 */
    var profile_info: UserProfile?,
    /** 未揽件包裹 */
    val not_collected_parcels : ArrayList<UnPickupParcel>,
    /** 已揽件包裹 */
    var collected_parcels : ArrayList<ParcelData>,
    var state: Int,
    var cancel_parcel_number: Int,
    var cancel_parcels : ArrayList<ParcelData>?,
    // 揽件说明
    val ticket_detail_note: String?, val ticket_charging_note: String?, var vat_cod_poundage_amount: Int = 0, // cod手续费
    var ticket_pickup_id: Int? = null, // 单号
    var lazada_query_unfinished_order_enabled: Boolean = false, // 判断是否展示“查看lazada相关待揽件” 入口
    var parcel_weighing_category: Int? = null, // 称重类型
    var weighed_shipping_enabled: Boolean? = null,// 按实际揽件包裹进行称重计费
    var finished: Boolean? = null// 本单包裹揽件完成后，为true，否则为false
):Serializable
