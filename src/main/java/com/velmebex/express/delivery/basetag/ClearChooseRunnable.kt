/*
 * Wraps the fragment's clearChoose call as a Runnable for posting.
 */
package com.velmebex.express.delivery.basetag

class ClearChooseRunnable(private val fragment: BaseTagFragment) : Runnable {

    override fun run() {
        fragment.clearChoose()
    }
}
