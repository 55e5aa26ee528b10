/*
 * Closes the fragment's loading dialog; SubmitResultHandler runs it through onResponse.
 */
package com.velmebex.backyard.mileage

class DismissLoadingForSubmit(private val handler: SubmitResultHandler) : () -> Unit {
    override fun invoke() {
        handler.fragment.loadingDialog.dismiss()
    }
}
