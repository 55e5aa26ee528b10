package com.velmebex.express.reimbursement

/**
 * One history entry with a numeric creation time, a message, a remark and an operator name.
 */
data class HistoryData(
    val created_at: Double,
    val message: String,
    val remark: String,
    val operator_name: String,
)
