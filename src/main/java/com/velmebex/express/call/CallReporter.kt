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

    val channel: Int

    /**
     * Anyone who is not a courier is reported as POSITION_KEEPER, so the default never returns
     * null.
     */
    val positionCategory: ContactPositionCategory?
        get() {
            return if (DeliveryHelper.deliveryService.isCourier) {
                ContactPositionCategory.POSITION_COURIER
            } else {
                ContactPositionCategory.POSITION_KEEPER
            }
        }

    /**
     * 当前处理的单号
     */
    val currentPno: String?

    val currentTicketId: Int?
        get() = -1

    /**
     * Every reporter counts as delivery unless it overrides this.
     */
    val ticketType: ContactTicketCategory
        get() {
            return ContactTicketCategory.TICKET_DELIVERY
        }
}
