package com.velmebex.express.bigbar.courier

import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import com.velmebex.express.courier.R

/**
 * Touch listener of the label order's freight-insurance check box: a customer that can't buy
 * freight insurance gets a toast and the tap is consumed, so the box stays unchecked.
 */
class FreightInsureTouchListener(private val fragment: LabelOrderFragment) : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_UP && fragment.customerInfo?.can_freight_insure_enabled == false) {
            Toast.makeText(
                fragment.requireActivity(), fragment.getString(R.string.this_customer_not_supported_freight_insurance),
                Toast.LENGTH_SHORT
            ).show()
            return true
        }
        return false
    }
}
