/*
 * Declares retryRequest, the single hook for re-sending a scan-driven request.
 */
package com.velmebex.express.scan_retry

interface ScannerRetryInterface {
    fun retryRequest()
}
