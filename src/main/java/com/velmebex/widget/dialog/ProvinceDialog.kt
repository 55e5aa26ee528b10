/*
 * A bottom-sheet dialog that asks for a choice between in-province and out-of-province, and shows
 * itself as soon as it is constructed. The default argument decides which radio button starts
 * checked. A click on either button reports the choice as a Boolean and then dismisses the dialog.
 * The close button cancels without calling the listener, and the back key cannot close the dialog
 * because it is not cancelable.
 */
package com.velmebex.widget.dialog

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RadioButton
import com.velmebex.business.input.R

class ProvinceDialog(
        activity: Activity?,
        dismiss: ProvinceDismissListener,
        default: Boolean,
        theme: Int = R.style.bootom_dialog
) : Dialog(activity!!, theme) {
    private val closeButton: View
    private val inProvinceButton: RadioButton
    private val outProvinceButton: RadioButton
    private val dismissListener: ProvinceDismissListener

    init {
        val view = LayoutInflater.from(activity).inflate(R.layout.in_one_view, null)
        closeButton = view.findViewById(R.id.closeConfirm) as ImageView
        inProvinceButton = view.findViewById(R.id.inProvince) as RadioButton
        outProvinceButton = view.findViewById(R.id.outProvince) as RadioButton
        dismissListener = dismiss
        // When default is true, the in-province button starts checked; otherwise the
        // out-of-province button does. Only one of the two is checked here.
        if(default == true) {
            inProvinceButton.isChecked = true;
        } else {
            outProvinceButton.isChecked = true
        }
        bindListeners()
        this@ProvinceDialog.show()
        setContentView(view)
        setCancelable(false)
    }

    private fun bindListeners(): Unit {
        // These are click listeners, not check-change listeners, so tapping the option that is
        // already checked still reports it and closes the dialog.
        inProvinceButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View ) {
                // The listener runs before dismiss(), with true meaning in-province.
                dismissListener.onDismiss(true)
                dismiss()
            }
        })
        outProvinceButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View ) {
                dismissListener.onDismiss(false)
                dismiss()
            }
        })
        closeButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View ) {
                // Cancelling calls no ProvinceDismissListener method, so the caller gets no
                // choice.
                cancel()
            }
        })
    }

    override fun show() {
        // The window layout is applied after super.show(): bottom gravity, full width,
        // wrap-content height and cleared decor padding.
        super.show()
        val window = this@ProvinceDialog.window
        val signAttributes = window?.attributes
        signAttributes?.let {
            it.gravity = Gravity.BOTTOM
            it.width = WindowManager.LayoutParams.MATCH_PARENT
            it.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.attributes = signAttributes
    }

    public interface ProvinceDismissListener {
        fun onDismiss(isInProvince: Boolean)
    }
}
