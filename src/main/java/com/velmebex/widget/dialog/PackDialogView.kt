/*
 * Works like HintDialogView and uses the same hint_layout, except that setViewText puts the
 * pack_failed string in front of the message inside an HTML font color tag.
 */
package com.velmebex.widget.dialog

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velmebex.express.courier.R

class PackDialogView : LinearLayout {

    constructor(context: Context) : super(context) {
        inflateLayout(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflateLayout(context, attrs)
    }

    private fun inflateLayout(context: Context, attrs: AttributeSet?) {
        LayoutInflater.from(context).inflate(R.layout.hint_layout, this, true)
    }

    fun onConfirmClickListener(onClickListener: (view: View) -> Unit): PackDialogView {
        // The callback receives this PackDialogView, not the clicked button.
        findViewById<TextView>(R.id.btn_left).setOnClickListener { onClickListener(this) }
        return this
    }

    fun setViewText(message: String, confirm: String): PackDialogView {
        // The message is joined to the styled prefix before parsing, so any HTML markup inside
        // message is also rendered rather than shown as plain text.
        val style = "<font color='#FF0000'>" + context.getString(R.string.pack_failed) + "</font>"
        findViewById<TextView>(R.id.hint_message).text =
            Html.fromHtml(style + message)
        findViewById<TextView>(R.id.btn_left).text = confirm
        return this
    }
}
