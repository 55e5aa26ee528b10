/*
 * Closes the fragment's loading dialog; MileInfoResultHandler runs it through onResponse.
 */
package com.velmebex.backyard.mileage

class DismissLoadingForMileInfo(val handler : MileInfoResultHandler) : () -> Unit {
    override fun invoke() {
        handler.fragment.loadingDialog.dismiss()
    }
}
