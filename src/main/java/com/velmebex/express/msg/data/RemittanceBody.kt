/*
 * Wraps a single clock_type string; equality compares that value.
 */
package com.velmebex.express.msg.data

data class RemittanceBody(val clock_type : String)
