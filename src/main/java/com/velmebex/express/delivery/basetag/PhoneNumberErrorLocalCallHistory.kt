/*
 * Queries the delivery service's items by pno alone, passing no time argument, unlike the other
 * lookups.
 */
package com.velmebex.express.delivery.basetag

import com.velmebex.express.helper.DeliveryHelper

internal class PhoneNumberErrorLocalCallHistory(private val pno:String) {
    operator fun invoke() =
        DeliveryHelper.deliveryService.queryItemsByPno(
            pno
        )
}
