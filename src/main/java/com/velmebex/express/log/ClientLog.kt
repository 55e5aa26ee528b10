package com.velmebex.express.log

/**
 * Client tags sent with uploaded logs (serialized as "__tags__").
 */
data class ClientLog(val version: String, val country: String, val os: String, val user_id: String)
