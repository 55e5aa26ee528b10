/*
 * Closes the error dialog. Dismissing does not fire the cancel listener, so the choice stays.
 */
package com.velmebex.express.pickup

import android.view.View

class ErrorDialogCloseListener(private val dialog: ErrorDialogBuilder) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.alertDialog.element?.dismiss()
    }

}
