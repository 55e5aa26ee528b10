/*
 * Screen for submitting a wrong-shipment issue: it shows the order number and chosen reason, and
 * on confirm sends a commit through IssueViewModel with only the reason id set. The confirm button
 * is disabled while a request is in flight and re-enabled on error or failure. Success shows a
 * toast and finishes the whole activity.
 */
package com.velmebex.express.bigbar.keeper.issue.commit

import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.Result
import com.velmebex.express.common.vm.FlashResponseObserver
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.DifficultBody
import com.velmebex.view.click.clickWithTrigger
import kotlinx.android.synthetic.main.fragment_issue_wrong_commit_old.*

/**
 * @Description: (问题件-错发件)
 */
class IssueWrongCommitFragmentOld : BaseIssueFragment() {

    override fun getLayoutRes(): Int = R.layout.fragment_issue_wrong_commit_old

    private fun bindListeners() {
        v_fragment_issue_wrong_commit_ok.clickWithTrigger {
            submitCommit()
        }
        // The toolbar back button pops this fragment instead of finishing the activity.
        v_fragment_issue_wrong_commit_tb.back.setOnClickListener {
            pop()
        }
        mViewModel.mCommitResult.observe(this, object : FlashResponseObserver<ResponseData<Any>, ResponseData<Any>>(_mActivity) {

            override fun errorResponse(exception: Throwable) {
                super.errorResponse(exception)
                v_fragment_issue_wrong_commit_ok.isEnabled = true
            }

            override fun failResponse(data: ResponseData<Any>?) {
                super.failResponse(data)
                v_fragment_issue_wrong_commit_ok.isEnabled = true
            }

            override fun successResponse(responseData: ResponseData<Any>) {
                val message = getString(R.string.issue_submit_wrong_success)
                Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show()
                // The activity closes here, so the confirm button is not re-enabled on this path.
                _mActivity.finish()
            }

            override fun onResponse(result: Result<ResponseData<Any>, ResponseData<Any>>) {
                super.onResponse(result)
                // Dismissing here, after the base handling, closes the loading dialog whichever
                // outcome hook ran for the result.
                mLoading.dismiss()
            }
        })
    }

    /**
     * 发起提交请求
     */
    private fun submitCommit() {
        v_fragment_issue_wrong_commit_ok.isEnabled = false
        mLoading.show()
        // Requires a reason in the shared model (mReason!! throws otherwise); its id is converted
        // to Int and the other three body fields are null.
        mViewModel.commit(mOrderId, DifficultBody(mReason!!.id.toInt(), null, null, null))
    }

    private fun initView() {
        v_fragment_issue_wrong_commit_order_id.tvMiddle.text = mOrderId
        v_fragment_issue_wrong_commit_reason.tvMiddle.text = mReason!!.text
    }

    override fun onViewPrepared(rootView: View?, savedInstanceState: Bundle?) {
        // super must run first because it fills mOrderId, mReason, mViewModel and mLoading, which
        // initView and bindListeners read.
        super.onViewPrepared(rootView, savedInstanceState)
        initView()
        bindListeners()
    }

    /**
     * 去拍照
     */
    override fun toTakePhoto(requestCode: Int) {
        // do nothing
    }
}
