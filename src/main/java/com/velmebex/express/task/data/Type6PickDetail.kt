/*
 * Holds one pickup's parcel count, weight, integer money amounts, state codes and mutable parcel
 * list; only isCollected has a default, false, so every other field must be supplied.
 */
package com.velmebex.express.task.data

data class Type6PickDetail (
    var id: Int,
    var parcel_number: Int,
    var total_weight : Int,
    var total_amount: Int,
    var deductions_amount: Int,
    var deducted_total_amount: Int,
    var coupon_use_amount: Int,
    var receivable_amount: Int,
    var parcel_info_list: MutableList<TypeSixOrderData>,
    var state: Int,
    var pickup_source_category: Int,
    var vat_cod_pundage_amount: Int,
    var isCollected: Boolean = false
)
