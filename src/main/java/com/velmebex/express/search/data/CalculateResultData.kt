/*
 * Holds integer amounts, a code and optional weight limits from a calculation.
 */
package com.velmebex.express.search.data

/**
 * Only restricted_enabled has a default, true; both weight limits may be null.
 */
data class CalculateResultData(
    val insure_amount:Int,val material_amount:Int,val parcel_amount:Int,val total_amount:Int,
    val cod_poundage_amount:Int,val pre_discount_parcel_amount:Int,val price_policy:Int,
    val restricted_enabled:Boolean=true, val code: Int,val min_weight:Int?,val max_weight:Int?
)
