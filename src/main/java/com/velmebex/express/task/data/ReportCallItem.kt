/*
 * Identifies one ticket, by id and type, within a call report's ticket list.
 */
package com.velmebex.express.task.data

data class ReportCallItem(
    val ticket_id: Int, // 工单id
    val ticket_type: Int, // 工单类型
)
