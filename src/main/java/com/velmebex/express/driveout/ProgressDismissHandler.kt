/*
 * Dismisses the given progress dialog whenever invoked, ignoring the throwable it receives.
 */
package com.velmebex.express.driveout

import android.app.ProgressDialog

internal class ProgressDismissHandler(private val progressDialog: ProgressDialog) :
    (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        progressDialog.dismiss()
    }
}
