/*
 * Asks the host to send, reporting the outcome through resultCallback.
 */
package com.velmebex.widget.code

interface SendCallback {
    fun onSend(resultCallback: ResultCallback)
}
