/*
 * Shows the error response's message as a long toast on the fragment's activity; requireActivity
 * throws if the fragment is detached.
 */
package com.velmebex.express.delivery.basetag

import android.widget.Toast
import com.velmebex.core.net.call.FlashErrorResponse

class FailureToastRunnable(private val fragment: BaseTagFragment,
                                    private val response: FlashErrorResponse) : Runnable {

    override fun run() {
        val message = response.errorResponse.message
        Toast.makeText(fragment.requireActivity(), message, Toast.LENGTH_LONG).show()
    }
}
