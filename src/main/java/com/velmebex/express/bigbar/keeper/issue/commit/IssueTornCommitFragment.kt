/*
 * Collects photos, a note, optional violation tags and a packaging material for a damaged-parcel
 * issue, and submits them through mViewModel.tornCommit. Photos are held in four lists (shipping
 * sheet, packaging, packaging details and after-packing), and each list is bound to its own
 * PickAdapter. Tapping an add tile opens the camera picker, tapping a photo opens
 * ImageDisplayActivity, and onActivityResult matches the request code to append to or replace the
 * right list. initView also preloads photos already on the reason record, and a coroutine loads
 * the violation tags and the material preset. The OK button checks every input, then disables
 * itself and shows mLoading; the two LiveData observers re-enable it on failure, and the commit
 * observer finishes the activity on success.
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
import com.velmebex.express.parcel.data.QuickKey
import com.velmebex.express.permission.toTakePhotoWithPermissionCheck
import com.velmebex.express.static_resource_lib.MaterialData
import com.velmebex.express.tipsoff.UnqualifiedPackageBody
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.weight.MaterialDialog
import com.velmebex.widget.flowlayout.FlowLayout
import com.velmebex.widget.flowlayout.TagAdapter
import com.velmebex.widget.flowlayout.TagFlowLayout
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import com.velmebex.view.click.clickWithTrigger
import kotlinx.android.synthetic.main.fragment_issue_torn_commit.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.sdk25.coroutines.onCheckedChange

class IssueTornCommitFragment : BaseIssueFragment() {

    companion object {
        /**
         * PickAdapter reports a tap on its add tile as this position. Any other position is passed
         * to ImageDisplayActivity as the selected index.
         */
        private const val ADD_POSITION = -1
        /**
         * Ceiling for the request codes below: fragments only accept request codes that fit in the
         * lower 16 bits, and every code here stays under this value.
         */
        private const val REQUEST_CODE_MAX = 0xFFFF

        /**
         * Picker request codes, one per photo group. onActivityResult accepts them only together
         * with ImagePicker.RESULT_CODE_ITEMS, and it appends the returned items to the group.
         */
        private const val REQUEST_PICK_SHEET = 27745
        private const val REQUEST_PICK_PACKAGING = 6995
        private const val REQUEST_PICK_PACKAGING_DETAILS = 10735
        private const val REQUEST_PICK_AFTER = 46266

        /**
         * Viewer request codes, one per group. With RESULT_CODE_BACK, the list the viewer returns
         * replaces the group, so a shorter returned list shrinks the group.
         */
        private const val REQUEST_DISPLAY_SHEET = 1514
        private const val REQUEST_DISPLAY_PACKAGING = 41692
        private const val REQUEST_DISPLAY_PACKAGING_DETAILS = 21880
        private const val REQUEST_DISPLAY_AFTER = 58691

    }

    /**
     * Each max count is passed to that group's PickAdapter and is also used to set the picker's
     * selectLimit, which is the max count minus the current size.
     */
    private val sheetImages = ArrayList<ImageItem>()
    private val sheetMaxCount = 1
    /**
     * For example, with 1 of 4 packaging photos taken, tapping the add tile sets selectLimit to 4
     * - 1 = 3.
     */
    private val packagingImages = ArrayList<ImageItem>()
    private val packagingMaxCount = 4
    private val packagingDetailImages = ArrayList<ImageItem>()
    private val packagingDetailMaxCount = 3
    /**
     * After-packing photos have no cap in this class. Their picker limit is counted against
     * mMaxImgCount, and their adapter is built with PickAdapter's no-argument constructor.
     */
    private val afterImages = ArrayList<ImageItem>()
    /**
     * Holds the tags toggled in tagList. The linked set keeps them in tap order and never holds
     * one twice, and submitTornCommit sends their ids in that order.
     */
    private val selectedTags = linkedSetOf<ConfigItem>()
    /**
     * Holds the chosen packaging material. Null means nothing has been chosen, which blocks
     * submission; a materialId of -1 marks the built-in "no material needed" entry.
     */
    var mMaterialData: MaterialData? = null

    /**
     * Markers searched for inside each preloaded image's object_url. A match sorts the image into
     * the sheet, packaging or packaging-detail group.
     */
    private val prefixParcelNo = "HEADPNO-"
    private val prefixAround = "HEADAROUND-"
    private val prefixDetail = "HEADDETAIL-"

    override fun getLayoutRes() = R.layout.fragment_issue_torn_commit

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        initView()
        initListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun initListeners() {
        // The checks run in a fixed order, and the first failure shows its toast and stops. The
        // order is: all three before-groups filled, after photos when they are required, a
        // material chosen, then a note of at least 20 characters.
        v_fragment_issue_torn_commit_ok.clickWithTrigger {
            if (sheetImages.isNotEmpty() && packagingImages.isNotEmpty() && packagingDetailImages.isNotEmpty()) {
                val userInfo = UserDataServiceFileImpl.instance.userInfo
                // After photos are optional only when there is no user, or the user is a hub, and
                // the reason does not have damaged_enabled set to true. For example, a hub user on
                // a reason with damaged_enabled true must still add after photos.
                val isHideAfterUI =
                    ((userInfo == null || userInfo.isHub()))
                            && (mReasonFrom?.damaged_enabled != true)
                if (!isHideAfterUI) {
                    if (afterImages.isEmpty()) {
                        Toast.makeText(requireActivity(), getString(R.string.issue_please_upload_pack_after_photo), Toast.LENGTH_SHORT).show()
                        return@clickWithTrigger
                    }
                }
                if (mMaterialData == null) {
                    Toast.makeText(requireActivity(), getString(R.string.please_choose_parcel), Toast.LENGTH_SHORT).show()
                    return@clickWithTrigger
                }
                if (v_fragment_issue_torn_commit_note_et.text.isNullOrEmpty()) {
                    //头包补充说明为空
                    Toast.makeText(requireActivity(), getString(R.string.issue_torn_commit_note_empty), Toast.LENGTH_SHORT).show()
                    return@clickWithTrigger
                }
                // The length counts every character of the raw text, so spaces count toward the
                // 20.
                if (v_fragment_issue_torn_commit_note_et.text.length < 20) {
                    Toast.makeText(requireActivity(), getString(R.string.issue_torn_commit_note_least_length_20), Toast.LENGTH_SHORT).show()
                    return@clickWithTrigger
                }
                submitTornCommit()

            } else {
                Toast.makeText(requireActivity(), getString(R.string.issue_please_upload_pack_photo), Toast.LENGTH_SHORT).show()
            }
        }
        // Back calls pop() and submits nothing.
        v_fragment_issue_torn_commit_tb.back.setOnClickListener { pop() }

        // When an upload fails, this observer dismisses the loading dialog and re-enables the OK
        // button so the user can try again. A successful upload does nothing here.
        mViewModel.mUploadImgResult.observe(this, object : FlashResponseObserver<ResponseData<*>, ResponseData<*>>(_mActivity) {
            override fun errorResponse(exception: Throwable) {
                mLoading.dismiss()
                v_fragment_issue_torn_commit_ok.isEnabled = true
                Toast.makeText(requireActivity(), R.string.uploadFailList, Toast.LENGTH_SHORT).show()

            }

            override fun failResponse(data: ResponseData<*>?) {
                mLoading.dismiss()
                v_fragment_issue_torn_commit_ok.isEnabled = true
                Toast.makeText(requireActivity(), R.string.uploadFailList, Toast.LENGTH_SHORT).show()
            }

            override fun successResponse(responseData: ResponseData<*>) {

            }
        })
        // Unlike the upload observer, this one dismisses the loading dialog in onResponse. Its
        // failure branches only re-enable the button after the base class has handled the failure.
        mViewModel.mCommitResult.observe(this, object : FlashResponseObserver<ResponseData<*>, ResponseData<*>>(_mActivity) {
            override fun errorResponse(exception: Throwable) {
                super.errorResponse(exception)
                v_fragment_issue_torn_commit_ok.isEnabled = true
            }

            override fun failResponse(data: ResponseData<*>?) {
                super.failResponse(data)
                v_fragment_issue_torn_commit_ok.isEnabled = true
            }

            override fun onResponse(result: Result<ResponseData<*>, ResponseData<*>>) {
                super.onResponse(result)
                mLoading.dismiss()
            }

            // On success it closes the whole host activity, not just this fragment.
            override fun successResponse(responseData: ResponseData<*>) {
                Toast.makeText(requireActivity(), getString(R.string.issue_submit_torn_success), Toast.LENGTH_SHORT).show()
                _mActivity.finish()
            }

        })
    }

    /**
     * The button is disabled before the call so it can't be pressed twice; it stays disabled until
     * an observer re-enables it after a failure. mReason must be non-null here, or the !! throws.
     */
    private fun submitTornCommit() {
        v_fragment_issue_torn_commit_ok.isEnabled = false
        mLoading.show()
        // The last two arguments encode the material. Id 5 gives (5, true), and the -1 "no
        // material needed" entry gives (null, false). Tag ids come from selectedTags in tap order,
        // and the unqualified-package body also carries the order id and the comment text.
        mViewModel.tornCommit(
            mIsShowUploadView,
            mOrderId,
            sheetImages,
            packagingImages,
            packagingDetailImages,
            afterImages,
            mReason!!.id.toInt(),
            v_fragment_issue_torn_commit_note_et.text.toString(),
            mRejectReason?.id,
            mReasonFrom?.damaged_enabled,
            mReasonFrom?.parcel_route_id,
            _synchronize_report.isChecked,
            UnqualifiedPackageBody(mOrderId, selectedTags.map { it.id.toInt() }, _comment.text.toString()),
            mMaterialData?.takeIf { it.materialId != -1 }?.materialId,
            when {
                mMaterialData?.materialId == null -> null
                // Any real material id gives true; only -1 falls through to false.
                mMaterialData?.materialId != -1 -> true
                else -> false
            }
        )
    }

    private fun initView() {
        // When the reason carries damaged_enabled images, this block and the next two split
        // image_list by URL marker into the three before-groups. Each image is wrapped as a
        // QuickKey holding its URL as path and its object key. Every object_url must be non-null,
        // or the !! throws.
        mReasonFrom?.apply {
            if (damaged_enabled && image_list != null) {
                image_list.filter { it.object_url!!.contains(prefixParcelNo) }.run {
                    sheetImages.addAll(
                        map { imageItem ->
                            return@map QuickKey().apply {
                                path = imageItem.object_url
                                objectKey = imageItem.object_key
                            }
                        }
                    )
                    // This labels the after section whenever preloaded images are present,
                    // whatever the user check further down decides.
                    v_fragment_issue_torn_commit_pack_after.run {
                        addPrefix(this, getString(R.string.issue_pack_after))
                    }
                }
            }
        }

        mReasonFrom?.apply {
            if (damaged_enabled && image_list != null) {
                image_list.filter { it.object_url!!.contains(prefixAround) }.run {
                    packagingImages.addAll(
                        map { image ->
                            return@map QuickKey().apply {
                                path = image.object_url
                                objectKey = image.object_key
                            }
                        }
                    )
                    v_fragment_issue_torn_commit_pack_after.run {
                        addPrefix(this, getString(R.string.issue_pack_after))
                    }
                }
            }
        }

        mReasonFrom?.apply {
            if (damaged_enabled && image_list != null) {
                image_list.filter { it.object_url!!.contains(prefixDetail) }.run {
                    packagingDetailImages.addAll(
                        map { image ->
                            return@map QuickKey().apply {
                                path = image.object_url
                                objectKey = image.object_key
                            }
                        }
                    )
                    v_fragment_issue_torn_commit_pack_after.run {
                        addPrefix(this, getString(R.string.issue_pack_after))
                    }
                }
            }
        }

        // mReason must be non-null here as well.
        v_fragment_issue_torn_commit_order_id.tvMiddle.text = mOrderId
        v_fragment_issue_torn_commit_reason.tvMiddle.text = mReason!!.text

        addPrefix(v_fragment_issue_before_sheet_information, getString(R.string.issue_pack_before_sheet_information))
        addPrefix(v_fragment_issue_before_parcel_packaging, getString(R.string.issue_pack_before_parcel_packaging))
        addPrefix(v_fragment_issue_before_parcel_packaging_details, getString(R.string.issue_pack_before_parcel_packaging_details))
        addPrefix(v_fragment_issue_torn_commit_note, getString(R.string.note))
        // Here only the user decides whether the after section gets its label; damaged_enabled is
        // not checked, unlike in the OK button handler.
        val userInfo = UserDataServiceFileImpl.instance.userInfo
        val isHideAfterUI = (userInfo == null || userInfo.isHub())
        if (!isHideAfterUI) {
            addPrefix(v_fragment_issue_torn_commit_pack_after, getString(R.string.issue_pack_after))
        }


        // Only groups filled from the reason record are switched to read-only display mode. The
        // after group below is never switched.
        v_fragment_issue_before_sheet_information_rv.adapter = PickAdapter(sheetMaxCount).apply {
            mReasonFrom?.apply {
                if (damaged_enabled && image_list != null) {
                    setIsEditable(false)
                    setIsDisplay(true)
                }
            }
            setImages(sheetImages)
            setUnSelectImgRes(R.drawable.src_add)
        }
        v_fragment_issue_before_parcel_packaging_rv.adapter = PickAdapter(packagingMaxCount).apply {
            mReasonFrom?.apply {
                if (damaged_enabled && image_list != null) {
                    setIsEditable(false)
                    setIsDisplay(true)
                }
            }
            setImages(packagingImages)
            setUnSelectImgRes(R.drawable.src_add)
        }
        v_fragment_issue_before_parcel_packaging_details_rv.adapter = PickAdapter(packagingDetailMaxCount).apply {
            mReasonFrom?.apply {
                if (damaged_enabled && image_list != null) {
                    setIsEditable(false)
                    setIsDisplay(true)
                }
            }
            setImages(packagingDetailImages)
            setUnSelectImgRes(R.drawable.src_add)
        }
        // The after group uses a different add drawable and has no preloaded images.
        v_fragment_issue_torn_commit_pack_after_rv.adapter = PickAdapter().apply {
            setImages(afterImages)
            setUnSelectImgRes(R.drawable.dst_add)
        }


        (v_fragment_issue_before_sheet_information_rv.adapter as PickAdapter).setOnItemClickListener(object : PickAdapter.OnItemClickListener {
            // On the add tile, the picker is limited to the free slots and a photo is requested
            // under this group's pick code. Tapping a photo instead opens the viewer on this
            // group's list at the tapped index.
            override fun onItemClick(view: View, position: Int) {
                if (position == ADD_POSITION) {
                    val n = sheetMaxCount
                    ImagePicker.getInstance().selectLimit = n - sheetImages.size
                    toTakePhotoWithPermissionCheck(REQUEST_PICK_SHEET)
                } else {
                    //display sheetImages
                    startActivityForResult(Intent(_mActivity, ImageDisplayActivity::class.java)
                            .putExtra("extra_image_items", sheetImages)
                            .putExtra("selected_image_position", position)
                            .putExtra("extra_from_items", true)
                        , REQUEST_DISPLAY_SHEET)
                }
            }

        });
        (v_fragment_issue_before_parcel_packaging_rv.adapter as PickAdapter).setOnItemClickListener(object : PickAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                if (position == ADD_POSITION) {
                    val n = packagingMaxCount
                    ImagePicker.getInstance().selectLimit = n - packagingImages.size
                    toTakePhotoWithPermissionCheck(REQUEST_PICK_PACKAGING)
                } else {
                    //display packagingImages
                    startActivityForResult(Intent(_mActivity, ImageDisplayActivity::class.java)
                            .putExtra("extra_image_items", packagingImages)
                            .putExtra("selected_image_position", position)
                            .putExtra("extra_from_items", true)
                        , REQUEST_DISPLAY_PACKAGING)
                }
            }
        });
        (v_fragment_issue_before_parcel_packaging_details_rv.adapter as PickAdapter).setOnItemClickListener(object : PickAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                if (position == ADD_POSITION) {
                    val n = packagingDetailMaxCount
                    ImagePicker.getInstance().selectLimit = n - packagingDetailImages.size
                    toTakePhotoWithPermissionCheck(REQUEST_PICK_PACKAGING_DETAILS)
                } else {
                    //display packagingDetailImages
                    startActivityForResult(Intent(_mActivity, ImageDisplayActivity::class.java)
                            .putExtra("extra_image_items", packagingDetailImages)
                            .putExtra("selected_image_position", position)
                            .putExtra("extra_from_items", true)
                        , REQUEST_DISPLAY_PACKAGING_DETAILS)
                }
            }
        });

        (v_fragment_issue_torn_commit_pack_after_rv.adapter as PickAdapter).setOnItemClickListener(object : PickAdapter.OnItemClickListener {
            // Same flow as the other groups, but the free slots are counted against mMaxImgCount.
            override fun onItemClick(view: View, position: Int) {
                if (position == ADD_POSITION) {
                    val n = mMaxImgCount
                    ImagePicker.getInstance().selectLimit = n - afterImages.size
                    toTakePhotoWithPermissionCheck(REQUEST_PICK_AFTER)
                } else {
                    //display afterImages
                    startActivityForResult(Intent(_mActivity, ImageDisplayActivity::class.java)
                            .putExtra("extra_image_items", afterImages)
                            .putExtra("selected_image_position", position)
                            .putExtra("extra_from_items", true)
                        , REQUEST_DISPLAY_AFTER)
                }
            }
        });
        // Ticking or unticking synchronize-report rechecks whether the OK button may be enabled.
        _synchronize_report.onCheckedChange { _, _ -> judgeEnable() }

        // Runs once the fragment is created. The config and material lookups happen here, and the
        // view updates in this block run on lifecycleScope's main dispatcher.
        lifecycleScope.launchWhenCreated {
            val deliveryService = DeliveryHelper.getDeliveryService()
            var violateTypes = deliveryService.getConfigItem("violate_reason_type_category")
            // A missing or empty category triggers one refresh of the configuration database off
            // the main thread, followed by a single re-read; there is no further retry.
            if (violateTypes.isNullOrEmpty()) {
                withContext(Dispatchers.IO) {
                    ConfigurationReader.instance().refreshDb()
                }
                violateTypes = DeliveryHelper.getDeliveryService().getConfigItem("violate_reason_type_category")
            }
            violateTypes?.apply {
                // Each tag is drawn as an inflated textview_mark showing the item's text.
                tagList?.adapter = object : TagAdapter<ConfigItem>(this) {
                    override fun getView(parent: FlowLayout, position: Int, t: ConfigItem): View {
                        val tv = View.inflate(context, R.layout.textview_mark, null) as TextView;
                        tv.setText(t.text)
                        return tv
                    }
                }
            }
            // A config still null after the refresh shows no tags. Any number of tags can be
            // selected, up to all of them.
            tagList.setMaxSelectCount(violateTypes?.size ?: 0)
            tagList.setOnTagClickListener(object : TagFlowLayout.OnTagClickListener {
                override fun onTagClick(view: View, position: Int, parent: FlowLayout) {
                    // violateTypes is non-null whenever tags are shown, because the adapter is
                    // only set in that case. A tap adds the tag to the set, or removes it if it is
                    // already there.
                    violateTypes!![position].let {
                        if (selectedTags.contains(it))
                            selectedTags.remove(it)
                        else
                            selectedTags.add(it)
                    }
                    judgeEnable()
                }

            })

            // Preselects the material whose id equals the reason's material_category. With no
            // category nothing matches, and mMaterialData stays as it is.
            val materialList = initMaterialList()
            val material_category: Int? = mReasonFrom?.material_category

            materialList.find {
                material_category?.let { _material_category ->
                    return@find it.materialId == _material_category
                }
                return@find false
            }?.let {
                mReasonFrom?.let { _ ->
                    material_category?.let { _ ->
                        mMaterialData = it
                        tab_material.tvMiddle.text = mMaterialData!!.materialText
                    }
                }
            }

            // This runs after the preset lookup, so a reason with demand_enabled false always ends
            // on the -1 entry, even if a category matched. A null demand_enabled does not trigger
            // it.
            if (mReasonFrom?.demand_enabled == false) {
                mMaterialData = MaterialData(-1, getString(R.string.no_need_material), "", 0, 0, true)
                tab_material.tvMiddle.text = mMaterialData!!.materialText
            }

            // The dialog opens showing the current choice, and dismissing it with null data keeps
            // that choice.
            tab_material.setOnClickListener {
                MaterialDialog(
                    _mActivity,
                    object : MaterialDialog.DismissListener {
                        override fun onDisMiss(data: MaterialData?) {
                            data?.let {
                                mMaterialData = it
                                tab_material.tvMiddle.text = it.materialText
                            }
                        }
                    },
                    material = mMaterialData)
                    .show()
            }

        }
    }

    /**
     * Copies the reader's material list into a new ArrayList; a null list from the reader gives an
     * empty one.
     */
    internal suspend fun initMaterialList(): ArrayList<MaterialData> {
        val materialList: ArrayList<MaterialData> = ArrayList<MaterialData>().apply {

            ConfigurationReader.instance().getMaterialList()?.apply {
                addAll(this)
            }
            return this
        }
        return materialList
    }


    /**
     * The enabled state is only recomputed on checkbox and tag changes; when the box is unticked,
     * the button is always enabled.
     */
    fun judgeEnable() {
        // with the checkbox ticked, at least one tag has to be selected
        v_fragment_issue_torn_commit_ok.isEnabled = let {
            if (_synchronize_report.isChecked) return@let _synchronize_report.isChecked && !selectedTags.isEmpty(); return@let true
        }
    }

    /**
     * A null data Intent leaves every list unchanged, whatever the result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) return
        when {
            // A pick appends to the group and rebinds the adapter; a missing or empty result list
            // is ignored.
            requestCode == REQUEST_PICK_SHEET && resultCode == ImagePicker.RESULT_CODE_ITEMS -> {
                val images = data.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem>
                if (images == null || images.isEmpty()) return
                sheetImages.addAll(images)
                (v_fragment_issue_before_sheet_information_rv.adapter as PickAdapter).setImages(sheetImages)
            }
            requestCode == REQUEST_PICK_PACKAGING && resultCode == ImagePicker.RESULT_CODE_ITEMS -> {
                val images = data.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem>
                if (images == null || images.isEmpty()) return
                packagingImages.addAll(images)
                (v_fragment_issue_before_parcel_packaging_rv.adapter as PickAdapter).setImages(packagingImages)
            }
            requestCode == REQUEST_PICK_PACKAGING_DETAILS && resultCode == ImagePicker.RESULT_CODE_ITEMS -> {
                val images = data.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem>
                if (images == null || images.isEmpty()) return
                packagingDetailImages.addAll(images)
                (v_fragment_issue_before_parcel_packaging_details_rv.adapter as PickAdapter).setImages(packagingDetailImages)
            }
            requestCode == REQUEST_PICK_AFTER && resultCode == ImagePicker.RESULT_CODE_ITEMS -> {
                val images = data.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem>
                if (images == null || images.isEmpty()) return
                afterImages.addAll(images)
                (v_fragment_issue_torn_commit_pack_after_rv.adapter as PickAdapter).setImages(afterImages)
            }
            // A viewer return replaces the group outright, so an empty returned list clears it;
            // only a missing list is ignored.
            requestCode == REQUEST_DISPLAY_SHEET && resultCode == ImagePicker.RESULT_CODE_BACK -> {
                val images = data.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem> ?: return
                sheetImages.clear()
                sheetImages.addAll(images)
                (v_fragment_issue_before_sheet_information_rv.adapter as PickAdapter).setImages(sheetImages)
            }
            requestCode == REQUEST_DISPLAY_PACKAGING && resultCode == ImagePicker.RESULT_CODE_BACK -> {
                val images = data.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem> ?: return
                packagingImages.clear()
                packagingImages.addAll(images)
                (v_fragment_issue_before_parcel_packaging_rv.adapter as PickAdapter).setImages(packagingImages)
            }
            requestCode == REQUEST_DISPLAY_PACKAGING_DETAILS && resultCode == ImagePicker.RESULT_CODE_BACK -> {
                val images = data.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem> ?: return
                packagingDetailImages.clear()
                packagingDetailImages.addAll(images)
                (v_fragment_issue_before_parcel_packaging_details_rv.adapter as PickAdapter).setImages(packagingDetailImages)
            }
            requestCode == REQUEST_DISPLAY_AFTER && resultCode == ImagePicker.RESULT_CODE_BACK -> {
                val images = data.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem> ?: return
                afterImages.clear()
                afterImages.addAll(images)
                (v_fragment_issue_torn_commit_pack_after_rv.adapter as PickAdapter).setImages(afterImages)
            }
        }
    }

    /**
     * Opens the image grid straight to the camera. The result comes back to onActivityResult under
     * the same request code.
     */
    override fun toTakePhoto(requestCode: Int) {
        val intent = Intent(_mActivity, ImageGridActivity::class.java)
        intent.putExtra("TAKE", true)// 默认直接开启拍照
        startActivityForResult(intent, requestCode)
    }
}
