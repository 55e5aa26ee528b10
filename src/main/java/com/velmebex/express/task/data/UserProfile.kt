/*
 * Holds a client's account, pricing, cash-on-delivery, insurance, address and parcel-limit
 * settings in one serializable data class. It also serves as a ParcelLimits source. Each max_*
 * field has a constructor default equal to the fallback its getter uses. Callers reading limits
 * through the interface therefore get a positive value even when a stored limit is zero or
 * negative.
 */
package com.velmebex.express.task.data

import com.velmebex.parcel.limit.ParcelLimits
import java.io.Serializable

/**
 * Parameters without defaults must always be supplied. Every property sits in the primary
 * constructor, so reassigning any var changes equals and hashCode results for the same instance.
 */
data class UserProfile(
    val client_id: String,
    val client_grade: Int,
    val client_grade_text: String,
    val discount_rate: Int,
    val cod_enabled: Boolean,
    val cod_poundage_rate: Int,
    val cod_poundage_minimum: Int,
    val province_code: String?,
    val province_name: String?,
    val city_code: String?,
    val city_name: String?,
    val district_code: String?,
    val district_name: String?,
    val detail_address: String?,
    val postal_code: String?,
    val name: String?,
    val major_mobile: String,
    val price_strategy: String,
    val price_rule: String?,
    val weighing_category: Int?,
    val cod_settlement_category: Int?,
    val cod_uniform_amount: Int?,
    val use_self_price: Boolean,
    val customer_type_category: Int? = null,
    var discount_limit_rule: String? = null,
    var trusted_enabled: Boolean = false,
    var insure_rate: Int? = 0,
    var insure_category: Int? = 0,
    var exclude_upcountry_enabled: Boolean? = null,
    var max_length: Long=100L,
    var max_width: Long=100L,
    var max_height: Long=100L,
    var max_sum_of_lwh: Long=280L,
    var max_weight: Long=50000,
    var customer_type_category_text: String? = null,
    var settlement_category: Int? = null,
    val agent_enabled: Boolean? = null,
    val speed_enabled: Boolean = false,
    val speed_note: String? = null,
    val approve_state: Int,
    val settlement_category_text: String? = null,
    val speed_client_grade: Int,
    val speed_price_rule: String,
    val speed_discount_rate: Int,
    val restricted: Boolean = false,
    val client_type_category: Int? = null,
    var insure_minimum: Int? = null,
    var insure_declare_maximum: Int? = null,
    var can_freight_insure_enabled: Boolean? = null,

    var has_pickup_identity_authentication: Boolean,
    var pickup_approve_record_id: String? = null,
    var diff_store_weight_limit: Boolean? = null,
    var special_customer_type: Int?,
    var volume_weight_restrict: Int?,
    var display_material_enabled: Boolean? = null,
    var weight_or_lwh_restrict: Int?,
    var beneficiary_enabled: Boolean?,
    var authentication_type: Int,
    var calculate_online_enabled: Boolean? = null,
    var weighed_shipping_enabled: Boolean) : Serializable, ParcelLimits {
    // Reads the mutable trusted_enabled flag as is, which is false unless set at construction or
    // later.
    override fun isTrustedEnable(): Boolean {
        return trusted_enabled
    }

    // Non-positive limits fall back to the default values.
    override fun maxHeight(): Long {
        // Example: a max_height of 0 or -5 yields 100, while 120 is returned unchanged.
        return if (max_height <= 0) 100L else max_height
    }

    override fun maxLength(): Long {
        return if (max_length <= 0) 100L else max_length
    }

    override fun maxSumOfLWH(): Long {
        // The fallback of 280 stands on its own and is not computed from the three per-side
        // limits.
        return if (max_sum_of_lwh <= 0) 280L else max_sum_of_lwh
    }

    override fun maxWeight(): Long {
        // Example: a max_weight of 0 yields 50000, while 30000 is returned unchanged.
        return if (max_weight <= 0) 50000L else max_weight
    }

    override fun maxWidth(): Long {
        return if (max_width <= 0) 100L else max_width
    }
}
