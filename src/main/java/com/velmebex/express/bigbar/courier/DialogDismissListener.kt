package com.velmebex.express.bigbar.courier

import android.content.DialogInterface

class DialogDismissListener(val listener: ShowTypeDialogListener) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        // Skip the input check when the dialog was closed with the back button
        if (!listener.backPressed.element)
            // This runs after an item pick, because TypeItemClickListener resets backPressed to
            // false.
            listener.fragment.toCheckInput()
    }

}
