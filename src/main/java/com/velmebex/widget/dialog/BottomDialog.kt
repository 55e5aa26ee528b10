package com.velmebex.widget.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup

/**
 * A dialog that sits at the bottom of the screen across its full width; callers set its content view
 * (type_view: a grid of choices) and show it. Written from its callers.
 */
class BottomDialog(context: Context) : Dialog(context) {
    override fun show() {
        super.show()
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
