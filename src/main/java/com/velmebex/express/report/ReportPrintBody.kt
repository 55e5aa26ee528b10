package com.velmebex.express.report

/**
 * One day's count of printed labels for a business type and store (saveReportData keeps a list of these under
 * the prefs key "report_batch").
 */
data class ReportPrintBody(
    val report_date: String,
    val report_type: Int,
    val store_id: String?,
    val business_type: Int,
    val material_code: String,
    var usage_amount: Int
)
