/*
 * A bottom-sheet dialog for entering a five-character code, which shows itself as soon as it is
 * constructed. The init block configures the input with a maximum length of five and no decimal
 * point, wires the listeners and shows the dialog. Keystrokes are mirrored into postalView. On
 * completion, only an entry of exactly five characters reaches the listener, together with the
 * dialog itself, and this class does not dismiss the dialog at that point. The close button
 * cancels the dialog without a callback.
 */
package com.velmebex.widget.dialog

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.velmebex.business.input.R
import com.velmebex.widget.input.InputNumberView

/**
 * The activity must not be null, because the non-null assertion throws before the layout is
 * inflated.
 */
class PostalInputDialog(
        activity: Activity?,
        dismiss: PostalDismissListener,
        theme: Int = R.style.bootom_dialog
) : Dialog(activity!!, theme) {
    private val inputView: InputNumberView
    private val postalView: TextView
    private val closeButton: View
    private val dismissListener: PostalDismissListener

    init {
        val view = LayoutInflater.from(activity).inflate(R.layout.postal_input_view, null)
        inputView = view.findViewById(R.id.inputView) as InputNumberView
        postalView = view.findViewById(R.id.postalView) as TextView
        inputView.setCanInputPoint(false)
        closeButton = view.findViewById(R.id.closeView) as ImageView
        inputView.setMaxLength(5)
        inputView.setNotNumber(true)
        dismissListener = dismiss
        bindListeners()
        this@PostalInputDialog.show()
        setContentView(view)
        setCancelable(false)
    }

    private fun bindListeners(): Unit {
        inputView.setListener(object : InputNumberView.InputListener {
            override fun onCompleteInput(content: String) {
                // Any length other than five, including an empty entry, shows the hint toast and
                // keeps the dialog open. For example, "1234" is rejected.
                if (content.length == 0 || content.length != 5) {
                    Toast.makeText(context, "${context.getString(R.string.inputCodeHint)}", Toast.LENGTH_SHORT).show()
                    return
                }
                // The dialog stays open here; the listener receives it and decides whether to
                // close it. The code is passed as a string, so leading zeros such as "01234" are
                // kept.
                dismissListener?.onDismiss(content, this@PostalInputDialog)
            }

            override fun onContentChange(content: String) {
                postalView.text = content
            }

        })
        closeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Cancelling skips onDismiss, so closing the dialog reports no code.
                cancel()
            }
        })
    }

    override fun show() {
        // The window layout is applied after super.show() and is the same as in the other bottom
        // dialogs: bottom gravity, full width, wrap-content height and no decor padding.
        super.show()
        val window = this@PostalInputDialog.window
        val signAttributes = window?.attributes
        signAttributes?.let {
            it.gravity = Gravity.BOTTOM
            it.width = WindowManager.LayoutParams.MATCH_PARENT
            it.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.attributes = signAttributes
    }

    public interface PostalDismissListener {
        fun onDismiss(postalCode: String, dialog: PostalInputDialog)
    }
}
