package com.velmebex.express.call

/**
 * Kind of task a call belongs to. CallReporter defaults to TICKET_DELIVERY.
 */
enum class ContactTicketCategory {
    TICKET_PICKUP, //揽件
    TICKET_DELIVERY, //派件
    TICKET_BOTH //两者都存在
}
