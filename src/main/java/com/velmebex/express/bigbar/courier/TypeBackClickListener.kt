package com.velmebex.express.bigbar.courier

import android.view.View
import com.velmebex.widget.dialog.BottomDialog

class TypeBackClickListener (private val dialog: BottomDialog,private val typeClick: TypeClickListener): View.OnClickListener {
    override fun onClick(v: View?) {
        // Remember that the dialog was left via back, so dismissing it does not move on
        typeClick.backClicked.element = true
        // cancel() also triggers the dismiss listener, so the flag must be set before this call.
        dialog.cancel()
    }
}
