/*
 * As a dialog callback, re-enables the quicklyPickSubmit view after the overweight prompt is
 * cancelled.
 */
package com.velmebex.express.bigbar.courier

import android.content.DialogInterface
import android.widget.TextView
import com.velmebex.ids.R as ViewIds

class OverweightCancelAction(private val fragment: LabelOrderFragment) {

    operator fun invoke(it: DialogInterface) {
        fragment.requireView().findViewById<TextView>(ViewIds.id.quicklyPickSubmit).isEnabled = true
    }
}
