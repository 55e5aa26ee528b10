/*
 * On click, shows a non-cancelable alert; the confirm button finishes the host activity with
 * RESULT_OK and cod_enable set to false, and the cancel button only dismisses the dialog.
 */
package com.velmebex.express.web

import android.app.Activity
import android.content.Intent
import android.view.View
import org.jetbrains.anko.alert

internal class InitViews7ClickListener(private val fragment: WebViewFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        fragment.requireActivity().alert {
            title = fragment.getString(R.string.web_tips)
            message = fragment.getString(R.string.skip_message_three)
            isCancelable = false

            // The positive slot carries the cancel label and does nothing beyond closing the
            // dialog.
            positiveButton(fragment.getString(R.string.web_ssl_cancel)) { }
            negativeButton(fragment.getString(R.string.web_ssl_confirm)) {
                // Add cod_enable params
                if (fragment.activity != null && !fragment.requireActivity().isFinishing) {
                    fragment.requireActivity().apply {
                        setResult(Activity.RESULT_OK, Intent().apply {
                            putExtra("cod_enable", false)
                        })
                        // Checked again so finish runs only on an activity not already finishing.
                        if (!isFinishing) finish()
                    }
                }
            }
        }.show()
    }

}
