/*
 * Carries one nullable message string, so readers must handle it being absent.
 */
package com.velmebex.express.task.data

data class PickupCancelResponse(
    val lazada_shopee_cancel_ticket_msg: String?,
)
