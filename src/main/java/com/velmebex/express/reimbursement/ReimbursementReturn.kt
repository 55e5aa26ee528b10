package com.velmebex.express.reimbursement

import com.velmebex.express.funds.data.PaginationData

/**
 * Return数据
 */
data class ReimbursementReturn(
        val pagination: PaginationData,//页码
        val items: ArrayList<ItemReimBursement>?
)
