/*
 * Holds one entry's pno and order_id, plus an out_trade_no that may be null.
 */
package com.velmebex.express.mock.data

data class PracleInfoData(
    val out_trade_no: String?,
    val order_id: String,
    val pno: String
)
