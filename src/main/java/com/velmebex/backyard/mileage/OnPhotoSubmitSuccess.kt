/*
 * After a successful photo submission, marks the report committed, shows the success dialog and
 * hides the submit-photo control.
 */
package com.velmebex.backyard.mileage

import android.view.View
import android.widget.TextView
import com.velmebex.backyard.attendance.R
import com.velmebex.core.net.ResponseData

class OnPhotoSubmitSuccess(private val handler: SubmitPhotoResultHandler) : (ResponseData<*>) -> Unit {
    override fun invoke(it: ResponseData<*>) {
        handler.fragment.apply {
            // Once set, a back click finishes the activity without the warning alert.
            isCommitted = true
            showSuccessDialog()
            // INVISIBLE keeps the control's layout space.
            requireView().findViewById<TextView>(R.id._submit_photo).visibility = View.INVISIBLE
        }
    }
}
