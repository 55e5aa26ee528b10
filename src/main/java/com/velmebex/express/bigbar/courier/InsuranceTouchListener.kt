/*
 * Shows a toast and swallows the touch release when the customer's freight insurance flag is
 * false.
 */
package com.velmebex.express.bigbar.courier

import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import com.velmebex.express.courier.R

internal class InsuranceTouchListener(
    private val owner: DeviceLabelOrderFragment
) : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        when (event!!.action) {
            MotionEvent.ACTION_UP -> {
                // Only an explicit false blocks the touch; a null customerInfo or a null flag
                // falls through to return false.
                if (owner.customerInfo?.can_freight_insure_enabled == false) {
                    Toast.makeText(
                        owner.requireActivity(), owner.getString(R.string.this_customer_not_supported_freight_insurance),
                        Toast.LENGTH_SHORT
                    ).show()
                    // Returning true consumes the release, so the view's own click handling does
                    // not run.
                    return true
                }
            }
        }
        return false
    }
}
