/*
 * Looks up today's contact records for the destination phone on the IO dispatcher, passing the
 * start of today in seconds, and stores a call duration.
 */
package com.velmebex.express.delivery

import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.util.DateTimeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SignerFragment.loadCallDuration() {
    val contactItem = withContext(Dispatchers.IO) {
        DeliveryHelper.deliveryService.queryContactByNumber(
            DateTimeUtils.getTodayMilles() / 1000,
            mDeliveryData.dst_phone
        )
    }
    // An empty result gives 0; otherwise the first record's duration is used.
    callDuration = contactItem.takeIf { it.isNotEmpty() }?.first()?.duration ?: 0
}
