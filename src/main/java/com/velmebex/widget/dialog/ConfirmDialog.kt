package com.velmebex.widget.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.velmebex.common.R

/**
 * Two-button confirmation dialog (left = confirm, right = cancel), written from its callers in
 * pickup.fill.BaseFillFragment. It uses the same choose_hint layout as HintDialog; its listener
 * type is also a HintDialog.ButtonClickListener, so one listener fits both dialogs.
 */
class ConfirmDialog(
        context: Context,
        theme: Int = R.style.hint_dialog
) : Dialog(context, theme) {

    val hintView: View = LayoutInflater.from(context).inflate(R.layout.choose_hint, null)

    init {
        setContentView(hintView)
    }

    fun setMessage(message: String) {
        hintView.findViewById<TextView>(R.id.hint_message).text = message
    }

    /** Each button runs its callback, then dismisses the dialog. */
    fun setListener(click: ButtonClickListener) {
        hintView.findViewById<TextView>(R.id.btn_left).setOnClickListener {
            click.leftClick()
            dismiss()
        }
        hintView.findViewById<TextView>(R.id.btn_right).setOnClickListener {
            click.rightClick()
            dismiss()
        }
    }

    interface ButtonClickListener : HintDialog.ButtonClickListener
}
