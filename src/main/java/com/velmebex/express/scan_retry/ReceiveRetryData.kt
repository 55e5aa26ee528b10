/*
 * Retry payload for receiving: order, scan source and input, with skipEnable defaulting to false.
 */
package com.velmebex.express.scan_retry

import com.velmebex.express.input.data.InputData

data class ReceiveRetryData(
    val skipEnable:Boolean = false,
    override val orderId: String,
    override val isFromScanner: Boolean,
    override val inputData: InputData?
) : RetryData()
