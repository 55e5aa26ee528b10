/*
 * One page of MaterialSellDetail records, paired with its PaginationData page info.
 */
package com.velmebex.express.funds.data

data class MaterialSellList(
    val items: ArrayList<MaterialSellDetail>,
    val pagination: PaginationData
)
