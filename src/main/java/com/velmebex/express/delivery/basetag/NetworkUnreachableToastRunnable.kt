/*
 * Shows the network-unreachable string as a long toast; TransferCallHistory posts it to the UI
 * thread after an IOException.
 */
package com.velmebex.express.delivery.basetag

import android.widget.Toast
import com.velmebex.express.courier.R

class NetworkUnreachableToastRunnable(private val fragment: BaseTagFragment) : Runnable {

    override fun run() {
        Toast.makeText(fragment.requireActivity(), fragment.getString(R.string.network_is_unreachable), Toast.LENGTH_LONG).show()
    }
}
