/*
 * Posted to the UI thread by DismissClickListener to reload the fragment's data with a true flag.
 */
package com.velmebex.backyard.mileage

internal class RefreshRunnable(private val listener: DismissClickListener) : Runnable {
    override fun run() {
        listener.dialog.fragment.refreshData(true)
    }
}
