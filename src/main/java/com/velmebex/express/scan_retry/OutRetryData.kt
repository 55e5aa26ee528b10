/*
 * Retry payload for the out operation: order, scan source, input and four flags with no defaults,
 * so callers must pass every flag.
 */
package com.velmebex.express.scan_retry

import com.velmebex.express.input.data.InputData

data class OutRetryData(
    override val orderId: String,
    val normal:Boolean,
    val shipment_switch:Boolean,
    val skippedEnabled:Boolean,
    override val isFromScanner: Boolean,
    val check_hub_to_hub:Boolean,
    override val inputData: InputData?
) : RetryData()
