/*
 * Inflates hint_layout, a message with one button, into itself and offers chainable setters for
 * the message, the button label and the button's click action.
 */
package com.velmebex.widget.dialog

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velmebex.express.courier.R

class HintDialogView : LinearLayout {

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

    fun onConfirmClickListener(onClickListener: (view: View) -> Unit): HintDialogView {
        // Inside the lambda, this is the HintDialogView, so the callback receives the whole view
        // rather than the clicked button. A later call replaces the listener.
        findViewById<TextView>(R.id.btn_left).setOnClickListener { onClickListener(this) }
        return this
    }

    /**
     * Returns this so the call can be chained with onConfirmClickListener.
     */
    fun setViewText(message: String, confirm: String): HintDialogView {
        findViewById<TextView>(R.id.hint_message).text = message
        findViewById<TextView>(R.id.btn_left).text = confirm
        return this
    }
}
