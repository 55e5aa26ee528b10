/*
 * The fragment gathers package photos through an image picker and a preview screen, then sends
 * them with the chosen reason code and a note to the view model. It keeps the photos in one list,
 * which is shared with the grid adapter. onViewPrepared runs initView before initViewListeners.
 * When uploads are off, initView hides the photo section and returns early. Submitting disables
 * the button and shows a loading dialog; the observers turn the button back on after a failure or
 * error, and a successful commit finishes the host activity. Picker and preview results come back
 * through onActivityResult, which either appends the picked images or replaces the list.
 */
package com.velmebex.express.bigbar.keeper.issue.commit

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.Result
import com.velmebex.express.bigbar.ImageDisplayActivity
import com.velmebex.express.bigbar.adapter.PickAdapter
import com.velmebex.express.common.vm.FlashResponseObserver
import com.velmebex.express.courier.R
import com.velmebex.express.permission.toTakePhotoWithPermissionCheck
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import com.velmebex.view.click.clickWithTrigger
import kotlinx.android.synthetic.main.fragment_issue_other_commit.*

/**
 * Submits an issue with the chosen reason, a note and, when required, package photos.
 */
class IssueOtherCommitFragment : BaseIssueFragment() {

    // The same list object is given to the PickAdapter and passed whole to the view model and the
    // preview intent, so it is always changed in place and never reassigned.
    private val selectedImages: ArrayList<ImageItem> = arrayListOf()

    private fun initViewListeners() {
        v_fragment_issue_other_commit_ok.clickWithTrigger {
            // Photos are required only when mIsShowUploadView is true; otherwise an empty list is
            // submitted.
            if (selectedImages.isEmpty() && mIsShowUploadView) {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.issue_please_upload_pack_photo),
                    Toast.LENGTH_SHORT
                ).show()
                return@clickWithTrigger
            }
            submitCommit()
        }
        v_fragment_issue_other_commit_tb.back.setOnClickListener {
            pop()
        }
        mViewModel.mUploadImgResult.observe(this,object :FlashResponseObserver<ResponseData<*>,ResponseData<*>>(_mActivity){
            override fun successResponse(responseData: ResponseData<*>) {

            }

            // After an upload error or failure, the loading dialog is dismissed and the button is
            // enabled again so the user can retry; a successful upload does nothing here.
            override fun errorResponse(exception: Throwable) {
                mLoading.dismiss()
                v_fragment_issue_other_commit_ok.apply { isEnabled = true }

                Toast.makeText(requireActivity(), R.string.uploadFailList,
                    Toast.LENGTH_SHORT).show()
            }
            override fun failResponse(data: ResponseData<*>?) {
                mLoading.dismiss()
                v_fragment_issue_other_commit_ok.apply { isEnabled = true }
                Toast.makeText(requireActivity(), R.string.uploadFailList,
                    Toast.LENGTH_SHORT).show()
            }
        })
        mViewModel.mCommitResult.observe(this,object:FlashResponseObserver<ResponseData<*>,ResponseData<*>>(_mActivity){
            override fun successResponse(responseData: ResponseData<*>) {
                Toast.makeText(requireActivity(), getString(R.string.submitSuccess), Toast.LENGTH_SHORT)
                        .show()
                _mActivity.finish()
            }
            override fun errorResponse(exception: Throwable) {
                super.errorResponse(exception)
                v_fragment_issue_other_commit_ok.apply { isEnabled = true }
            }

            override fun failResponse(data: ResponseData<*>?) {
                super.failResponse(data)
                v_fragment_issue_other_commit_ok.apply { isEnabled = true }
            }
            // Once the base handling has run, the loading dialog is dismissed for every commit
            // result.
            override fun onResponse(result: Result<ResponseData<*>, ResponseData<*>>) {
                super.onResponse(result)
                mLoading.dismiss()
            }
        })
    }

    private fun submitCommit() {
        // Disabling the button first blocks a second submit while the request runs; after a
        // successful commit it stays disabled because the activity finishes.
        v_fragment_issue_other_commit_ok.apply { isEnabled = false }
        mLoading.show()
        // This throws if mReason is null, and it throws NumberFormatException if the id text is
        // not a whole number.
        val firstClassRejectCode = mReason!!.id.toInt()
        val otherReason = v_fragment_issue_other_commit_other_note_et.text.toString()
        // mRejectReason may be null, and then null is passed as the last argument.
        mViewModel.otherAndRejectCommit(
            mIsShowUploadView, mOrderId, selectedImages, firstClassRejectCode, otherReason,
            mRejectReason?.id
        )
    }

    private fun initView() {
        v_fragment_issue_other_commit_order_id.tvMiddle.text = mOrderId
        v_fragment_issue_other_commit_reason.tvMiddle.text = mReason!!.text
        if (!mIsShowUploadView) {
            v_fragment_issue_other_commit_upload_pack_photo.visibility =
                View.GONE
            v_fragment_issue_other_commit_upload_pack_photo_rv.visibility =
                View.GONE
            return
        }
        addPrefix(v_fragment_issue_other_commit_upload_pack_photo, 
            getString(
                R.string.issue_upload_pack_photo
            )
        )
        v_fragment_issue_other_commit_upload_pack_photo_rv
                .run {
                    // The adapter holds the same selectedImages instance, so changes made in
                    // onActivityResult show up once images is assigned again.
                    adapter = PickAdapter().apply {
                        images = selectedImages
                        setUnSelectImgRes(R.drawable.src_add)
                    }
                    (adapter as PickAdapter).setOnItemClickListener(object :
                        PickAdapter.OnItemClickListener {
                        override fun onItemClick(view: View, position: Int) {
                            // Position -1 marks the add tile; every other position is an existing
                            // photo.
                            if (position == ADD_ITEM_POSITION) {
                                // The picker may only fill the remaining slots; for example, with
                                // mMaxImgCount 9 and 4 photos already chosen, the limit is 5.
                                ImagePicker.getInstance().selectLimit =
                                    mMaxImgCount - selectedImages.size
                                toTakePhotoWithPermissionCheck(REQUEST_TAKE_PHOTO
                                )
                            } else {
                                // Opens the preview with the full list and the tapped position;
                                // its result is handled under REQUEST_IMAGE_DISPLAY.
                                startActivityForResult(
                                    Intent(_mActivity, ImageDisplayActivity::class.java)
                                            .putExtra(
                                                "extra_image_items",
                                                selectedImages
                                            )
                                            .putExtra(
                                                "selected_image_position",
                                                position
                                            )
                                            .putExtra(
                                                "extra_from_items",
                                                true
                                            ),
                                    REQUEST_IMAGE_DISPLAY
                                )
                            }
                        }
                    })
                }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A null result intent, for example after a cancel, leaves the list unchanged.
        if (data != null) {
            if (requestCode == REQUEST_TAKE_PHOTO
                    && resultCode == ImagePicker.RESULT_CODE_ITEMS
            ) {
                val images = data.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem>
                if (images.isNullOrEmpty()) {
                    return
                }
                // New picks are appended, so images from several picker visits add up.
                selectedImages.addAll(images)
                (v_fragment_issue_other_commit_upload_pack_photo_rv.adapter as PickAdapter)
                        .apply { this.images = selectedImages }
            } else if (requestCode == REQUEST_IMAGE_DISPLAY
                    && resultCode == ImagePicker.RESULT_CODE_BACK
            ) {
                // The preview returns the edited list; it replaces the contents in place so that
                // the adapter's reference stays valid.
                val images = data.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem> ?: return
                selectedImages.run {
                    clear()
                    addAll(images)
                }
                (v_fragment_issue_other_commit_upload_pack_photo_rv.adapter as PickAdapter)
                        .apply { this.images = selectedImages }
            }
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        initView()
        initViewListeners()
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getLayoutRes(): Int = R.layout.fragment_issue_other_commit

    // Opens the grid picker with the "TAKE" extra set, and reuses the given request code so that
    // onActivityResult can match it.
    override fun toTakePhoto(requestCode: Int) {
        startActivityForResult(Intent(_mActivity, ImageGridActivity::class.java)
                .apply { putExtra("TAKE", true) }, requestCode)
    }

    companion object {
        private const val ADD_ITEM_POSITION = -1

        /**
         * onActivityResult compares these codes to tell a picker result from a preview result.
         */
        private const val REQUEST_TAKE_PHOTO = 0xED10
        private const val REQUEST_IMAGE_DISPLAY = 0x6799

        private const val LOW_16_BITS_MASK = 0xFFFF
    }
}
