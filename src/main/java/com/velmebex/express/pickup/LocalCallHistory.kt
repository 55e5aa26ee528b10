package com.velmebex.express.pickup

import com.velmebex.express.core.getFlashAppDatabase
import com.velmebex.express.util.DateTimeUtils

/**
 * 本地 获取呼叫记录
 */
suspend fun localCallHistory(orderId: Int) =
    getFlashAppDatabase().flashContactsDao().queryItemsByTicketId(DateTimeUtils.getTodayMilles() / 1000, orderId)
