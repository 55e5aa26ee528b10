/*
 * Confirm handler for the error dialog: it closes the dialog, resets the choice, then reruns the
 * fragment's submit check.
 */
package com.velmebex.express.pickup

import android.view.View

class ErrorDialogConfirmListener(private val dialog: ErrorDialogBuilder) : View.OnClickListener{
    override fun onClick(view: View?) {
        dialog.alertDialog.element?.dismiss()
        dialog.fragment.clearChoose()
        dialog.fragment.judgeSubmit()
    }
}
