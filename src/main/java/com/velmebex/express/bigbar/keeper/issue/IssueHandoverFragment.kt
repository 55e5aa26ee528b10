/*
 * Turns a scanned or typed order id into the next issue screen. scanResult stores and shows the
 * id, and queryFlagReason checks its length and asks IssueViewModel for the parcel's flag reason
 * behind a loading dialog the user cannot cancel. The observer set up in onViewPrepared dismisses
 * that dialog and branches on the result. Depending on the result it shows an alert or a toast, or
 * it fills the activity-scoped IssueCommitDataViewModel and starts a reason or commit fragment.
 * onViewPrepared must run before any scan, since the dialog and both view models are lateinit.
 */
package com.velmebex.express.bigbar.keeper.issue

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.velmebex.express.bigbar.keeper.issue.commit.IssueAbandonCommitFragment
import com.velmebex.express.bigbar.keeper.issue.commit.IssueCommitDamageSpecialFragment
import com.velmebex.express.bigbar.keeper.issue.commit.IssueOtherCommitFragment
import com.velmebex.express.bigbar.keeper.issue.commit.IssuePhoneEmptyCommitFragment
import com.velmebex.express.bigbar.keeper.issue.commit.IssueRejectCommitFragment
import com.velmebex.express.bigbar.keeper.issue.commit.IssueTornCommitFragment
import com.velmebex.express.bigbar.keeper.issue.commit.IssueWrongCommitFragment
import com.velmebex.express.bigbar.keeper.issue.commit.IssueWrongCommitFragmentOld
import com.velmebex.express.common.vm.ViewModelFactory
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.core.data.EventObserver
import com.velmebex.express.core.result.onSuccess
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_issue_handover.*
import me.yokeyword.fragmentation.ISupportFragment
import org.jetbrains.anko.alert

class IssueHandoverFragment : BaseScanFragment() {

    /**
     * Scoped to this fragment; its mParcelFlagReason stream delivers the result of each
     * flag-reason query.
     */
    private lateinit var mViewModel: IssueViewModel
    /**
     * Obtained from the activity, so every fragment of that activity that asks for it gets this
     * same instance.
     */
    private lateinit var mIssueCommitDataViewModel: IssueCommitDataViewModel
    /**
     * Built from the result's marker fields and stays null until a result with a marker category
     * arrives.
     */
    var reason: ConfigItem? = null
    /**
     * Reset to null for each marked result and set again only when both rejection fields are
     * present.
     */
    var rejectReason: ConfigItem? = null
    private var mOrderId: String = ""
    /**
     * Passed along with the query; the observer sets it back to true after each result, so a typed
     * entry affects only its own request.
     */
    private var mIsFromScanner: Boolean = true
    private lateinit var loadingDialog: LoadingDialog

    override fun getLayoutRes(): Int = R.layout.fragment_issue_handover

    private fun initObserver() {
        // The dialog is dismissed before the success check, so any delivered result closes it,
        // whether it failed or not.
        mViewModel.mParcelFlagReason.observe(this, EventObserver { result ->
            loadingDialog.dismiss()
            mIsFromScanner = true
            result.onSuccess { frr ->
                mIssueCommitDataViewModel.mParcelFlagReason.value = frr
                when {
                    // Taken when the result or its marker_category is null, or when state is 4. A
                    // null state counts as 0 and does not match, while marker_category 20 with
                    // state 4 still lands here.
                    frr?.marker_category == null || (null != frr && frr.state?:0 == 4) -> {
                        //看看是不是只有unmarked_enabled可用
                        if (frr != null && frr.unmarked_enabled) {
                            // An unmarked_enabled result only raises this alert, and confirming it
                            // clears the shown code without starting any fragment.
                            requireActivity().alert {
                                title = getString(R.string.this_parcel_canot_issue)
                                message = getString(R.string.this_parcel_canot_issue_tips)
                                positiveButton(getString(com.velmebex.express.update.R.string.confirm)) {
                                    v_fragment_issue_scan_order_id.tvMiddle.text = ""
                                }
                            }.show()
                        } else if (frr?.dst_phone != null) {
                            // When the result has a destination phone, it is shared as well; the
                            // else branch differs only in leaving mDstPhone untouched.
                            val fragment = IssueReasonFragment()
                            mIssueCommitDataViewModel.mOrderId.value = mOrderId
                            mIssueCommitDataViewModel.mDstPhone.value = frr.dst_phone
                            start(fragment)
                            v_fragment_issue_scan_order_id.tvMiddle.text = ""
                        } else {
                            val fragment = IssueReasonFragment()
                            mIssueCommitDataViewModel.mOrderId.value = mOrderId
                            start(fragment)
                            v_fragment_issue_scan_order_id.tvMiddle.text = ""
                        }

                    }
                    else -> {
                        // A null type counts as 0. Type 3 stops here with a toast, and nothing is
                        // stored or started.
                        if (frr.type ?: 0 == 3) {
                            Toast.makeText(requireActivity(), getString(R.string.is_reserve_not_issue), Toast.LENGTH_SHORT).show()
                        } else {
                            // Requires text to be non-null whenever marker_category is set;
                            // otherwise the !! throws.
                            reason = ConfigItem(frr.marker_category!!.toLong(), frr.text!!, remark = frr.remark)
                            v_fragment_issue_scan_order_id.tvMiddle.text = v_fragment_issue_scan_order_id.tvMiddle.text.toString()
                            // Cleared first so that a rejection reason from an earlier scan does
                            // not carry over when this result lacks either rejection field.
                            rejectReason = null
                            if (frr.rejection_category != null && frr.rejection_category_text != null) {
                                rejectReason = ConfigItem(frr.rejection_category!!, frr.rejection_category_text!!, remark = frr.remark)
                            }
                            // All three values are written before any commit fragment starts,
                            // because navigateToCommitFragment chooses the page by mReason's id.
                            mIssueCommitDataViewModel.run {
                                mOrderId.value = this@IssueHandoverFragment.mOrderId
                                mReason.value = reason
                                mRejectReason.value = rejectReason
                            }
                            if (frr?.marker_category == 29) {
                                // Marker category 29 bypasses navigateToCommitFragment and also
                                // shares the destination phone.
                                val fragment = IssuePhoneEmptyCommitFragment()
                                mIssueCommitDataViewModel.run {
                                    mOrderId.value = this@IssueHandoverFragment.mOrderId
                                    mDstPhone.value = frr.dst_phone
                                }
                                start(fragment)
                            } else {
                                navigateToCommitFragment()
                            }
                        }
                    }
                }
            }
        })
    }

    private fun queryFlagReason(scanCode: String) {
        // A code shorter than three characters, such as "AB", only shows a toast; no dialog
        // appears and no request is sent.
        if (scanCode.isEmpty() || scanCode.length < 3) {
            Toast.makeText(requireActivity(), getString(R.string.scanOrderId), Toast.LENGTH_SHORT).show()
            return
        }
        // Shown before the request and dismissed only by the observer.
        loadingDialog.show()
        mViewModel.getFlagReasonDifficult(scanCode, mIsFromScanner)
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        // Created before initObserver runs, because the observer dismisses it.
        loadingDialog = LoadingDialog(_mActivity).apply { setCancelable(false) }
        mViewModel = ViewModelProvider(this, ViewModelFactory()).get(IssueViewModel::class.java)
        mIssueCommitDataViewModel = ViewModelProvider(requireActivity()).get(IssueCommitDataViewModel::class.java)
        // Registered with this fragment as lifecycle owner, once both view models exist.
        initObserver()
    }

    override fun scanResult(result: String, isFromScanner: Boolean, inputData: InputData?) {
        // Kept so that the observer can copy it into the shared model when the result arrives.
        mOrderId = result
        mIsFromScanner = isFromScanner
        v_fragment_issue_scan_order_id.tvMiddle.text = result
        queryFlagReason(result)
    }

    // Picks the commit page from the id of the chosen reason
    private fun navigateToCommitFragment() {
        // A null reason, or an id not listed here, falls through to the general fragment. The id
        // is narrowed with toInt, so a reason id of 19 maps to IssueTornCommitFragment.
        val fragment = when (mIssueCommitDataViewModel.mReason.value?.id?.toInt()) {
            19 -> IssueTornCommitFragment()
            17 -> IssueRejectCommitFragment()
            18 -> IssueWrongCommitFragmentOld()
            // For id 20, the stored result decides: transit_client true gives
            // IssueCommitDamageSpecialFragment, while false or no stored result gives the general
            // fragment.
            20 -> {
                if (mIssueCommitDataViewModel.mParcelFlagReason.value?.transit_client == true) {
                    IssueCommitDamageSpecialFragment()
                } else {
                    createOtherCommitFragment()
                }
            }
            31 -> IssueWrongCommitFragment().apply {
                val bundle = Bundle()
                // Passes addressData from the stored result under the "addressData" key; when no
                // result is stored, the value is null.
                bundle.putSerializable("addressData", mIssueCommitDataViewModel.mParcelFlagReason.value?.let { it.addressData() })
                arguments = bundle
            }
            32 -> IssueAbandonCommitFragment().apply {
                arguments = Bundle()
            }
            else -> {
                createOtherCommitFragment()
            }
        }
        start(fragment)
        // Cleared after the start so that the next scan begins with an empty field.
        v_fragment_issue_scan_order_id.tvMiddle.text = ""
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Returns the general commit fragment and, as a side effect, sets mIsShowUploadView in the
     * shared model.
     */
    private fun createOtherCommitFragment(): ISupportFragment {
        val fragment = IssueOtherCommitFragment()
        // The upload view shows unless the reason id is exactly 22: no reason gives true, id 22
        // gives false, and id 20 without transit_client gives true.
        mIssueCommitDataViewModel.mIsShowUploadView.value = mIssueCommitDataViewModel.mReason.value == null || mIssueCommitDataViewModel.mReason.value!!.id.toInt() != 22
        return fragment
    }


    private fun showReserveDialog(text: String) {
        HintDialog(_mActivity).apply {
            setMessage(resources.getString(R.string.hintCourierFlagReserve))
            setListener(object : HintDialog.ButtonClickListener {
                override fun leftClick() {
                    v_fragment_issue_scan_order_id.tvMiddle.text = text
                }

                override fun rightClick() {
                    v_fragment_issue_scan_order_id.tvMiddle.text = ""
                }
            })
        }.show()
    }
}
