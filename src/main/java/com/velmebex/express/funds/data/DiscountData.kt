/*
 * Describes one category's receivable state for a business date, with closed status and Int
 * amounts.
 */
package com.velmebex.express.funds.data

/**
 * Unlike CodItemDate, it carries no parcel list but adds deducted_receivable_amount.
 */
data class DiscountData(
        val items_category: Int,
        val items_category_text: String,
        val business_date: String,
        val closed: Boolean,
        val closed_text: String,
        val receivable_amount: Int,
        val received_amount: Int,
        val deductions_amount: Int,
        val deducted_receivable_amount: Int,
        val unpaid_amount: Int
)
