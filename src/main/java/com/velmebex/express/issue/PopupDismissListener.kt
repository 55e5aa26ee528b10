package com.velmebex.express.issue

import android.view.View
import android.widget.PopupWindow

/**
 * Dismisses the given popup window when clicked.
 */
class PopupDismissListener(private val window: PopupWindow?) : View.OnClickListener {
    override fun onClick(v: View) {
        // A null window throws NullPointerException here; the clicked view is not used.
        window!!.dismiss()
    }
}
