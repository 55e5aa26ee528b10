/*
 * Holds a payment result code, its message and a trade number.
 */
package com.velmebex.express.task.data

data class FlashPayData(
    val sub_code: Int,
    val sub_msg: String,
    val out_trade_no: String
)
