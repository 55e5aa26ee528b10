/*
 * A centered message dialog with an optional title and two buttons. In init, the window is sized
 * from dimension resources before the content view is set. Each setter looks up its child view
 * inside hintView on every call. setListener binds both buttons, and each click runs its callback
 * and then dismisses the dialog.
 */
package com.velmebex.widget.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.velmebex.common.R

class HintDialog(
        context: Context,
        theme: Int = R.style.hint_dialog
) : Dialog(context, theme) {

    /**
     * This view is inflated once at construction and holds every child view the setters change.
     */
    val hintView: View = LayoutInflater.from(context).inflate(R.layout.choose_hint, null)

    init {
        // 设置窗口的大小
        val params = window?.attributes?.apply {
            width = context.resources.getDimension(R.dimen.minwidth).toInt()
            height = context.resources.getDimension(R.dimen.choose_hint_hight).toInt()
        }
        window?.attributes = params
        setContentView(hintView)
    }

    fun setMessage(message: String) {
        hintView.findViewById<TextView>(R.id.hint_message).text = message
    }

    fun setTitle(message: String) {
        hintView.findViewById<TextView>(R.id._title).apply {
            text = message
            // The title is made visible whenever text is set, as well as having its text replaced.
            visibility = View.VISIBLE
        }
    }

    fun setButtonMessage(leftText: String, rightText: String) {
        hintView.findViewById<TextView>(R.id.btn_left).text = leftText
        hintView.findViewById<TextView>(R.id.btn_right).text = rightText
    }

    fun hintCancelView() {
        // Only the right button is hidden; any click listener already bound to it stays attached.
        hintView.findViewById<TextView>(R.id.btn_right).visibility = View.GONE
    }

    fun setListener(click: ButtonClickListener) {
        // The callback runs before dismiss(), so it still sees the dialog open. Until setListener
        // is called, this class binds no click handler to either button.
        hintView.findViewById<TextView>(R.id.btn_left).setOnClickListener() {
            click.leftClick()
            dismiss()
        }
        hintView.findViewById<TextView>(R.id.btn_right).setOnClickListener() {
            click.rightClick()
            dismiss()
        }
    }

    interface ButtonClickListener {
        fun leftClick()
        fun rightClick()
    }
}
