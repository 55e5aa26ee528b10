/*
 * Wraps a Kotlin lambda as a Runnable, discarding its result.
 */
package com.velmebex.express.gbpay

internal class InvokeRunnable(
        private val action: () -> Any
) : Runnable {

    override fun run() {
        action()
    }
}
