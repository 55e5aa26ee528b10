/*
 * Declining the overweight retry only re-enables the quicklyPickSubmit view; nothing is
 * resubmitted and the held body is left untouched.
 */
package com.velmebex.express.bigbar.courier

import android.content.DialogInterface
import com.velmebex.ids.R.id as ViewIds
import android.widget.TextView

internal class OverweightRetryNoListener(
    private val alert: OverweightRetryAlert
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        with(alert.owner) {
            requireView().findViewById<TextView>(
                ViewIds.quicklyPickSubmit
            ).isEnabled = true
        }
    }
}
