/*
 * Bundles a pno string with the KitResult wrapping a ResponseData payload.
 */
package com.velmebex.express.counting.viewmodel

import com.velmebex.core.net.ResponseData
import com.velmebex.express.core.result.KitResult

data class RemoveItemResult(
        val pno: String,
        val result: KitResult<ResponseData<Any>>
)
