/*
 * Runs the screen for rejecting an issue: it shows the order id and issue reason, lets the user
 * pick a reject reason from a list the view model loads, attach pack photos, add a note, and
 * submit. onViewPrepared fills the views, binds the listeners and observers, then asks for the
 * reject categories. selectedImages is shared by the image grid, the picker and preview results,
 * and the submit call. Submitting disables the OK button and shows the loading view; the upload
 * and commit observers undo this on failure, and commit success finishes the host activity.
 */
package com.velmebex.express.bigbar.keeper.issue.commit

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.Result
import com.velmebex.express.bigbar.ImageDisplayActivity
import com.velmebex.express.bigbar.adapter.ConfigListAdapter
import com.velmebex.express.bigbar.adapter.ConfigurableImageGridAdapter
import com.velmebex.express.common.vm.FlashResponseObserver
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.permission.toTakePhotoWithPermissionCheck
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import com.velmebex.view.click.clickWithTrigger
import kotlinx.android.synthetic.main.fragment_issue_reject_commit.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.support.v4.longToast
import org.jetbrains.anko.support.v4.toast

class IssueRejectCommitFragment : BaseIssueFragment() {

    /**
     * Shared with the grid adapter through setImages; picker results append to it, preview results
     * replace it, and submitting needs it to be non-empty.
     */
    private val selectedImages = ArrayList<ImageItem>()
    /**
     * Filled from the category result; it feeds both the reason dialog and the lookup that
     * preselects mRejectReason.
     */
    private val rejectReasons = ArrayList<ConfigItem>()

    override fun getLayoutRes(): Int =
        R.layout.fragment_issue_reject_commit

    /**
     * mReason must already be set, because initView dereferences it with !!.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        initView()
        bindListeners()
        mViewModel.getRejectCategory()
    }

    private fun bindListeners() {
        // Whether a reason is chosen is judged by the row text still equalling the placeholder
        // string, so only setting that text counts as a choice. The reason is checked before the
        // photos, and only when both checks pass is the commit sent.
        v_fragment_issue_reject_commit_ok.clickWithTrigger {
            when {
                v_fragment_issue_reject_commit_reason_detail.tvMiddle.text == getString(R.string.chooseRejectReason) -> {
                    toast(getString(R.string.issue_select_reject_reason))
                }
                selectedImages.isEmpty() -> {
                    toast(getString(R.string.issue_please_upload_pack_photo))
                }
                else -> {
                    submitRejectCommit()
                }
            }
        }
        v_fragment_issue_reject_commit_tb.back.setOnClickListener { pop() }
        v_fragment_issue_reject_commit_reason_detail.setOnClickListener {
            showRejectReasonDialog()
        }

        // When mRejectReason is already set and its id is in the loaded list, its text is shown
        // and the row is disabled so it cannot be changed. If the id is not found, the row stays
        // enabled with its text unchanged.
        mViewModel.mRejectConfigList.observe(this, Observer {
            when (it) {
                is Result.Success -> {
                    it.data?.let { configList ->
                        rejectReasons.addAll(configList)
                        mRejectReason?.let {
                            val hasReason =
                                rejectReasons.find { cItem -> cItem.id == mRejectReason!!.id }
                            hasReason?.let { reason ->
                                v_fragment_issue_reject_commit_reason_detail.tvMiddle.text =
                                    reason.text
                                v_fragment_issue_reject_commit_reason_detail.isEnabled = false
                            }
                        }
                    }
                }
                is Result.Error -> {
                    // An error without a message shows nothing.
                    it.exception.message?.let { err ->
                        longToast(err)
                    }
                }
                else -> {}
            }
        })

        // Upload success needs no handling here; on error or fail the submit state is undone so
        // the user can retry.
        mViewModel.mUploadImgResult.observe(this,object :FlashResponseObserver<ResponseData<*>,ResponseData<*>>(_mActivity){
            override fun successResponse(responseData: ResponseData<*>) {
            }

            override fun errorResponse(exception: Throwable) {
                mLoading.dismiss()
                v_fragment_issue_reject_commit_ok.isEnabled = true
                toast(R.string.uploadFailList)
            }

            override fun failResponse(data: ResponseData<*>?) {
                mLoading.dismiss()
                v_fragment_issue_reject_commit_ok.isEnabled = true
                toast(R.string.uploadFailList)
            }
        })

        // On success the host activity finishes. On error or fail the button is re-enabled after
        // the default handling, and onResponse dismisses the loading view for every result.
        mViewModel.mCommitResult.observe(this,object :FlashResponseObserver<ResponseData<*>,ResponseData<*>>(_mActivity){
            override fun successResponse(responseData: ResponseData<*>) {
                toast(getString(R.string.submitSuccess))
                _mActivity.finish()
            }

            override fun errorResponse(exception: Throwable) {
                super.errorResponse(exception)
                v_fragment_issue_reject_commit_ok.isEnabled = true
            }

            override fun failResponse(data: ResponseData<*>?) {
                super.failResponse(data)
                v_fragment_issue_reject_commit_ok.isEnabled = true
            }

            override fun onResponse(result: Result<ResponseData<*>, ResponseData<*>>) {
                super.onResponse(result)
                mLoading.dismiss()
            }
        })
    }

    @SuppressLint("InflateParams")
    private fun showRejectReasonDialog() {
        // The click handlers read this reference; it is set only after show returns, and that
        // happens before any click can arrive.
        var dialogRef: DialogInterface? = null
        val dialog = _mActivity.alert {
            // With no reasons, no custom view is set, so an empty dialog opens; it stays
            // cancelable per the check below.
            if (rejectReasons.isEmpty()) {
                return@alert
            }
            val chooseReasonView = LinearLayout.inflate(context, R.layout.choose_rejectreason_view, null)
            val adapter = ConfigListAdapter(rejectReasons)
            chooseReasonView.findViewById<ListView>(R.id.rejectReasonList).adapter = adapter
            chooseReasonView.findViewById<TextView>(R.id.cancelChoose).setOnClickListener {
                dialogRef?.dismiss()
            }
            // A row tap sets the row text, which passes the OK check, and stores mRejectReason,
            // which submitRejectCommit sends.
            chooseReasonView.findViewById<ListView>(R.id.rejectReasonList)
                .setOnItemClickListener { _, _, position, _ ->
                    v_fragment_issue_reject_commit_reason_detail.tvMiddle.text =
                        rejectReasons[position].text
                    mRejectReason = rejectReasons[position]
                    dialogRef?.dismiss()
                }
            customView = chooseReasonView
        }.show()
        // With reasons listed, the dialog is not cancelable and closes only through the cancel
        // view or a row tap.
        dialogRef = dialog
        (dialog as? AlertDialog)?.setCancelable(rejectReasons.isEmpty())
    }

    /**
     * The button is disabled and loading is shown before the call, so a double tap cannot send
     * twice; the observers restore both. The issue reason id is converted to Int and the reject
     * reason id is passed as nullable.
     */
    private fun submitRejectCommit() {
        v_fragment_issue_reject_commit_ok.isEnabled = false
        mLoading.show()
        mViewModel.otherAndRejectCommit(
            mIsShowUploadView,
            mOrderId,
            selectedImages,
            mReason!!.id.toInt(),
            v_fragment_issue_reject_commit_note_et.text.toString(),
            mRejectReason?.id
        )
    }

    /**
     * The grid adapter gets the shared selectedImages list and uses src_add for its add tile.
     */
    private fun initView() {
        v_fragment_issue_reject_commit_order_id.tvMiddle.text = mOrderId
        v_fragment_issue_reject_commit_reason.tvMiddle.text = mReason!!.text
        addPrefix(v_fragment_issue_reject_commit_reason_detail.tvName, getString(R.string.rejectReason))
        addPrefix(v_fragment_issue_reject_commit_upload_pack_photo, getString(R.string.issue_upload_pack_photo))

        v_fragment_issue_reject_commit_upload_pack_photo_rv.adapter = ConfigurableImageGridAdapter().apply {
            setImages(selectedImages)
            unSelectImgRes = R.drawable.src_add

        }
        (v_fragment_issue_reject_commit_upload_pack_photo_rv.adapter as ConfigurableImageGridAdapter).setOnItemClickListener(
            object : ConfigurableImageGridAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // An example of the limit: if mMaxImgCount were 9 with 3 images chosen, the
                    // picker allows 6 more.
                    if (position == ADD_ITEM_POSITION) {
                        ImagePicker.getInstance().selectLimit = mMaxImgCount - selectedImages.size

                        // The permission wrapper ends in toTakePhoto with this request code.
                        toTakePhotoWithPermissionCheck(REQUEST_CODE_TAKE_PHOTO
                        )
                    } else {
                        // Any other position opens the preview with the whole list and the tapped
                        // index; its result returns under REQUEST_CODE_IMAGE_DISPLAY.
                        val intent = Intent(_mActivity, ImageDisplayActivity::class.java)
                        intent.putExtra("extra_image_items", selectedImages)
                        intent.putExtra("selected_image_position", position)
                        intent.putExtra("extra_from_items", true)
                        startActivityForResult(intent, REQUEST_CODE_IMAGE_DISPLAY)
                    }
                }
            })
    }

    /**
     * Only delegates to the superclass.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * A result with no intent, for example a cancelled picker, is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) return
        // A missing, empty or differently typed picker list returns without touching the
        // selection.
        if (requestCode == REQUEST_CODE_TAKE_PHOTO && resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            // newly picked images are appended to the current selection
            val result = (data.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem>?)
                ?.takeIf { it.isNotEmpty() }
                    ?: return

            selectedImages.addAll(result)
            (v_fragment_issue_reject_commit_upload_pack_photo_rv.adapter as ConfigurableImageGridAdapter).setImages(
                selectedImages)

        } else if (requestCode == REQUEST_CODE_IMAGE_DISPLAY && resultCode == ImagePicker.RESULT_CODE_BACK) {
            // the preview returns the full, possibly edited, image list
            val result = (data.getSerializableExtra("extra_image_items")
                    as? ArrayList<ImageItem>?) ?: return
            // Clearing first matters because the preview returns the whole list. For example, with
            // 3 images and one deleted in the preview, 2 come back; appending instead would leave
            // 5.
            selectedImages.clear()
            selectedImages.addAll(result)
            (v_fragment_issue_reject_commit_upload_pack_photo_rv.adapter as ConfigurableImageGridAdapter).setImages(
                selectedImages)

        }
    }

    /**
     * The request code is passed through unchanged, so the result matches the
     * REQUEST_CODE_TAKE_PHOTO branch of onActivityResult.
     */
    override fun toTakePhoto(requestCode: Int) {
        val intent = Intent(_mActivity, ImageGridActivity::class.java)
        intent.putExtra("TAKE", true)
        startActivityForResult(intent, requestCode)
    }

    companion object {
        /**
         * Marks the add tile in the grid; it is not a real index into selectedImages.
         */
        private const val ADD_ITEM_POSITION = -1
        private const val MAX_UNSIGNED_SHORT = 65535
        /**
         * The two request codes tell the results apart; both fit in 16 bits, which fragment
         * request codes must.
         */
        private const val REQUEST_CODE_IMAGE_DISPLAY = 26521
        private const val REQUEST_CODE_TAKE_PHOTO = 60688
    }
}
