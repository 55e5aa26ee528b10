/*
 * Handles the result of saving an issue report. Every response dismisses the fragment's loading
 * dialog after the base handling. A success shows a non-cancelable thank-you alert whose confirm
 * button closes the hosting activity.
 */
package com.velmebex.express.issue

import android.content.Context
import com.velmebex.core.net.BaseResponse
import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.Result
import com.velmebex.express.common.vm.FlashResponseObserver
import org.jetbrains.anko.alert

open class SaveOrderResultObserver(
    private val fragment: ReportKitIssueFragment,
    context: Context
) : FlashResponseObserver<ResponseData<BaseResponse>, ResponseData<Any>>(context) {
    override fun onResponse(result: Result<ResponseData<BaseResponse>, ResponseData<Any>>) {
        super.onResponse(result)
        // Runs whatever the outcome, after the base observer's own handling.
        fragment.loadingDialog?.dismiss()
    }

    override fun successResponse(responseData: ResponseData<BaseResponse>) {
        fragment.requireActivity().alert {
            message = fragment.getString(com.velmebex.express.courier.R.string.thank_for_your_feedback_and_suggestion)
            isCancelable = false
            positiveButton(com.velmebex.express.update.R.string.confirm) {
                it.dismiss()
                // Dismissing the alert alone would leave the user on the finished report screen.
                fragment._mActivity.finish()
            }
        }.show()
    }
}
