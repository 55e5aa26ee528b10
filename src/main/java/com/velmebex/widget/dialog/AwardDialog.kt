/*
 * Dialog that shows an award text and an optional tip, appears as soon as it is constructed, and
 * closes itself after a delay. All the work happens in init: it inflates the layout and fills the
 * views, then shows the dialog and stretches the window to full screen with no padding. After that
 * it sets the content and posts the delayed dismissal.
 */
package com.velmebex.widget.dialog

import android.app.AlertDialog
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.velmebex.express.courier.R

class AwardDialog constructor(
    context: Context, awardText: String, tips: String? = "",
    themeResId: Int = 0
) : AlertDialog(context, themeResId) {

    init {
        val contentView = LayoutInflater.from(context).inflate(R.layout.award_view, null)
        val awardNumber = contentView.findViewById<TextView>(R.id.awardNumber)
        awardNumber.text = awardText

        // A null or empty tips argument hides the tip view; the default value is an empty string.
        if (!TextUtils.isEmpty(tips)) {
            contentView.findViewById<TextView>(R.id._special_tips).visibility = View.VISIBLE
            contentView.findViewById<TextView>(R.id._special_tips).text = tips
        } else {
            contentView.findViewById<TextView>(R.id._special_tips).visibility = View.GONE
        }

        show()

        window?.let {
            var layoutParams: WindowManager.LayoutParams? = it.attributes
            layoutParams?.let { l ->
                l.gravity = Gravity.CENTER
                l.width = ViewGroup.LayoutParams.MATCH_PARENT
                l.height = ViewGroup.LayoutParams.MATCH_PARENT
            }

            it.decorView?.setPadding(0, 0, 0, 0)
            it.setAttributes(layoutParams)
        }
        setContentView(contentView)
        // Closes itself after a short delay unless the owner activity is finishing
        contentView.postDelayed(Runnable {
            // This runs 2500 ms after posting. It dismisses only while the dialog is still showing
            // and an owner activity is set and not finishing; otherwise the dialog stays open.
            if (isShowing && ownerActivity != null &&
                !ownerActivity!!.isFinishing
            ) {
                dismiss()
            }
        }, HANDLER_DELAY.toLong())
    }

    companion object {
        private const val HANDLER_DELAY = 2500
    }
}
