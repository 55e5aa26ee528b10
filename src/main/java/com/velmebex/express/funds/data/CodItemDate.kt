/*
 * Holds one business date's figures for a category: pickup count, closed flag with its text, four
 * Int amounts and per-parcel CashParcelData entries.
 */
package com.velmebex.express.funds.data

/**
 * Data-class equality spans all eleven fields, including the parcel list contents; copy() shares
 * that same ArrayList.
 */
data class CodItemDate(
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
)
