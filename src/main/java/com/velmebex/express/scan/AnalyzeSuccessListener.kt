/*
 * Callback that receives the non-empty original value of a decoded scan.
 */
package com.velmebex.express.scan

interface AnalyzeSuccessListener {
    fun onAnalyzeSuccess(value: String)
}
