/*
 * Looks up contact records for a phone, passing today's millisecond time divided by 1000, as
 * seconds.
 */
package com.velmebex.express.delivery

import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.util.DateTimeUtils

internal suspend fun queryLocalCallHistory(phone: String) =
    DeliveryHelper.deliveryService.queryContactByNumber(DateTimeUtils.getTodayMilles() / 1000, phone)
