/*
 * On confirming the overweight notice, re-enables the fragment's quicklyPickSubmit view;
 * requireView throws IllegalStateException if the fragment has no view at that moment.
 */
package com.velmebex.express.bigbar.courier

import android.content.DialogInterface
import android.widget.TextView
import com.velmebex.ids.R.id as ViewIds

internal class OverweightNoticeListener(
    private val alert: OverweightNoticeAlert
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        with(alert.owner) {
            requireView().findViewById<TextView>(
                ViewIds.quicklyPickSubmit
            ).isEnabled = true
        }
    }
}
