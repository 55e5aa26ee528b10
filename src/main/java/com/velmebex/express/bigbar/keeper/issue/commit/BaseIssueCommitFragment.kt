/*
 * Shared setup for issue-commit screens built on the address-input fragment. Once the view is
 * ready, it creates a non-cancelable loading dialog, a fragment-scoped IssueViewModel and an
 * activity-scoped IssueCommitDataViewModel. It then copies the order number, the reasons and the
 * upload flag into protected fields that subclasses read. Those fields are snapshots, so later
 * LiveData changes are not seen. It also configures the image picker and adds label and state
 * helpers.
 */
package com.velmebex.express.bigbar.keeper.issue.commit

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.velmebex.express.address.BaseInputAddressFragment
import com.velmebex.express.bigbar.keeper.issue.IssueCommitDataViewModel
import com.velmebex.express.bigbar.keeper.issue.IssueViewModel
import com.velmebex.express.common.vm.ViewModelFactory
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.reimbursement.imagepicker.GlideImageLoader
import com.velmebex.express.update.R
import com.velmebex.widget.dialog.LoadingDialog
import com.lzy.imagepicker.ImagePicker

abstract class BaseIssueCommitFragment : BaseInputAddressFragment() {

    /**
     * 问题件主VM
     */
    protected lateinit var mViewModel: IssueViewModel

    /**
     * 数据共享VM
     */
    protected lateinit var mIssueCommitDataViewModel: IssueCommitDataViewModel
    /**
     * 加载中的内复用dialog
     */
    protected lateinit var mLoading: LoadingDialog
    /**
     * 当前操作的单号
     */
    protected var mOrderId = ""
    /**
     * 选中的问题件原因
     */
    protected var mReason: ConfigItem? = null
    /**
     * 选中的拒收原因
     */
    protected var mRejectReason: ConfigItem? = null
    /**
     * 图片上传控件是否可见
     */
    protected var mIsShowUploadView = true

    /**
     * 最大图片选择数量
     */
    protected val mMaxImgCount = 3

    override fun onViewPrepared(rootView: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        mLoading = LoadingDialog(_mActivity).apply { setCancelable(false) }
        mViewModel = ViewModelProvider(this, ViewModelFactory()).get(IssueViewModel::class.java)
        // Scoped to the activity, not this fragment, so every fragment of the same activity gets
        // the same instance and can read what an earlier screen stored.
        mIssueCommitDataViewModel = ViewModelProvider(requireActivity()).get(IssueCommitDataViewModel::class.java)
        // A missing order number becomes an empty string, both reasons may stay null, and upload
        // visibility defaults to true.
        mOrderId = mIssueCommitDataViewModel.mOrderId.value ?: ""
        mReason = mIssueCommitDataViewModel.mReason.value
        mRejectReason = mIssueCommitDataViewModel.mRejectReason.value
        mIsShowUploadView = mIssueCommitDataViewModel.mIsShowUploadView.value ?: true
        initImagePicker()
    }

    /**
     * 初始化图片选择控件
     */
    private fun initImagePicker() {
        // ImagePicker is a process-wide singleton, so these settings reach any other screen using
        // it until something reconfigures it; selection is capped at mMaxImgCount (3) and cropping
        // is off.
        ImagePicker.getInstance().apply {
            imageLoader = GlideImageLoader()
            isShowCamera = true
            isCrop = false
            selectLimit = mMaxImgCount
            outPutX = 200
            outPutY = 200
        }
    }

    protected fun addPrefix(view: TextView?, text: String) {
        // For text "Weight" this builds "* Weight" (length 8): [0,1) colors the asterisk with
        // color_fe00, index 1 stays a plain space, and [2,8) gets color_3130; a null view is left
        // untouched.
        val textString = "* $text"
        if (view != null) {
            SpannableStringBuilder(textString).apply {
                setSpan(
                    ForegroundColorSpan(resources.getColor(R.color.color_fe00)),
                    0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                setSpan(
                    ForegroundColorSpan(resources.getColor(R.color.color_3130)),
                    2, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                view.text = this
            }
        }
    }

    /**
     * 用以判断上线程和界面相关控件是否初始化完成
     * @return true 初始化完成，false 未初始化完成
     */
    protected fun checkMainThread(): Boolean {
        // Despite the name, no thread is checked: the result is true only while the activity is
        // not finishing and the fragment is attached, added and still has a view.
        return if (_mActivity.isFinishing) {
            false
        } else !isDetached && isAdded && view != null
    }

}
