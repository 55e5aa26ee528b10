package com.velmebex.express.pickup

import com.velmebex.express.core.getFlashAppDatabase
import com.velmebex.express.util.DateUtils2

class ConnectFailedLocalHistory{
    suspend fun queryHistory(ticketId:Int) =
        getFlashAppDatabase().flashContactsDao().queryItemsByTicketId(
            DateUtils2.getTodayMilles() / 1000,ticketId
        )
}
