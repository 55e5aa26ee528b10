/*
 * A two-button hint dialog. It inflates one layout into hintView and sizes the window from
 * dimension resources. The setters then find the title, message and button views inside that same
 * view. Callers set the text and the listener after construction, and each button click runs the
 * listener's callback before the dialog closes.
 */
package com.velmebex.express.pickup.hint

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.velmebex.express.courier.R
import com.velmebex.express.courier.R as ViewIds
import com.velmebex.widget.dialog.HintDialog as WidgetHintDialog

class HintDialog constructor(context: Context, theme: Int = R.style.hint_dialog) :
    Dialog(context,theme) {
    val hintView: View = LayoutInflater.from(context).inflate(R.layout.dialog_promote, null);

    /**
     * The width and height are written into the window's attributes object, which is then assigned
     * back so the window applies the new size.
     */
    init {
        val layoutParams = window?.attributes?.let { params ->
            params.width = context.resources.getDimension(com.velmebex.express.update.R.dimen.minwidth).toInt()
            params.height = context.resources.getDimension(com.velmebex.express.update.R.dimen.choose_hint_hight).toInt()
            params
        }
        window?.attributes = layoutParams
        setContentView(hintView);
    }

    /**
     * Hides only btn_right, so the dialog shows a single left button while the other views stay as
     * they are.
     */
    fun hintCancelView() {
        val view = hintView.findViewById<TextView>(ViewIds.id.btn_right)
        view.visibility = View.GONE
    }


    fun setButtonMessage(leftText: String, rightText: String): Unit {
        val leftview = hintView.findViewById<TextView>(ViewIds.id.btn_left)
        leftview.text = leftText
        val rightview = hintView.findViewById<TextView>(ViewIds.id.btn_right)
        rightview.text = rightText
    }

    /**
     * Each click calls the listener first and then dismisses the dialog. Calling this again
     * replaces both click handlers.
     */
    fun setListener(click: WidgetHintDialog.ButtonClickListener) {
        val lefitem = hintView.findViewById<TextView>(ViewIds.id.btn_left)
        lefitem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                click.leftClick()
                dismiss()
            }
        })

        val rightitem = hintView.findViewById<TextView>(ViewIds.id.btn_right)
        rightitem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                click.rightClick()
                dismiss()
            }
        })
    }

    fun setMessage(message: String): Unit {
        val messageview = hintView.findViewById<TextView>(ViewIds.id.hint_message)
        messageview.text = message
    }

    /**
     * Every call sets the title view to VISIBLE, so any title set here is shown whatever
     * visibility the layout gives it.
     */
    fun setTitle(message: String) {
        val titleview = hintView.findViewById<TextView>(ViewIds.id._title)
        titleview.text = message
        titleview.visibility = View.VISIBLE
    }
}
