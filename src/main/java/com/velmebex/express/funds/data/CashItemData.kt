/*
 * Mirrors ArrivalItemDate's fields but implements Serializable.
 */
package com.velmebex.express.funds.data

import java.io.Serializable

/**
 * Java serialization needs every field to be serializable; parcel_infos qualifies because
 * ArrayList and CashParcelData both implement Serializable.
 */
data class CashItemData(
    val items_category: Int,
    val items_category_text: String,
    val pickup_count: Int,
    val business_date: String,
    val closed: Boolean,
    val closed_text: String,
    val receivable_amount: Int,
    val received_amount: Int,
    val unpaid_amount: Int,
    val deductions_amount: Int,
    val parcel_infos: ArrayList<CashParcelData>
) : Serializable
