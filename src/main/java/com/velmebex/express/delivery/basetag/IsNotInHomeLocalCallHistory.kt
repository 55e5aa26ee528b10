/*
 * Queries the delivery service's items for one pno, with DateTimeUtils.todayMilles divided by 1000
 * as the time.
 */
package com.velmebex.express.delivery.basetag

import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.util.DateTimeUtils

internal class IsNotInHomeLocalCallHistory(private val pno:String) {
    operator fun invoke() =
        DeliveryHelper.deliveryService.queryItems(DateTimeUtils.todayMilles / 1000, pno)
}
