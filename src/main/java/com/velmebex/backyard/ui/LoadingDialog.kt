/*
 * Shows a modal loading dialog that inflates its content view once and sizes its window to a
 * square from a dimension resource. setMessage edits that same inflated view, so it works before
 * or after show.
 */
package com.velmebex.backyard.ui

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.velmebex.backyard.attendance.R

class LoadingDialog @JvmOverloads constructor(context: Context, theme: Int = R.style.loading_dialog) : Dialog(context, theme) {
    private val loadingView: View = View.inflate(context, R.layout.dialog_loading, null)

    init {
        // Width and height both take the same dimension, so the window is square; if the dialog
        // has no window, the default size stays.
        window?.let {
            val dimen = context.resources.getDimension(R.dimen.loading).toInt()
            it.attributes.width = dimen
            it.attributes.height = dimen
        }
        setContentView(loadingView)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun show() {
        super.show()
    }

    fun setMessage(message: String) {
        // Each call makes the hint visible, and nothing here hides it again.
        loadingView.findViewById<TextView>(R.id.loading_hint).apply {
            visibility = View.VISIBLE
            text = message
        }
    }

}
