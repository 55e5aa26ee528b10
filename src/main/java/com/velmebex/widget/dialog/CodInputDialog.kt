/*
 * A bottom-sheet dialog for entering a whole-number amount, which shows itself as soon as it is
 * constructed. The init block inflates the layout, limits the input to five digits with no decimal
 * point, installs a validator, wires the listeners and then shows the dialog. Each keystroke
 * copies the input's content into the display text. On completion, a non-empty entry dismisses the
 * dialog and is reported to the listener multiplied by 100. The close button cancels the dialog
 * without calling the listener, and setCancelable(false) stops the back key from closing it.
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
 * The activity must not be null, because the non-null assertion throws before anything is
 * inflated.
 */
class CodInputDialog constructor(
        activity: Activity?,
        dismiss: CodDismissListener,
        theme: Int = R.style.bootom_dialog
) : Dialog(activity!!, theme) {
    private val codInput: InputNumberView
    private val codDisplay: TextView
    private val closeButton: View
    private val dismissListener: CodDismissListener

    init {
        val view = LayoutInflater.from(activity).inflate(R.layout.cod_input_view, null)
        codInput = view.findViewById(R.id.codInput) as InputNumberView
        codDisplay = view.findViewById(R.id.codDisplay) as TextView
        codInput.setCanInputPoint(false)
        closeButton = view.findViewById(R.id.closeInputCod) as ImageView
        codInput.setMaxLength(5)
        codInput.setIngerLength(5)
        codInput.setInputValidator(CodInputValidator())
        dismissListener = dismiss
        bindListeners()
        // The dialog is shown inside init, so callers only construct it; the overridden show()
        // applies the bottom, full-width window layout.
        this@CodInputDialog.show()
        setContentView(view)
        setCancelable(false)
    }

    private fun bindListeners(): Unit {
        codInput.setListener(object : InputNumberView.InputListener {
            override fun onCompleteInput(content: String) {
                // An empty entry shows a hint toast and leaves the dialog open.
                if (content.length == 0) {
                    Toast.makeText(context, "${context.getString(R.string.inputCode)}", Toast.LENGTH_SHORT).show()
                    return
                }
                // The dialog closes before the listener runs, and the listener gets the entry
                // scaled by 100: "123" becomes 12300. Five digits at most, for example 99999
                // giving 9999900, keep the product inside Int range.
                dismiss()
                dismissListener?.onDismiss(100 * content.toInt())
            }

            override fun onContentChange(content: String) {
                codDisplay.text = content
            }

        })
        closeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Cancelling does not call dismissListener, so the listener hears nothing when the
                // user closes the dialog.
                cancel()
            }
        })
    }

    override fun show() {
        // The window exists only after super.show(), so the attributes are changed afterwards:
        // bottom gravity, match-parent width and wrap-content height. Clearing the decor padding
        // lets the sheet reach both screen edges.
        super.show()
        val window = this@CodInputDialog.window
        val signAttributes = window?.attributes
        signAttributes?.let {
            it.gravity = Gravity.BOTTOM
            it.width = WindowManager.LayoutParams.MATCH_PARENT
            it.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.attributes = signAttributes
    }

    interface CodDismissListener {
        /**
         * codAmount is the entered number already multiplied by 100.
         */
        fun onDismiss(codAmount: Int)
    }


    private class CodInputValidator : InputNumberView.InputValidator {

        override fun maxValue(): Long {
            // This is the only limit the validator overrides, a maximum value of 50000.
            return 50000
        }

    }
}
