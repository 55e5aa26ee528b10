/*
 * Fetches items from the delivery service for pno, using the fragment's delivery created_at as a
 * Long and the constant 2.
 */
package com.velmebex.express.delivery

import com.velmebex.express.helper.DeliveryHelper

internal class LocalCallHistoryTask(private val fragment: DeliveryTagFragment, private val pno: String) {
    suspend operator fun invoke() =
        DeliveryHelper.deliveryService.queryItems(fragment.mDeliveryData.created_at.toLong(), pno, 2)

}
