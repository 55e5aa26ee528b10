/*
 * Retry payload for hand-overs: order, scan source and input, plus an OperateTimeNew that defaults
 * to a freshly constructed instance.
 */
package com.velmebex.express.scan_retry

import com.velmebex.express.input.data.InputData
import com.velmebex.express.parcel.data.OperateTimeNew

data class HandOverRetryData(
    override val orderId: String,
    val operation: OperateTimeNew = OperateTimeNew(),
    override val isFromScanner: Boolean,
    override val inputData: InputData?
) : RetryData()
