package com.velmebex.express.log

/**
 * A single log entry, serialized within "__logs__".
 */
data class LogItem(val action_detail: String)
