/*
 * Request body carrying one destination staff id, serialized under dst_staff_id.
 */
package com.velmebex.express.task.data

data class TransferRequestBody(
    val dst_staff_id: Int
)
