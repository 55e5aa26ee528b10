/*
 * Holds one flat record of staff, session, store, address, version, pricing and feature-switch
 * values, with no logic of its own beyond what a Kotlin data class generates.
 */
package com.velmebex.express.login.data

/**
 * Equality, hashCode, copy and toString cover every constructor property; the address fields and
 * several switches are var, so they can change after construction and alter equality. Only four
 * Boolean flags have defaults, and being nullable, they can still be null when set explicitly.
 */
data class ReLoginData(
    val staff_info_name: String,
    val sessionid: String?,
    val tid: String?,
    val version_info: VersionData?,
    val store_id: String?,
    val price_rule_case: PriceRuleData,
    val current_time: Double?,
    val approve_switch: Boolean?,
    var country_code: String,
    var country_name: String,
    var province_name: String,
    var province_code: String,
    var city_code: String,
    var district_code: String,
    var district_name: String,
    var detail_address: String,
    var postal_code: String,
    val scanning_sorting: Boolean,
    val van_courier: Boolean,
    val field_punch: Boolean,
    val hub_no: String,
    val opened_qr_code_payment: Boolean? = false,
    val barea_enabled: Boolean,
    val sorting_no: String,
    val job_title: Int,
    val ancestry: String?,
    val inventory_enabled: Boolean,
    val scan_check_before_delivery_enable: Boolean,
    val store_province_code:String,
    val pick_up_store_enabled:Boolean,
    var pickup_warehouse_enable:Boolean?,
    var delivery_scan_allowed:Boolean? = true,
    var hub_enabled:Boolean,
    var vip_drop_off_enabled: Boolean? = false,
    var ipc_display_enabled: Boolean? = false,
    var zone: String?,
    var company_address_part1:String?,
    var company_address_part2:String?,
    var system_location_enabled:Boolean
)
