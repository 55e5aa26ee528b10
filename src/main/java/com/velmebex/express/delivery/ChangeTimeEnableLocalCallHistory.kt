/*
 * Holds a pno and, on invoke, queries delivery items for it, passing
 * DateTimeUtils.getTodayMilles() divided by 1000, which turns milliseconds into seconds.
 */
package com.velmebex.express.delivery

import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.util.DateTimeUtils

class ChangeTimeEnableLocalCallHistory(private val pno: String) {
    fun invoke() = DeliveryHelper.deliveryService.queryItems(DateTimeUtils.getTodayMilles() / 1000, pno)
}
