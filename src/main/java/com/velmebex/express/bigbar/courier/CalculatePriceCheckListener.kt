/*
 * Any change to the attached button's checked state makes the fragment recalculate its price,
 * whatever the button or state.
 */
package com.velmebex.express.bigbar.courier

import android.widget.CompoundButton

internal class CalculatePriceCheckListener(private val fragment:LabelOrderFragment):CompoundButton.OnCheckedChangeListener {
  override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
    fragment.calculatePrice()
  }
}
