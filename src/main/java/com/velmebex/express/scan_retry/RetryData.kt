/*
 * Base for retry payloads; its defaults are a null order and input, with the source marked as the
 * scanner.
 */
package com.velmebex.express.scan_retry

import com.velmebex.express.input.data.InputData

open class RetryData() {
    open val orderId: String ?= null
    open val isFromScanner: Boolean = true
    open val inputData: InputData ?= null

}
