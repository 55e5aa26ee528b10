package com.velmebex.express.counting.data

import com.velmebex.express.funds.data.PaginationData

/**
 * 批次订单数据模型
 *
 * @description 批次订单的数据结构
 */
data class BatchOrderData(
    val items: List<CountingPackageItem>? = null,
    val pagination: PaginationData? = null
)
