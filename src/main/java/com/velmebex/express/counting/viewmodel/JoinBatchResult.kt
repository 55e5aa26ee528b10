/*
 * Pairs an order-list result with the batch number it was requested for, so observers can match
 * them.
 */
package com.velmebex.express.counting.viewmodel

import com.velmebex.core.net.ResponseData
import com.velmebex.express.core.result.KitResult
import com.velmebex.express.counting.data.BatchOrderData

data class JoinBatchResult(
    val batch_no: String,
    val result: KitResult<ResponseData<BatchOrderData>>
)
