/*
 * Fills in the alert shown by BackClickListener when the report is not yet committed: a message
 * asking for the mileage and one confirm button.
 */
package com.velmebex.backyard.mileage

import android.content.DialogInterface
import com.velmebex.backyard.attendance.R
import org.jetbrains.anko.AlertBuilder

class BackAlertBuilder(val clickListener: BackClickListener) :
        (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(ba: AlertBuilder<DialogInterface>) {
        ba.apply {
            // Both strings come from the listener's fragment, which must be attached when the
            // alert is built.
            message = clickListener.fragment.getString(R.string.please_submit_the_mileage)
            positiveButton(
                clickListener.fragment.getString(R.string.confirm),
                BackAlertConfirmListener
            )
        }
    }

}
