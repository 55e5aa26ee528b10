/*
 * Transfer request body; staff id and store id may each be null.
 */
package com.velmebex.express.task.data

data class PickupTransferRequestBody(
    val transfer_category: Int,
    val transfer_reason: Long,
    val dst_staff_id: Int?,
    val store_id: String?
)
