/*
 * Runs the same item query as the not-at-home lookup, for one pno and todayMilles divided by 1000,
 * plus an extra argument 2.
 */
package com.velmebex.express.delivery.basetag

import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.util.DateTimeUtils

internal class PhoneNotExistLocalCallHistory(private val pno:String) {

    operator fun invoke() =
        DeliveryHelper.deliveryService.queryItems(DateTimeUtils.todayMilles / 1000, pno,2)
}
