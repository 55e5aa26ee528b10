/*
 * Handles back clicks on the odometer report: an uncommitted report triggers a warning alert,
 * while a committed one closes the activity.
 */
package com.velmebex.backyard.mileage

import android.view.View
import org.jetbrains.anko.alert

class BackClickListener(val fragment: OdometerReportFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (!fragment.isCommitted) {
            fragment.requireActivity()
                .alert(BackAlertBuilder(this))
                .show()
        } else {
            fragment._mActivity.finish()
        }
    }
}
