/*
 * A two-button hint dialog that inflates its layout once in init and sizes its window from
 * dimension resources. After construction, callers set the title, message, button texts and a
 * HintClickListener. Each setter looks up its child view inside that inflated layout.
 */
package com.velmebex.express.view

import android.app.Dialog
import android.content.Context
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.velmebex.express.courier.R as CourierR
import com.velmebex.express.update.R
import com.velmebex.express.courier.R.id as ViewIds

/**
 * 通用的dialog
 */
class HintDialog(context: Context, theme: Int = CourierR.style.hint_dialog) : Dialog(context, theme) {
    /**
     * This is the root of the inflated layout. Every setter finds its child views here, which
     * works before show() because init already inflated it.
     */
    val hintView: View
    fun hintCancelView() {
        val right: TextView = hintView.findViewById(ViewIds.btn_right) as TextView
        // GONE removes the right button from the layout rather than only hiding it, so its click
        // callback can no longer fire.
        right.visibility = View.GONE
    }

    fun setButtonMessage(leftText: String, rightText: String) {
        val left_btn: TextView = hintView.findViewById(ViewIds.btn_left) as TextView
        left_btn.text = leftText
        val right_btn: TextView = hintView.findViewById(ViewIds.btn_right) as TextView
        right_btn.text = rightText
    }

    fun setListener(click: HintClickListener) {
        val left_btn: TextView = hintView.findViewById(ViewIds.btn_left) as TextView
        left_btn.setOnClickListener { view ->
            click.leftClick()
            dismiss()
        }
        val right_btn: TextView = hintView.findViewById(ViewIds.btn_right) as TextView
        right_btn.setOnClickListener { view ->
            click.rightClick()
            dismiss()
        }
    }

    fun setMessage(message: SpannableString) {
        val hint_view: TextView = hintView.findViewById(ViewIds.hint_message) as TextView
        hint_view.text = message
    }

    fun setTitle(message: String) {
        val hint_view: TextView = hintView.findViewById(ViewIds._title) as TextView
        hint_view.text =message
        // Setting a title also forces the title view to be visible.
        hint_view.visibility = View.VISIBLE
    }

    interface HintClickListener {
        fun leftClick()
        fun rightClick()
    }

    init {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        // The layout is inflated without a parent. It is attached to the dialog only by
        // setContentView below.
        hintView = inflater.inflate(R.layout.choose_hint, null)
        val win = window
        var params: WindowManager.LayoutParams? = null
        if (win != null) {
            params = win.attributes
        }
        if (params != null) {
            // getDimension returns pixels as a float, and toInt truncates the fraction.
            params.width = context.getResources().getDimension(R.dimen.minwidth).toInt()
            params.height = context.getResources().getDimension(R.dimen.choose_hint_hight).toInt()
        }
        if (win != null) {
            // Writing the attributes back applies the new width and height to the window.
            win.attributes = params
        }
        setContentView(hintView)
    }
}
