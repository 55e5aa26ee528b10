package com.velmebex.express.report

/** The serial number of the connected Bluetooth printer. */
data class SnReportBody(val sn: String?)
