/*
 * Holds a flat, immutable set of pricing values as one data class, so instances compare by value
 * and can be copied with changed fields.
 */
package com.velmebex.express.parcel.data

/**
 * Five fields are typed Any while the rest are Int, Boolean or String, so readers of those five
 * must check or cast the runtime type before use.
 */
data class PriceParcelResult(
    val client_grade: Int,
    val cod_amount: Int,
    val cod_poundage_amount: Int,
    val cod_poundage_minimum: Any,
    val cod_poundage_rate: Any,
    val cod_settlement_category: Any,
    val cod_uniform_amount: Any,
    val code: Int,
    val discount_rate: Int,
    val express_category: Int,
    val freight_insure_amount: Int,
    val freight_insure_enabled: Boolean,
    val insure_amount: Int,
    val insure_category: Int,
    val insure_declare_value: Int,
    val insure_minimum: Int,
    val insure_rate: Int,
    val insured: Boolean,
    val label_amount: Int,
    val lwh_weight: Int,
    val material_amount: Int,
    val max_weight: Int,
    val min_weight: Int,
    val parcel_amount: Int,
    val parcel_uniform_amount: Any,
    val pre_discount_parcel_amount: Int,
    val price_policy: Int,
    val price_strategy: String,
    val restricted_enabled: Boolean,
    val same_province: Boolean,
    val total_amount: Int,
    val upcountry: Boolean,
    val upcountry_amount: Int,
    val weight: Int
)
