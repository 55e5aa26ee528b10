/*
 * Lets the sender report whether a send succeeded or failed.
 */
package com.velmebex.widget.code

interface ResultCallback {
    fun onSuccess()
    fun onFail()
}
