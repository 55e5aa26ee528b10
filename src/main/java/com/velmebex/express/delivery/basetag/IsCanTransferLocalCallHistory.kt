/*
 * Asks the delivery service for one phone number's contact records, passing
 * DateTimeUtils.todayMilles divided by 1000 as the time.
 */
package com.velmebex.express.delivery.basetag

import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.util.DateTimeUtils

internal class IsCanTransferLocalCallHistory(private val phone:String) {

    operator fun invoke() = DeliveryHelper.deliveryService.queryContactByNumber(
        DateTimeUtils.todayMilles / 1000,
        phone
    )

}
