package com.velmebex.express.pay.data

/**
 * 支付后信息
 */
data class PayReturnInfo(
    val payment_flag: Boolean,
    val message: String?
)
