/*
 * Bundles the pickup, delivery, cod and discount receivable summaries into one record, all
 * non-null.
 */
package com.velmebex.express.funds.data

data class DayItem(
        val pickup_receivable: CashItemData,
        val delivery_receivable: ArrivalItemDate,
        val cod_receivable: CodItemDate,
        val discount_receivable: DiscountData
)
