/*
 * Close-button handler for the sub-reason dialog: it resets the fragment's choice, then dismisses
 * the dialog if one is held.
 */
package com.velmebex.express.pickup

import android.view.View

/**
 * fragment中cancelDetailDialog关闭listener
 */
class CancelDetailCloseListener(private val dialog: HintCancelReasonBuilder): View.OnClickListener{
    override fun onClick(view: View?) {
        dialog.fragment.clearChoose()
        dialog.alertDialog.element?.dismiss()
    }

}
