/*
 * Dismisses the held dialog, if showing, whenever invoked; the Throwable is ignored.
 */
package com.velmebex.express.bigbar.courier

import android.app.Dialog

internal class UploadDismissHandler(
        private val progressDialog: Dialog
) : (Throwable) -> Unit {

    override fun invoke(it: Throwable) {
        if (progressDialog.isShowing) progressDialog.dismiss()
    }

}
