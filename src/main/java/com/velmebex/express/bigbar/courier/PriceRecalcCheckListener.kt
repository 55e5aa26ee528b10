/*
 * Recalculates the price on every checked change in either direction and ignores the new state.
 */
package com.velmebex.express.bigbar.courier

import android.widget.CompoundButton

internal class PriceRecalcCheckListener(private val owner: DeviceLabelOrderFragment) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        owner.calculatePrice()
    }
}
