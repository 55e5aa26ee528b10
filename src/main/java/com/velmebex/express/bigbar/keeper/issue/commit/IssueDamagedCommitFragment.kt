/*
 * Collects evidence for a damaged-parcel issue and submits it through the shared view model. When
 * the base fragment allows uploads, three image grids each have their own list field and
 * PickAdapter: one sheet photo, up to four packaging photos and up to three inner photos. Tapping
 * the add cell opens the picker and tapping a photo opens a preview, and onActivityResult merges
 * both kinds of result back into the matching list. The same branch loads reason tags from
 * configuration and tracks the chosen ones in selectedReasons, which judgeEnable combines with the
 * sync checkbox to enable or disable the submit button. initListeners validates the form before
 * submitCommit sends it, and two observers restore the button and loading dialog when a request
 * fails.
 */
package com.velmebex.express.bigbar.keeper.issue.commit

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.Result
import com.velmebex.express.bigbar.ImageDisplayActivity
import com.velmebex.express.bigbar.adapter.PickAdapter
import com.velmebex.express.common.vm.FlashResponseObserver
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.permission.toTakePhotoWithPermissionCheck
import com.velmebex.express.tipsoff.UnqualifiedPackageBody
import com.velmebex.widget.flowlayout.FlowLayout
import com.velmebex.widget.flowlayout.TagAdapter
import com.velmebex.widget.flowlayout.TagFlowLayout
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity

import com.velmebex.view.click.clickWithTrigger

import kotlinx.android.synthetic.main.fragment_issue_damaged_commit.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.anko.sdk25.coroutines.onCheckedChange

/**
 * Relies on the base fragment for mOrderId, mReason, mRejectReason, mIsShowUploadView, mViewModel
 * and mLoading, which this code reads but never assigns.
 */
class IssueDamagedCommitFragment : BaseIssueFragment() {

    /**
     * The sheet-photo grid's adapter is given this same list, and every result handler changes it
     * in place before assigning it to the adapter again.
     */
    private val uploadImages = ArrayList<ImageItem>() // 上传图片数据
    /**
     * Caps the sheet-photo picker: the picker is allowed limit minus current size, so with one
     * photo already chosen it gets 1 - 1 = 0.
     */
    private val uploadLimit = 1 // 上传图片数量

    private val packagingImages = ArrayList<ImageItem>() // 完好的打包图片数据
    /**
     * With two packaging photos already chosen, the next pick is allowed 4 - 2 = 2 more.
     */
    private val packagingLimit = 4 // 完好的打包图片数量

    private val detailsImages = ArrayList<ImageItem>() // 完好的包裹内分所图片数据
    /**
     * With one inner photo already chosen, the next pick is allowed 3 - 1 = 2 more.
     */
    private val detailsLimit = 3 // 完好的包裹内分所图片数量

    /**
     * A set, so a tag is held at most once; tag clicks toggle entries, and its ids go into the
     * submitted report body.
     */
    private val selectedReasons = mutableSetOf<ConfigItem>()


    override fun getLayoutRes() = R.layout.fragment_issue_damaged_commit

    /**
     * initView builds the grids and loads the tags before initListeners wires the submit button
     * and the result observers.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        initView()
        initListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Bundle key holding an Int that initView compares with 20 to choose the title of the
         * inner-photo section.
         */
        const val FRAGMENT_FROM_ARG = "fragment_from"

        /**
         * The position PickAdapter reports for its add cell; the click handlers treat any other
         * position as an index into the grid's image list.
         */
        private const val ADD_BUTTON_POSITION = -1
        private const val MAX_REQUEST_CODE = 65535

        /**
         * One preview request code per grid, so onActivityResult knows which list to replace when
         * a preview returns.
         */
        private const val REQUEST_CODE_DISPLAY_UPLOAD = 26521
        private const val REQUEST_CODE_DISPLAY_PACKAGING = 41692
        private const val REQUEST_CODE_DISPLAY_DETAILS = 21880


        /**
         * One pick request code per grid; each is passed through toTakePhotoWithPermissionCheck to
         * toTakePhoto and comes back in onActivityResult to choose which list gets the new photos.
         */
        private const val REQUEST_CODE_PICK_UPLOAD = 60688
        private const val REQUEST_CODE_PICK_PACKAGING = 6995
        private const val REQUEST_CODE_PICK_DETAILS = 10735
    }

    /**
     * 初始化RecyclerView数据，填空完后默认有一个add按钮
     */
    private fun initView() {
        // Without arguments the title keeps its layout text; with arguments but no entry, getInt
        // returns 0, so the second title is used.
        arguments?.let {
            val from = it.getInt(FRAGMENT_FROM_ARG)
            v_fragment_issue_parcel_packaging_details.tvName.text =
                if (from == 20) {
                    resources.getString(R.string.issue_pack_parcel_packaging_details)
                } else {
                    resources.getString(R.string.issue_pack_parcel_picture_inner)
                }
        }
        v_fragment_issue_other_commit_order_id.tvMiddle.text = mOrderId
        // mReason must already be set when the view is prepared; a null value throws here, and
        // submitCommit repeats the same assumption.
        v_fragment_issue_other_commit_reason.tvMiddle.text = mReason!!.text
        // When uploads are hidden, all the grid and tag setup below is skipped, so selectedReasons
        // stays empty and the report body carries no reason ids.
        if (!mIsShowUploadView) {
            v_fragment_issue_other_commit_upload_pack_photo.visibility = View.GONE
            v_fragment_issue_other_commit_upload_pack_photo_rv.visibility = View.GONE
        } else {
            addPrefix(v_fragment_issue_other_commit_upload_pack_photo,
                getString(R.string.issue_pack_sheet_information))
            v_fragment_issue_other_commit_upload_pack_photo_rv
                .run {
                    // Each grid gets its own adapter sized by its limit and bound to its own list,
                    // so the three groups of photos never mix.
                    val uploadAdapter = PickAdapter(uploadLimit)
                    uploadAdapter.images = uploadImages
                    uploadAdapter.setUnSelectImgRes(R.drawable.src_add)
                    this.adapter = uploadAdapter
                }

            v_fragment_issue_before_parcel_packaging_rv.run {
                val packagingAdapter = PickAdapter(packagingLimit)
                packagingAdapter.images = packagingImages
                packagingAdapter.setUnSelectImgRes(R.drawable.src_add)
                this.adapter = packagingAdapter
            }
            v_fragment_issue_before_parcel_packaging_details_rv.run {
                val packagingDetailsAdapter = PickAdapter(detailsLimit)
                packagingDetailsAdapter.images = detailsImages
                packagingDetailsAdapter.setUnSelectImgRes(R.drawable.src_add)
                this.adapter = packagingDetailsAdapter
            }

            // Each adapter is cast back from the RecyclerView, so these casts depend on the
            // adapters assigned just above.
            v_fragment_issue_other_commit_upload_pack_photo_rv
                .run {
                    (this.adapter as PickAdapter).run {
                        this.setOnItemClickListener(object : PickAdapter.OnItemClickListener {
                            override fun onItemClick(view: View, pos: Int) {
                                when (pos) {
                                    ADD_BUTTON_POSITION -> {
                                        // 添加
                                        ImagePicker.getInstance().selectLimit = uploadLimit - uploadImages.size
                                        toTakePhotoWithPermissionCheck(REQUEST_CODE_PICK_UPLOAD)
                                    }
                                    else -> {
                                        // 预览
                                        val intent = Intent(_mActivity, ImageDisplayActivity::class.java)
                                        // The preview gets the whole list plus the tapped index,
                                        // and its result comes back under the display code to
                                        // replace the list.
                                        intent.putExtra("extra_image_items", uploadImages)
                                        intent.putExtra("selected_image_position", pos)
                                        intent.putExtra("extra_from_items", true)
                                        startActivityForResult(intent, REQUEST_CODE_DISPLAY_UPLOAD)

                                    }
                                }
                            }
                        })
                    }
                }

            v_fragment_issue_before_parcel_packaging_rv.run {
                (this.adapter as PickAdapter).run {
                    this.setOnItemClickListener(object : PickAdapter.OnItemClickListener {
                        override fun onItemClick(view: View, pos: Int) {
                            when (pos) {
                                ADD_BUTTON_POSITION -> {
                                    // 添加
                                    ImagePicker.getInstance().selectLimit = packagingLimit - packagingImages.size
                                    toTakePhotoWithPermissionCheck(REQUEST_CODE_PICK_PACKAGING)
                                }
                                else -> {
                                    // 预览
                                    val intent = Intent(_mActivity, ImageDisplayActivity::class.java)
                                    intent.putExtra("extra_image_items",
                                            packagingImages)
                                    intent.putExtra("selected_image_position", pos)
                                    intent.putExtra("extra_from_items", true)
                                    startActivityForResult(intent,
                                            REQUEST_CODE_DISPLAY_PACKAGING)
                                }
                            }
                        }
                    })
                }
            }

            v_fragment_issue_before_parcel_packaging_details_rv
                .run {
                    (this.adapter as PickAdapter).run {
                        this.setOnItemClickListener(object : PickAdapter.OnItemClickListener {
                            override fun onItemClick(view: View, pos: Int) {
                                when (pos) {
                                    ADD_BUTTON_POSITION -> {
                                        // 添加
                                        ImagePicker.getInstance().selectLimit = detailsLimit - detailsImages.size
                                        toTakePhotoWithPermissionCheck(REQUEST_CODE_PICK_DETAILS)
                                    }
                                    else -> {
                                        // 预览
                                        val intent = Intent(_mActivity, ImageDisplayActivity::class.java)
                                        intent.putExtra("extra_image_items",
                                                detailsImages)
                                        intent.putExtra("selected_image_position", pos)
                                        intent.putExtra("extra_from_items", true)
                                        startActivityForResult(intent,
                                                REQUEST_CODE_DISPLAY_DETAILS)
                                    }
                                }
                            }
                        })
                    }
                }

            // The block runs only while the fragment is at least resumed and suspends if it is
            // paused, so the tag setup waits until the screen is shown.
            lifecycleScope.launchWhenResumed {
                var list =
                    DeliveryHelper.deliveryService.getConfigItem("violate_reason_type_category")
                // If the configuration store returns nothing, the database is refreshed on the IO
                // dispatcher and the lookup runs once more; a second empty result is not retried.
                if (list == null || list.isEmpty()) {
                    withContext(Dispatchers.IO) {
                        ConfigurationReader.instance().refreshDb()
                    }
                    list = DeliveryHelper.deliveryService.getConfigItem("violate_reason_type_category")
                }
                // When the lookup is still null, no tag adapter is set and the tag list shows
                // nothing.
                list?.let { l ->
                    tagList?.adapter =
                        object : TagAdapter<Any>(l) {
                            override fun getView(
                                parent: FlowLayout,
                                position: Int,
                                t: Any
                            ): View {
                                // Each tag is a fresh TextView inflated without a parent, showing
                                // the ConfigItem text.
                                val tv = View.inflate(
                                    context,
                                    R.layout.textview_mark,
                                    null
                                ) as TextView
                                tv.text = (t as ConfigItem).text
                                return tv
                            }
                        }
                }

                // Changing the sync checkbox re-runs judgeEnable, because the selected reasons
                // matter only while it is checked.
                _synchronize_report.onCheckedChange { _, _ ->
                    judgeEnable()
                }

                tagList.run {
                    // Allows every loaded tag to be selected at once; the count is 0 when the
                    // lookup returned null.
                    setMaxSelectCount(list?.size ?: 0)
                    setOnTagClickListener(object : TagFlowLayout.OnTagClickListener {
                        override fun onTagClick(view: View, position: Int, parent: FlowLayout) {
                            // Positions match indices in list because the tag adapter was built
                            // from that same list; clicking a tag again removes it from
                            // selectedReasons.
                            val item = list!![position]
                            if (selectedReasons.contains(item)) {
                                selectedReasons.remove(item)
                            } else {
                                selectedReasons.add(item)
                            }
                            judgeEnable()
                        }
                    })
                }
            }
        }
    }

    /**
     * Enabled when the checkbox is unchecked, or when it is checked and at least one reason is
     * selected; for example, checked with zero reasons gives false. The failure observers and
     * submitCommit also set this button directly.
     */
    fun judgeEnable() {
        v_fragment_issue_other_commit_ok.isEnabled =
            !_synchronize_report.isChecked ||
                    (_synchronize_report.isChecked && selectedReasons.isNotEmpty())
    }

    /**
     * Pick results are appended to a grid's list, while preview results replace it; any other code
     * pair is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with no Intent, such as a cancelled pick, leaves every list unchanged.
        if (data == null) {
            return
        }
        if (requestCode == REQUEST_CODE_PICK_UPLOAD && resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            val images = data.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem>
            // An empty or missing pick result is ignored rather than clearing the grid.
            if (images == null || images.isEmpty()) {
                return
            }
            // Appends, so a packaging grid with 1 photo plus a pick of 3 (limit 4 - 1) ends with
            // 4.
            uploadImages.addAll(images)
            v_fragment_issue_other_commit_upload_pack_photo_rv
                .run {
                    (this.adapter as PickAdapter).run { this.images = uploadImages }
                }
        } else if (requestCode == REQUEST_CODE_PICK_PACKAGING && resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            val images = data.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem>
            if (images == null || images.isEmpty()) {
                return
            }
            packagingImages.addAll(images)
            v_fragment_issue_before_parcel_packaging_rv.run {
                (this.adapter as PickAdapter).run { this.images = packagingImages }
            }
        } else if (requestCode == REQUEST_CODE_PICK_DETAILS && resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            val images = data.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem>
            if (images == null || images.isEmpty()) {
                return
            }
            detailsImages.addAll(images)
            v_fragment_issue_before_parcel_packaging_details_rv
                .run {
                    (this.adapter as PickAdapter).run { this.images = detailsImages }
                }
        } else if (requestCode == REQUEST_CODE_DISPLAY_UPLOAD && resultCode == ImagePicker.RESULT_CODE_BACK) {
            // A preview result with no list is ignored, but an empty list is accepted and clears
            // the grid.
            val images = data.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem>
            if (images == null) {
                return
            }
            // Clearing first lets photos removed in the preview disappear instead of being kept
            // alongside the returned list.
            uploadImages.clear()
            uploadImages.addAll(images)
            v_fragment_issue_other_commit_upload_pack_photo_rv
                .run {
                    (this.adapter as PickAdapter).run { this.images = uploadImages }
                }
        } else if (requestCode == REQUEST_CODE_DISPLAY_PACKAGING && resultCode == ImagePicker.RESULT_CODE_BACK) {
            val images = data.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem>
            if (images == null) {
                return
            }
            packagingImages.clear()
            packagingImages.addAll(images)
            v_fragment_issue_before_parcel_packaging_rv
                .run {
                    (this.adapter as PickAdapter).run { this.images = packagingImages }
                }
        } else if (requestCode == REQUEST_CODE_DISPLAY_DETAILS && resultCode == ImagePicker.RESULT_CODE_BACK) {
            val images = data.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem>
            if (images == null) {
                return
            }
            detailsImages.clear()
            detailsImages.addAll(images)
            v_fragment_issue_before_parcel_packaging_details_rv
                .run {
                    (this.adapter as PickAdapter).run { this.images = detailsImages }
                }
        }
    }

    /**
     * 监听
     */
    private fun initListeners() {
        // Checks run in order and the first failure shows a toast: photos (only when uploads are
        // shown), then an empty note, then a note shorter than 20 characters, so a 19-character
        // note is rejected and 20 passes.
        v_fragment_issue_other_commit_ok.clickWithTrigger {
            // When uploads are shown, each of the three grids needs at least one photo; one empty
            // grid is enough to block submission.
            if ((uploadImages.isEmpty() || packagingImages.isEmpty() || detailsImages.isEmpty()) && mIsShowUploadView) {
                // 请上传封包花单照片
                val msg = getString(R.string.issue_please_upload_pack_photo)
                Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
            } else if (v_fragment_issue_other_commit_other_note_et.text.isNullOrEmpty()) {
                // 备注不能为空
                val msg = getString(R.string.issue_torn_commit_note_empty)
                Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
            } else if (v_fragment_issue_other_commit_other_note_et.text.length < 20) {
                // 备注至少20字
                val msg = getString(R.string.issue_torn_commit_note_least_length_20)
                Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
            } else {
                // Only reached when every check passes; judgeEnable does not run here, it only
                // controls whether the button can be tapped.
                submitCommit()
            }
        }
        v_fragment_issue_other_commit_tb.back.setOnClickListener {
            pop()
        }

        // Upload success needs no action here; failure and error dismiss the loading dialog,
        // re-enable submit and show the upload-failed toast.
        mViewModel.mUploadImgResult.observe(this, object : FlashResponseObserver<ResponseData<*>, ResponseData<*>>(_mActivity) {
            override fun successResponse(responseData: ResponseData<*>) {

            }

            override fun failResponse(data: ResponseData<*>?) {
                mLoading.dismiss()
                v_fragment_issue_other_commit_ok.isEnabled = true
                Toast.makeText(requireActivity(), R.string.uploadFailList, Toast.LENGTH_SHORT).show()
            }

            override fun errorResponse(exception: Throwable) {
                mLoading.dismiss()
                v_fragment_issue_other_commit_ok.isEnabled = true
                Toast.makeText(requireActivity(), R.string.uploadFailList, Toast.LENGTH_SHORT).show()
            }
        })
        // Commit success shows a toast and finishes the host activity; failure and error run the
        // base handling and then re-enable submit.
        mViewModel.mCommitResult.observe(this, object : FlashResponseObserver<ResponseData<*>, ResponseData<*>>(_mActivity) {
            override fun successResponse(responseData: ResponseData<*>) {
                // 提交成功
                val msg = getString(R.string.submitSuccess)
                Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
                _mActivity.finish()
            }

            override fun errorResponse(exception: Throwable) {
                super.errorResponse(exception)
                v_fragment_issue_other_commit_ok
                    .isEnabled = true
            }

            override fun failResponse(data: ResponseData<*>?) {
                super.failResponse(data)
                v_fragment_issue_other_commit_ok
                    .isEnabled = true
            }

            // The loading dialog is dismissed after the base observer has handled the result,
            // whatever the outcome.
            override fun onResponse(result: Result<ResponseData<*>, ResponseData<*>>) {
                super.onResponse(result)
                mLoading.dismiss()
            }
        })
    }

    /**
     * 提交信息
     */
    private fun submitCommit() {
        // Disabling before the request blocks a second tap while it runs; only the failure paths
        // of the two observers turn the button back on.
        v_fragment_issue_other_commit_ok.isEnabled = false
        mLoading.show()
        // Sends all three lists even when uploads are hidden and the lists are empty; the reject
        // reason id may be null, and the reason ids follow selection order because mutableSetOf
        // keeps insertion order.
        mViewModel.mIssueDamagedCommit(
                mIsShowUploadView,
                mOrderId,
                uploadImages, packagingImages, detailsImages,
                mReason!!.id.toInt(),
                v_fragment_issue_other_commit_other_note_et.text.toString(),
                mRejectReason?.id,
                _synchronize_report.isChecked,
                UnqualifiedPackageBody(
                    mOrderId, selectedReasons.map { it.id.toInt() }, _comment.text.toString()))

    }

    /**
     * Reached through toTakePhotoWithPermissionCheck; the request code passed in is reused, so the
     * picker's result arrives in onActivityResult under the grid's pick code.
     */
    override fun toTakePhoto(requestCode: Int) {
        val intent = Intent(_mActivity, ImageGridActivity::class.java)
        intent.putExtra("TAKE", true)
        startActivityForResult(intent, requestCode)
    }
}
