/*
 * Recalculates the price whenever the insurance layout reports a fee change, and ignores both
 * reported values.
 */
package com.velmebex.express.bigbar.courier

import com.velmebex.express.freight.InsuranceLayout

class InsuranceChangeListener(private val fragment:LabelOrderFragment):InsuranceLayout.FeeChangeListener {
  override fun change(insurance: Int?, baokuan: Int?) {
    fragment.calculatePrice()
  }
}
