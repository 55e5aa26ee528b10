/*
 * A loading dialog whose width and height both come from the same dimension resource, giving a
 * square window. setMessage reveals the hint text and fills it in.
 */
package com.velmebex.widget.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.velmebex.common.R

class LoadingDialog(
        context: Context,
        theme: Int = R.style.hint_dialog
) : Dialog(context, theme) {

    private val loadingView = View.inflate(context, R.layout.dialog_loading,null)

    init {
        // 设置窗口的大小
        val params = window?.attributes?.apply {
            width = context.resources.getDimension(R.dimen.loading).toInt()
            height = context.resources.getDimension(R.dimen.loading).toInt()
        }
        window?.attributes = params

        setContentView(loadingView)

    }

    fun setMessage(message: String) {
        loadingView.findViewById<TextView>(R.id.loading_hint).apply {
            // The hint becomes visible whenever a message is set, even an empty one.
            visibility = View.VISIBLE
            text = message
        }
    }


}
