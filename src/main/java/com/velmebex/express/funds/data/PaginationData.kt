/*
 * Paging info carried by MaterialSellList: current page, page size and total count.
 */
package com.velmebex.express.funds.data

data class PaginationData(
    val current_page: Int, //当前页码
    val per_page: Int, //一页展示数量
    val total_count: Int, //总数量
)
