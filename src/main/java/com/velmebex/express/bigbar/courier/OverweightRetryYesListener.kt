/*
 * Resubmits the held body after the user confirms the overweight retry.
 */
package com.velmebex.express.bigbar.courier

import android.content.DialogInterface

internal class OverweightRetryYesListener(
    private val alert: OverweightRetryAlert
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        alert.loadingDialog.show()
        with(alert.owner) {
            // Replaces any earlier skipping_tips list on the shared body with a single 2 before
            // resubmitting.
            alert.quickBody.skipping_tips = listOf(2)
            submitOrderId(alert.loadingDialog, alert.quickBody)
        }
    }
}
