/*
 * Runnable that builds an award dialog on the app's top activity, showing the royalty amount
 * formatted as money.
 */
package com.velmebex.express.delivery

import com.velmebex.core.app.AppContext
import com.velmebex.express.task.data.DeliveryAward
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.widget.dialog.AwardDialog

internal class RoyaltyDialogTask(private val award: DeliveryAward?) : Runnable {

    override fun run() {
        val activity = AppContext.appTopActivity()
        // No dialog is created without a live, non-finishing activity.
        if (activity == null || activity.isFinishing) {
            return
        }
        // The award must be non-null here, or a NullPointerException is thrown.
        val amountString = ParcelTextFormatter.getMoneyTextOne(award!!.royalty_amount).toString()

        val dialog = AwardDialog(activity, amountString)
        dialog.ownerActivity = activity
    }
}
