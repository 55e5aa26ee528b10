/*
 * On a successful submit, marks the report committed, then calls the fragment's submitAttendance.
 */
package com.velmebex.backyard.mileage

import com.velmebex.core.net.ResponseData

class OnSubmitSuccess(private val handler: SubmitResultHandler) : (ResponseData<*>) -> Unit {
    override fun invoke(it: ResponseData<*>) {
        handler.fragment.isCommitted = true
        handler.fragment.submitAttendance()
    }
}
