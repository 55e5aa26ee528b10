/*
 * Pairs NewItemData items with pagination; items is nullable, unlike in FundsDetailList.
 */
package com.velmebex.express.funds.data

data class FundsReturnData(
    val items: ArrayList<NewItemData>?,
    val pagination: PaginationData
)
