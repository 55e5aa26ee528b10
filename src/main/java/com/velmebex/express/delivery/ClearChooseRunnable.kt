/*
 * A Runnable that resets the fragment's current choice through clearChoose when it runs.
 */
package com.velmebex.express.delivery

class ClearChooseRunnable(private val fragment: DeliveryTagFragment) : Runnable {

    override fun run() {
        fragment.clearChoose()
    }
}
