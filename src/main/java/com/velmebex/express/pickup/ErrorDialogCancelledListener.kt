/*
 * Runs when the error dialog is cancelled and only resets the fragment's current choice.
 */
package com.velmebex.express.pickup

import android.content.DialogInterface

class ErrorDialogCancelledListener(private val dialog: ErrorDialogBuilder): (DialogInterface) -> Unit{
    override fun invoke(dialogInterface: DialogInterface) {
        dialog.fragment.clearChoose()
    }
}
