/*
 * Upload payload pairing a batch of log entries with the client tags.
 */
package com.velmebex.express.log

data class LogBody(val __logs__: List<LogItem>, val __tags__: ClientLog)
