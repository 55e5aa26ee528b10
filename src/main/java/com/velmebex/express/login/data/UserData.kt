/*
 * Holds one staff member's profile as a single value: identity, session ids, store position and
 * address, and feature switches. Most fields are var, so they can be reassigned after
 * construction. Two helper methods work out the staff role.
 */
package com.velmebex.express.login.data

import java.util.ArrayList

/**
 * As a data class, equality, hashing and copy cover every constructor field, including the session
 * ids. Many switches are nullable Booleans, so they have three states: a check of == true treats
 * null as off, while != false treats it as on.
 */
data class UserData(
    val staff_info_id: Long,
    var staff_info_name: String?,
    var staff_info_avatar_url: ImageDate?,
    var tid: String?,
    var sessionid: String?,
    var position_category_descs: ArrayList<PositionInfo>?,
    var version_info: VersionData?,
    val store_lat: Double,
    val store_lng: Double,
    var price_rule_case: PriceRuleData,
    val store_name: String? = "",
    var store_id: String? = "",
    val store_category: Int = 0,
    val current_time: Double?,
    var approve_switch: Boolean?,
    var country_code: String,
    var country_name: String,
    var province_name: String,
    var province_code: String,
    var city_code: String,
    var district_code: String,
    var district_name: String,
    var detail_address: String,
    var postal_code: String,
    var scanning_sorting: Boolean,
    var van_courier: Boolean,
    var field_punch: Boolean, //外勤打卡
    val wage_display: Boolean,
    var hub_no: String?,
    var opened_qr_code_payment:Boolean = false,
    var barea_enabled: Boolean? = false,//支持barea app 投递
    var sorting_no: String?,
    var job_title: Int?,
    var ancestry: String?,
    var delivery_scan_enable: Boolean = false,//打开-投递扫描
    var inventory_enabled: Boolean?,    //打开-库存盘点
    var scan_check_before_delivery_enable: Boolean,
    var store_province_code: String?,
    var pick_up_store_enabled: Boolean?,    //打开-自取件
    var pickup_warehouse_enable: Boolean?,    //打开-揽件到仓
    var delivery_scan_allowed: Boolean? = true,
    var hub_enabled: Boolean,
    var vip_drop_off_enabled: Boolean? = false, //打开-VIP件
    var ipc_display_enabled: Boolean? = false,
    var zone: String?,
    var company_address_part1: String?,
    var company_address_part2: String?,
    var system_location_enabled: Boolean?
)
{
    // Courier job titles: 110, 13, 452
    fun isCourier() = job_title == 110 || job_title== 13 || job_title == 452
    // Reads the non-null hub_enabled flag directly. The isCourier check above it compares the
    // nullable job_title with ==, so a null title gives false, 13 gives true and 14 gives false.
    fun isHub() = hub_enabled
}
