/*
 * Declares how the current task reports a call record. Implementers supply reportCall, the channel
 * and the current pno, while the position category, ticket id and ticket type have defaults.
 */
package com.velmebex.express.call

import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.helper.DeliveryHelper

/**
 * 上下文任务信息
 *
 * - Pickup
 * - Delivery
 */
interface CallReporter {

    /**
     * 上报一次电话记录
     */
    suspend fun reportCall(contactItem: ContactItem): Boolean?

    fun getChannel(): Int

    /**
     * Returns courier when the delivery service reports isCourier and keeper otherwise, so it
     * never yields null despite the nullable type.
     */
    fun getPositionCategory(): ContactPositionCategory? {
            return if (DeliveryHelper.deliveryService.isCourier) {
                ContactPositionCategory.POSITION_COURIER
            } else {
                ContactPositionCategory.POSITION_KEEPER
            }
        }

    /**
     * 当前处理的单号
     */
    fun getCurrentPno(): String?

    fun getCurrentTicketId(): Int? = -1

    /**
     * Always delivery unless an implementer overrides it.
     */
    fun getTicketType(): ContactTicketCategory {
            return ContactTicketCategory.TICKET_DELIVERY
        }
}
