/*
 * Queries the contacts DAO for one ticket's stored records.
 */
package com.velmebex.express.pickup

import com.velmebex.express.core.getFlashAppDatabase
import com.velmebex.express.util.DateTimeUtils

class CallDurationLocalHistory{
    suspend fun queryHistory(ticketId:Int) =
        getFlashAppDatabase().flashContactsDao().queryItemsByTicketId(
            DateTimeUtils.getTodayMilles() / 1000,ticketId
        )
}
