/*
 * Handles the type dialog's close icon by setting the shared backPressed flag before cancelling,
 * so the dismiss handler then skips the input check.
 */
package com.velmebex.express.bigbar.courier

import android.view.View
import com.velmebex.widget.dialog.BottomDialog

class DialogCloseListener(private val dialog: BottomDialog, private val listener: ShowTypeDialogListener) :
        View.OnClickListener {
    override fun onClick(v: View?) {
        listener.backPressed.element = true
        dialog.cancel()
    }
}
