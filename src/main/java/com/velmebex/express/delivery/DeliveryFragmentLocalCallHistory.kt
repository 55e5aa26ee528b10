package com.velmebex.express.delivery

import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.util.DateUtils2

/**
 * Divides by 1000 to pass seconds, so 1500 ms becomes 1.
 */
internal suspend fun queryLocalCallHistory(phone: String) =
    DeliveryHelper.deliveryService.queryContactByNumber(DateUtils2.getTodayMilles() / 1000, phone)
