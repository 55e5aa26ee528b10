/*
 * Collects a damage report for one order as sets of photos plus notes, and sends it through the
 * view model's specialDamageCommit. Five photo lists each back a PickAdapter grid. Tapping the add
 * cell opens the image picker with the number of slots left in that list, tapping a photo opens
 * ImageDisplayActivity, and onActivityResult sends each returned result, by request code, back
 * into the matching list. A choice between transfer and not-transfer switches which sections are
 * shown, and judgeSubmit recomputes whether the submit button is enabled after every choice or
 * photo change. Submitting disables the button and shows the loading dialog until the upload and
 * commit observers re-enable the button or finish the host activity.
 */
package com.velmebex.express.bigbar.keeper.issue.commit

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.Result
import com.velmebex.express.bigbar.ImageDisplayActivity
import com.velmebex.express.bigbar.adapter.PickAdapter
import com.velmebex.express.common.vm.FlashResponseObserver
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.permission.toTakePhotoWithPermissionCheck
import com.velmebex.view.click.clickWithTrigger
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import kotlinx.android.synthetic.main.fragment_issue_damage_special_commit.*

/**
 * description: 破损
 */
class IssueCommitDamageSpecialFragment : BaseIssueFragment() {
    var mMarkInfo: ConfigItem? = null
    // Package photos for the transfer case. This list has no local maximum: its picker limit comes
    // from mMaxImgCount in the base fragment, and judgeSubmit requires it to be non-empty together
    // with afterUploadPhotos before it enables submitting under transfer.
    private val packPhotos = ArrayList<ImageItem>()
    // Sheet photos for the not-transfer case. The submit click rejects the report while this list
    // is empty.
    private val sheetPhotos = ArrayList<ImageItem>()
    // Used both as the PickAdapter capacity and in the picker's remaining-slot limit, so changing
    // it changes both.
    private val sheetMaxCount = 1

    // Packaging photos for the not-transfer case. The submit click requires at least one, and
    // packagingMaxCount caps the grid and the picker limit.
    private val packagingPhotos = ArrayList<ImageItem>()
    private val packagingMaxCount = 4

    // Detail photos for the not-transfer case. The submit click requires at least one, and
    // detailsMaxCount caps the grid and the picker limit.
    private val detailsPhotos = ArrayList<ImageItem>()
    private val detailsMaxCount = 3

    // Second photo set for the transfer case, limited by mMaxImgCount. judgeSubmit keeps the
    // button disabled under transfer until this list holds at least one photo.
    private val afterUploadPhotos = ArrayList<ImageItem>()


    // Each photo list has two request codes: a take/pick code whose result is appended to the
    // list, and a display code whose result replaces the list. All codes must stay distinct,
    // because onActivityResult tells them apart by request code and result code alone.
    companion object {
        private var takePackPhotoRequest = 0x100
        private var takeSheetPhotoRequest = 0x109
        private var takePackagingPhotoRequest = 0x107
        private var takeDetailsPhotoRequest = 0x108

        private var displayAfterUploadRequest = 0x101
        private var takeAfterUploadPhotoRequest = 0x102

        private var displayPackPhotoRequest = 0x104
        private var displayPackagingRequest = 0x105
        private var displayDetailsRequest = 0x106
        private var displaySheetRequest = 0x110
        // Position that every onItemClick below treats as the add cell. Any other position is used
        // as the index of an existing photo when opening the viewer.
        private const val newItemPosition = -1
        private const val unsignedShortMask = 0xffff
    }

    override fun getLayoutRes(): Int = R.layout.fragment_issue_damage_special_commit
    override fun onViewPrepared(mContentView: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(mContentView, savedInstanceState)
        initView()
        initListeners()
    }

    // The submit click validates only the not-transfer case. In the transfer case it relies on
    // judgeSubmit having enabled the button only once both transfer photo lists are filled.
    private fun initListeners() {
        v_fragment_issue_other_commit_ok.clickWithTrigger {
            // Not-transfer needs at least one photo in each of sheet, packaging and details, plus
            // a note. Each failed check shows a toast and returns from the click without
            // submitting.
            if (_not_transfer.isChecked) {
                if (sheetPhotos.isNullOrEmpty() || packagingPhotos.isNullOrEmpty()|| detailsPhotos.isNullOrEmpty()) {
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.issue_please_upload_pack_photo),
                        Toast.LENGTH_SHORT
                    ).show()
                    return@clickWithTrigger
                }

                if (v_fragment_issue_damage_commit_note_et.text.isNullOrEmpty()) {
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.issue_torn_commit_note_empty),
                        Toast.LENGTH_SHORT
                    ).show()
                    return@clickWithTrigger
                }
                // The empty note is caught above so it gets its own message. Here a 19-character
                // note is rejected and a 20-character note passes.
                if (v_fragment_issue_damage_commit_note_et.text.length < 20) {
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.issue_torn_commit_note_least_length_20),
                        Toast.LENGTH_SHORT
                    ).show()
                    return@clickWithTrigger
                }
            }
            // Reached unconditionally under transfer, and under not-transfer only after every
            // check above has passed.
            submitCommit()
        }
        v_fragment_issue_other_commit_tb.back.setOnClickListener { pop() }

        // Upload errors and failures close the loading dialog and re-enable the submit button so
        // the user can try again. The success callback is left empty; the screen is closed only by
        // the commit observer below.
        mViewModel.mUploadImgResult.observe(this, object :
            FlashResponseObserver<ResponseData<*>, ResponseData<*>>(_mActivity) {
            override fun errorResponse(exception: Throwable) {
                mLoading.dismiss()
                v_fragment_issue_other_commit_ok.isEnabled = true
                Toast.makeText(
                    requireActivity(),
                    R.string.uploadFailList,
                    Toast.LENGTH_SHORT
                ).show()
            }

            override fun failResponse(data: ResponseData<*>?) {
                mLoading.dismiss()
                v_fragment_issue_other_commit_ok.isEnabled = true
                Toast.makeText(
                    requireActivity(),
                    R.string.uploadFailList,
                    Toast.LENGTH_SHORT
                ).show()
            }

            override fun successResponse(responseData: ResponseData<*>) {
            }
        })
        // Commit errors and failures first run the base observer's handling, then re-enable the
        // submit button. onResponse closes the loading dialog after the base handling for whatever
        // result it receives.
        mViewModel.mCommitResult.observe(this, object :
            FlashResponseObserver<ResponseData<*>, ResponseData<*>>(_mActivity) {
            override fun errorResponse(exception: Throwable) {
                super.errorResponse(exception)
                v_fragment_issue_other_commit_ok.isEnabled = true
            }

            override fun failResponse(data: ResponseData<*>?) {
                super.failResponse(data)
                v_fragment_issue_other_commit_ok.isEnabled = true
            }

            override fun onResponse(result: Result<ResponseData<*>, ResponseData<*>>) {
                super.onResponse(result)
                mLoading.dismiss()
            }

            // On success, the transfer case also shows a toast that the parcel can continue
            // transport. The host activity is then finished whichever option was chosen.
            override fun successResponse(responseData: ResponseData<*>) {
                if (_transfer.isChecked) {
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.parcel_can_be_continue_transport),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                _mActivity.finish()
            }
        })
    }

    // The button is disabled first so a second tap cannot start another commit while this one is
    // pending; only the error and failure callbacks re-enable it. mReason!! throws if the base
    // fragment holds no reason. All five lists are sent whichever option is checked, so photos in
    // a hidden section are still included.
    private fun submitCommit() {
        v_fragment_issue_other_commit_ok.isEnabled = false
        mLoading.show()
        mViewModel.specialDamageCommit(
            mOrderId,
            mReason!!.id.toInt(),
            packPhotos,
            sheetPhotos,
            packagingPhotos,
            detailsPhotos,
            afterUploadPhotos,
            v_fragment_issue_damage_commit_note_et?.text.toString(),
            _transfer.isChecked,
            v_fragment_issue_other_commit_other_note_et.text.toString()
        )
    }


    // Each grid's PickAdapter gets the fragment's own list as its images, so onActivityResult can
    // change the list and assign it back. The sheet, packaging and details adapters are given
    // their max counts; the pack and after-upload adapters use the default constructor.
    private fun initView() {
        // Header rows show the order id and the reason text. mReason is read null-safely here,
        // unlike the !! in submitCommit.
        v_fragment_issue_other_commit_order_id.tvMiddle.text = mOrderId
        v_fragment_issue_other_commit_reason.tvMiddle.text = mReason?.text

        v_fragment_issue_other_commit_upload_pack_photo_rv.let {
            val packPhotoRecyclerView: RecyclerView = it
            val packPhotoAdapter = PickAdapter()
            packPhotoAdapter.images = packPhotos
            packPhotoAdapter.unSelectImgRes = R.drawable.src_add
            packPhotoRecyclerView.adapter = packPhotoAdapter
        }

        v_fragment_issue_before_parcel_sheet_rv.let {
            val packPhotoRecyclerView: RecyclerView = it
            val packPhotoAdapter = PickAdapter(sheetMaxCount)
            packPhotoAdapter.images = sheetPhotos
            packPhotoAdapter.unSelectImgRes = R.drawable.src_add
            packPhotoRecyclerView.adapter = packPhotoAdapter
        }

        v_fragment_issue_before_parcel_packaging_rv.let {
            val packPhotoRecyclerView: RecyclerView = it
            val packPhotoAdapter = PickAdapter(packagingMaxCount)
            packPhotoAdapter.images = packagingPhotos
            packPhotoAdapter.unSelectImgRes = R.drawable.src_add
            packPhotoRecyclerView.adapter = packPhotoAdapter
        }

        v_fragment_issue_before_parcel_packaging_details_rv.let {
            val packPhotoRecyclerView: RecyclerView = it
            val packPhotoAdapter = PickAdapter(detailsMaxCount)
            packPhotoAdapter.images = detailsPhotos
            packPhotoAdapter.unSelectImgRes = R.drawable.src_add
            packPhotoRecyclerView.adapter = packPhotoAdapter
        }

        _pack_after_upload.let {
            val afterUploadPhotoRecyclerView: RecyclerView = it
            val afterUploadPhotoAdapter = PickAdapter()
            afterUploadPhotoAdapter.images = afterUploadPhotos
            afterUploadPhotoAdapter.unSelectImgRes = R.drawable.src_add
            afterUploadPhotoRecyclerView.adapter = afterUploadPhotoAdapter
        }

        (v_fragment_issue_other_commit_upload_pack_photo_rv.adapter as PickAdapter).onItemClickListener =
            object : PickAdapter.OnItemClickListener {
                // For the add cell, the shared ImagePicker singleton is limited to mMaxImgCount
                // minus the photos already added, and the pick result comes back under
                // takePackPhotoRequest. Any other position opens the viewer on the whole list at
                // that index, and its result returns under displayPackPhotoRequest.
                override fun onItemClick(view: View, position: Int) {
                    if (position == newItemPosition) {
                        ImagePicker.getInstance()
                            .setSelectLimit(mMaxImgCount - packPhotos.size)
                        toTakePhotoWithPermissionCheck(takePackPhotoRequest)
                    } else {
                        startActivityForResult(
                            Intent(_mActivity, ImageDisplayActivity::class.java).apply {
                                putExtra("extra_image_items", packPhotos)
                                putExtra("selected_image_position", position)
                                putExtra("extra_from_items", true)
                            },
                            displayPackPhotoRequest
                        )
                    }
                }
            }

        (v_fragment_issue_before_parcel_sheet_rv.adapter as PickAdapter).onItemClickListener =
            object : PickAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // The limit is set on the ImagePicker singleton right before each launch,
                    // because all five grids share that singleton. For example, with sheetMaxCount
                    // 1 and no sheet photo yet, the limit is 1 - 0 = 1.
                    if (position == newItemPosition) {
                        ImagePicker.getInstance()
                            .setSelectLimit(sheetMaxCount - sheetPhotos.size)
                        toTakePhotoWithPermissionCheck(takeSheetPhotoRequest)
                    } else {

                        startActivityForResult(
                            Intent(_mActivity, ImageDisplayActivity::class.java).apply {
                                putExtra("extra_image_items", sheetPhotos)
                                putExtra("selected_image_position", position)
                                putExtra("extra_from_items", true)
                            },
                            displaySheetRequest
                        )
                    }
                }
            }

        (v_fragment_issue_before_parcel_packaging_rv.adapter as PickAdapter).onItemClickListener =
            object : PickAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // Remaining slots are packagingMaxCount minus the current count; for example,
                    // with 1 packaging photo already added the picker allows 4 - 1 = 3.
                    if (position == newItemPosition) {
                        ImagePicker.getInstance()
                            .setSelectLimit(packagingMaxCount - packagingPhotos.size)
                        toTakePhotoWithPermissionCheck(takePackagingPhotoRequest)
                    } else {

                        startActivityForResult(
                            Intent(_mActivity, ImageDisplayActivity::class.java).apply {
                                putExtra("extra_image_items", packagingPhotos)
                                putExtra("selected_image_position", position)
                                putExtra("extra_from_items", true)
                            },
                            displayPackagingRequest
                        )
                    }
                }
            }

        (v_fragment_issue_before_parcel_packaging_details_rv.adapter as PickAdapter).onItemClickListener =
            object : PickAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // Remaining slots are detailsMaxCount minus the current count; for example,
                    // with 2 detail photos the picker allows 3 - 2 = 1.
                    if (position == newItemPosition) {
                        ImagePicker.getInstance()
                            .setSelectLimit(detailsMaxCount - detailsPhotos.size)
                        toTakePhotoWithPermissionCheck(takeDetailsPhotoRequest)
                    } else {

                        startActivityForResult(
                            Intent(_mActivity, ImageDisplayActivity::class.java).apply {
                                putExtra("extra_image_items", detailsPhotos)
                                putExtra("selected_image_position", position)
                                putExtra("extra_from_items", true)
                            },
                            displayDetailsRequest
                        )
                    }
                }
            }

        (_pack_after_upload.adapter as PickAdapter).onItemClickListener =
            object : PickAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // After-upload photos use mMaxImgCount as their cap, like the pack grid, but
                    // return under their own take and display codes.
                    if (position == newItemPosition) {
                        ImagePicker.getInstance()
                            .setSelectLimit(mMaxImgCount - afterUploadPhotos.size)
                        toTakePhotoWithPermissionCheck(takeAfterUploadPhotoRequest)
                    } else {
                        startActivityForResult(
                            Intent(_mActivity, ImageDisplayActivity::class.java).apply {
                                putExtra("extra_image_items", afterUploadPhotos)
                                putExtra("selected_image_position", position)
                                putExtra("extra_from_items", true)
                            },
                            displayAfterUploadRequest
                        )
                    }
                }
            }

        // Switching the option swaps sections. Transfer shows the pack photo grid, _damage_group
        // and a two-line tip, and hides the sheet, packaging, details and note sections.
        // Not-transfer does the reverse and hides _damage_group. Lists are not cleared when their
        // section is hidden.
        _damage_level_choose.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                _transfer.id -> {
                    _damage_tips.text =
                        "*${getString(R.string.please_add_pack)}\n*${getString(R.string.commit_success_please_delivery)}"
                    _damage_group.visibility = View.VISIBLE
                    _damage_tips.visibility = View.VISIBLE
                    v_fragment_issue_before_parcel_sheet.visibility = View.GONE
                    v_fragment_issue_before_parcel_sheet_rv.visibility = View.GONE
                    v_fragment_issue_before_parcel_packaging.visibility = View.GONE
                    v_fragment_issue_before_parcel_packaging_rv.visibility = View.GONE
                    v_fragment_issue_before_parcel_packaging_details.visibility = View.GONE
                    v_fragment_issue_before_parcel_packaging_details_rv.visibility = View.GONE
                    v_fragment_issue_damage_commit_note.visibility = View.GONE
                    v_fragment_issue_damage_commit_note_et.visibility = View.GONE
                    v_fragment_issue_other_commit_upload_pack_photo.visibility = View.VISIBLE
                    v_fragment_issue_other_commit_upload_pack_photo_rv.visibility = View.VISIBLE
                }
                _not_transfer.id -> {
                    _damage_tips.text =
                        getString(R.string.please_confirm_parcel_cant_to_transfer)
                    _damage_group.visibility = View.GONE
                    _damage_tips.visibility = View.VISIBLE
                    v_fragment_issue_before_parcel_sheet.visibility = View.VISIBLE
                    v_fragment_issue_before_parcel_sheet_rv.visibility = View.VISIBLE
                    v_fragment_issue_before_parcel_packaging.visibility = View.VISIBLE
                    v_fragment_issue_before_parcel_packaging_rv.visibility = View.VISIBLE
                    v_fragment_issue_before_parcel_packaging_details.visibility = View.VISIBLE
                    v_fragment_issue_before_parcel_packaging_details_rv.visibility = View.VISIBLE
                    v_fragment_issue_damage_commit_note.visibility = View.VISIBLE
                    v_fragment_issue_damage_commit_note_et.visibility = View.VISIBLE
                    v_fragment_issue_other_commit_upload_pack_photo.visibility = View.GONE
                    v_fragment_issue_other_commit_upload_pack_photo_rv.visibility = View.GONE
                }
            }
            // Re-evaluated on every switch, because the enabling rule depends on which option is
            // checked.
            judgeSubmit()
        }
    }

    // Not-transfer always enables the button and leaves its checks to the submit click. Transfer
    // enables it only when packPhotos and afterUploadPhotos both hold a photo. For example, 2 pack
    // photos and 0 after-upload photos fall to the last branch, which is false under transfer.
    // With neither option checked, every branch yields false.
    private fun judgeSubmit() {
        val submit = v_fragment_issue_other_commit_ok
        submit.isEnabled =
            if (packPhotos.isEmpty()) {
                _not_transfer.isChecked
            } else if (_transfer.isChecked && afterUploadPhotos.isNotEmpty()) {
                true
            } else {
                _not_transfer.isChecked
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without data returns here, so the lists stay as they were and judgeSubmit is
        // skipped.
        if (data == null) return
        // Pick results (RESULT_CODE_ITEMS) are appended, so photos added earlier stay. A missing
        // or empty "extra_result_items" list returns early and also skips judgeSubmit. The updated
        // list is then assigned back to the adapter's images.
        if (requestCode == takePackPhotoRequest && resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            val images = (data.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem>)
                ?.takeIf { it.isNotEmpty() } ?: return
            packPhotos.addAll(images)
            (v_fragment_issue_other_commit_upload_pack_photo_rv.adapter as PickAdapter).images =
                packPhotos
        } else if (requestCode == takeSheetPhotoRequest && resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            val images = (data.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem>)
                ?.takeIf { it.isNotEmpty() } ?: return
            sheetPhotos.addAll(images)
            (v_fragment_issue_before_parcel_sheet_rv.adapter as PickAdapter).images =
                sheetPhotos
        }else if (requestCode == takePackagingPhotoRequest && resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            val images = (data.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem>)
                ?.takeIf { it.isNotEmpty() } ?: return
            packagingPhotos.addAll(images)
            (v_fragment_issue_before_parcel_packaging_rv.adapter as PickAdapter).images =
                packagingPhotos
        }else if (requestCode == takeDetailsPhotoRequest && resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            val images = (data.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem>)
                ?.takeIf { it.isNotEmpty() } ?: return
            detailsPhotos.addAll(images)
            (v_fragment_issue_before_parcel_packaging_details_rv.adapter as PickAdapter).images =
                detailsPhotos
        } else if (requestCode == takeAfterUploadPhotoRequest && resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            val images = (data.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem>)
                ?.takeIf { it.isNotEmpty() } ?: return
            afterUploadPhotos.addAll(images)
            (_pack_after_upload.adapter as PickAdapter).images = afterUploadPhotos
        } else if (requestCode == displayPackPhotoRequest && resultCode == ImagePicker.RESULT_CODE_BACK) {
            val imgs = (data.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem>) ?: return
            packPhotos.clear()
            packPhotos.addAll(imgs)
            (v_fragment_issue_other_commit_upload_pack_photo_rv.adapter as PickAdapter).images =
                packPhotos
        } else if (requestCode == displaySheetRequest && resultCode == ImagePicker.RESULT_CODE_BACK) {
            val imgs = (data.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem>) ?: return
            sheetPhotos.clear()
            sheetPhotos.addAll(imgs)
            (v_fragment_issue_before_parcel_sheet_rv.adapter as PickAdapter).images =
                sheetPhotos
        }   else if (requestCode == displayPackagingRequest && resultCode == ImagePicker.RESULT_CODE_BACK) {
            val imgs = (data.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem>) ?: return
            packagingPhotos.clear()
            packagingPhotos.addAll(imgs)
            (v_fragment_issue_before_parcel_packaging_rv.adapter as PickAdapter).images =
                packagingPhotos
        }    else if (requestCode == displayDetailsRequest && resultCode == ImagePicker.RESULT_CODE_BACK) {
            val imgs = (data.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem>) ?: return
            detailsPhotos.clear()
            detailsPhotos.addAll(imgs)
            (v_fragment_issue_before_parcel_packaging_details_rv.adapter as PickAdapter).images =
                detailsPhotos
        }
        else if (requestCode == displayAfterUploadRequest && resultCode == ImagePicker.RESULT_CODE_BACK) {
            val imgs = (data.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem>) ?: return
            afterUploadPhotos.clear()
            afterUploadPhotos.addAll(imgs)
            (_pack_after_upload.adapter as PickAdapter).images = afterUploadPhotos
        }
        // Runs after every result that carried data, whether or not a branch matched, so the
        // button follows the new photo counts.
        judgeSubmit()
    }

    // Opens ImageGridActivity with "TAKE" set, under the caller's request code, so the result
    // returns to onActivityResult under that same code.
    override fun toTakePhoto(requestCode: Int) {
        startActivityForResult(
            Intent(_mActivity, ImageGridActivity::class.java).apply {
                putExtra("TAKE", true)
            }, requestCode
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
