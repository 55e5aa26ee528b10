/*
 * Carries one call report: phone, timing values, channel and type codes, plus the tickets
 * involved.
 */
package com.velmebex.express.task.data

data class ReportCallBody(
    val ticket_list: List<ReportCallItem>,
    val phone: String,
    val diabolo_duration: Long,
    val call_duration: Long,
    val start_time: Long,
    val calling_channel: Int,
    val call_type: Int,
    val hangup_type: Int?,
)
