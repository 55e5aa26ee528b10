/*
 * Dismisses the bound bottom dialog on any click, whichever view fired it.
 */
package com.velmebex.express.pickup.fill

import android.view.View
import com.velmebex.widget.dialog.BottomDialog

internal class DialogDismissClickListener(private val dialog: BottomDialog) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
