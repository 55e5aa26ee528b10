/*
 * Recalculates the order price whenever the insurance layout reports a fee change; both reported
 * values are ignored and only fragment.calculatePrice is called.
 */
package com.velmebex.express.bigbar.courier

import com.velmebex.express.freight.InsuranceLayout

class PriceChangeListener(val fragment: DeviceLabelOrderFragment) :
        InsuranceLayout.FeeChangeListener {
    override fun change(insuredFee: Int?, declareValue: Int?) {
        fragment.calculatePrice()
    }
}
