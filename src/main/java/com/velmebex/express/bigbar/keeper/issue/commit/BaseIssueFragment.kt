/*
 * Base for issue screens that also need permission handling and printing. When the view is
 * prepared, it builds a non-cancelable loading dialog, a fragment-scoped IssueViewModel and an
 * activity-scoped IssueCommitDataViewModel. It copies the order number, the reasons, the reason
 * source and the upload flag into protected fields, then configures the shared image picker.
 * Through the print bridge, it reports mOrderId as the current parcel number and keeps the last
 * PrintAction it is handed.
 */
package com.velmebex.express.bigbar.keeper.issue.commit

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.velmebex.express.bigbar.keeper.issue.IssueCommitDataViewModel
import com.velmebex.express.bigbar.keeper.issue.IssueViewModel
import com.velmebex.express.common.vm.ViewModelFactory
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.driveout.TopFragmentDataHooker
import com.velmebex.express.parcel.data.FlagReasonReturn
import com.velmebex.express.permission.PermissionFragment
import com.velmebex.express.print.InterceptPrinterBridge
import com.velmebex.express.print.PrintAction
import com.velmebex.express.reimbursement.imagepicker.GlideImageLoader
import com.velmebex.express.update.R
import com.velmebex.widget.dialog.LoadingDialog
import com.lzy.imagepicker.ImagePicker

abstract class BaseIssueFragment : PermissionFragment(), TopFragmentDataHooker, InterceptPrinterBridge {

    /**
     * 问题件主VM
     */
    protected lateinit var mViewModel: IssueViewModel

    /**
     * 数据共享VM
     */
    private lateinit var mIssueCommitDataViewModel: IssueCommitDataViewModel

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
     * 选中的原因源头
     */
    protected var mReasonFrom: FlagReasonReturn? = null

    /**
     * 图片上传控件是否可见
     */
    protected var mIsShowUploadView = true

    /**
     * 最大图片选择数量
     */
    protected var mMaxImgCount = 3


    override fun onViewPrepared(rootView: View?, savedInstanceState: Bundle?) {
        mLoading = LoadingDialog(_mActivity).apply { setCancelable(false) }
        mViewModel = ViewModelProvider(this, ViewModelFactory()).get(IssueViewModel::class.java)
        // Activity scope lets every fragment of this activity share one instance; the field is
        // private, so subclasses see only the values copied below.
        mIssueCommitDataViewModel = ViewModelProvider(requireActivity()).get(IssueCommitDataViewModel::class.java)
        // Snapshot at view-preparation time: a missing order number becomes empty, the reasons and
        // reason source may remain null, and upload visibility defaults to true.
        mOrderId = mIssueCommitDataViewModel.mOrderId.value ?: ""
        mReason = mIssueCommitDataViewModel.mReason.value
        mRejectReason = mIssueCommitDataViewModel.mRejectReason.value
        mReasonFrom = mIssueCommitDataViewModel.mParcelFlagReason.value
        mIsShowUploadView = mIssueCommitDataViewModel.mIsShowUploadView.value ?: true
        initImagePicker()
    }

    /**
     * 初始化图片选择控件
     */
    private fun initImagePicker() {

        // Configures the process-wide ImagePicker singleton with the current mMaxImgCount as the
        // selection limit and cropping off.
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

        // For "Reason" the result is "* Reason": [0,1) colors the asterisk with color_fe00, index
        // 1 stays a plain space, and [2,8) gets color_3130; a null view is skipped.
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

        // No thread test is made; the result is true only when the activity is not finishing and
        // the fragment is attached, added and has a view.
        return if (_mActivity.isFinishing) {
            false
        } else !isDetached && isAdded && view != null
    }

    /**
     * 用于获取当前operateOrder 单号，打印相关
     *
     * @return 当前操作的pno
     */
    override fun latestPno(): String {
        // Returns the snapshot taken in onViewPrepared, so it is empty before that point or when
        // the shared model held no order number.
        return mOrderId
    }

    override fun printAction(printAction: PrintAction) {

        // Only stores the action; nothing in this class runs it.
        mPrintAction = printAction
    }
}
