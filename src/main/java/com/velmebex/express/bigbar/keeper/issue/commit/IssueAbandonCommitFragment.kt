/*
 * Runs the screen where a courier submits an abandon report for an order by choosing one tag,
 * attaching at least one photo and optionally writing a note. onViewPrepared loads the tag items
 * from configuration off the main thread and only then calls initView and initListeners, so clicks
 * are wired after the tags exist. Photo picking and previewing go out as activity requests, and
 * onActivityResult writes the returned images back into selectedImages. judgeSubmit is rerun after
 * each change. commitAbandon hands the data to the view model, and the two observers restore the
 * button or close the activity depending on the outcome.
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
import com.velmebex.express.permission.toTakePhotoWithPermissionCheck
import com.velmebex.view.click.clickWithTrigger
import com.velmebex.widget.flowlayout.FlowLayout
import com.velmebex.widget.flowlayout.TagAdapter
import com.velmebex.widget.flowlayout.TagFlowLayout
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import kotlinx.android.synthetic.main.fragment_issue_abandon_commit.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IssueAbandonCommitFragment : BaseIssueFragment() {

    companion object {
        /**
         * onItemClick treats this position as the add-photo cell; any other position is an index
         * into selectedImages.
         */
        private const val ADD_IMAGE_POSITION = -1
        private const val LOW_16_BIT_MASK = 0xFFFF
        /**
         * Masking keeps only the low 16 bits, because fragments may only use the lower 16 bits of
         * a request code. The two codes must differ so onActivityResult can tell the results
         * apart.
         */
        private val REQUEST_TAKE_PHOTO = 0xED10 and LOW_16_BIT_MASK
        private val REQUEST_PREVIEW_IMAGES = 0x6799 and LOW_16_BIT_MASK
    }

    /**
     * One list instance is shared by PickAdapter, the preview intent and the commit call, and
     * onActivityResult changes it in place.
     */
    private val selectedImages = arrayListOf<ImageItem>()


    private fun initListeners() {
        v_fragment_issue_other_commit_ok.clickWithTrigger {
            commitAbandon()
        }

        v_fragment_issue_other_commit_tb.back.setOnClickListener { pop() }

        // A successful upload does nothing here. Only a failed upload hides the loading dialog and
        // re-enables the button so the user can retry.
        mViewModel.mUploadImgResult.observe(this, object : FlashResponseObserver<ResponseData<Any>, ResponseData<Any>>(_mActivity) {
            override fun errorResponse(exception: Throwable) {
                mLoading.dismiss()
                v_fragment_issue_other_commit_ok.setEnabled(true)
                Toast.makeText(requireActivity(), R.string.uploadFailList, Toast.LENGTH_SHORT).show()
            }

            override fun failResponse(data: ResponseData<Any>?) {
                mLoading.dismiss()
                v_fragment_issue_other_commit_ok.setEnabled(true)
                Toast.makeText(requireActivity(), R.string.uploadFailList, Toast.LENGTH_SHORT).show()
            }

            override fun successResponse(responseData: ResponseData<Any>) {
            }
        })

        // Error and fail call super for the shared handling, then re-enable the button. onResponse
        // hides the loading dialog for every outcome after super has dispatched it.
        mViewModel.mCommitResult.observe(this, object : FlashResponseObserver<ResponseData<Any>, ResponseData<Any>>(_mActivity) {
            override fun errorResponse(exception: Throwable) {
                super.errorResponse(exception)
                v_fragment_issue_other_commit_ok.setEnabled(true)
            }

            override fun failResponse(data: ResponseData<Any>?) {
                super.failResponse(data)
                v_fragment_issue_other_commit_ok.setEnabled(true)
            }

            override fun onResponse(result: Result<ResponseData<Any>, ResponseData<Any>>) {
                super.onResponse(result)
                mLoading.dismiss()
            }

            override fun successResponse(responseData: ResponseData<Any>) {
                Toast.makeText(requireActivity(), getString(R.string.commit_success_wait_result), Toast.LENGTH_SHORT).show()
                // Finishing the host activity closes the whole issue flow, not just this fragment.
                _mActivity.finish()
            }

        })
    }

    /**
     * The button is disabled before the request so repeated taps cannot send duplicate commits,
     * until an observer turns it back on. mMarkInfo is force-unwrapped, so this relies on
     * judgeSubmit keeping the button disabled while no tag is chosen.
     */
    private fun commitAbandon() {
        v_fragment_issue_other_commit_ok.setEnabled(false)
        mLoading.show()
        mViewModel.abandonCommit(mOrderId, selectedImages,
            mReason!!.id.toInt(),
            v_fragment_issue_other_commit_other_note_et?.text.toString(),
            mMarkInfo!!.id

        )
    }

    private fun initView() {
        v_fragment_issue_other_commit_order_id.tvMiddle.text = mOrderId

        v_fragment_issue_other_commit_upload_pack_photo_rv.apply {
            adapter = PickAdapter().apply {
                setImages(selectedImages)
                setUnSelectImgRes(R.drawable.src_add)
            }
        }

        (v_fragment_issue_other_commit_upload_pack_photo_rv.adapter as PickAdapter).setOnItemClickListener(object : PickAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // The picker limit is the remaining room, for example 5 allowed with 2 already
                // chosen lets 3 more be picked.
                if (position == ADD_IMAGE_POSITION) {
                    ImagePicker.getInstance().apply {
                        selectLimit = mMaxImgCount - selectedImages.size
                    }
                    toTakePhotoWithPermissionCheck(REQUEST_TAKE_PHOTO)
                } else {
                    // The preview gets the whole list and the tapped index, and may send back an
                    // edited list.
                    Intent(_mActivity, ImageDisplayActivity::class.java).apply {
                        putExtra("extra_image_items", selectedImages)
                        putExtra("selected_image_position", position)
                        putExtra("extra_from_items", true)
                        startActivityForResult(this, REQUEST_PREVIEW_IMAGES)
                    }
                }
            }
        })
        _abandon_list.setOnTagClickListener(object : TagFlowLayout.OnTagClickListener {
            override fun onTagClick(view: View, position: Int, parent: FlowLayout) {

                // Clicking the selected tag again clears the selection
                mMarkInfo = if (mMarkInfo == listMaker.get(position)) null else listMaker.get(position)
                judgeSubmit()
            }

        }
        )


    }

    /**
     * This is the single chosen tag, and it stays null until a tag is tapped.
     */
    var mMarkInfo: ConfigItem? = null
    /**
     * The items are in the same order as the tag adapter, so a tag's click position indexes
     * straight into this list.
     */
    var listMaker = mutableListOf<ConfigItem>()
    /**
     * Submit is allowed only when there is at least one photo and a tag is chosen.
     */
    private fun judgeSubmit() {
        v_fragment_issue_other_commit_ok.setEnabled(selectedImages.isNotEmpty() && mMarkInfo != null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When data is null, nothing runs at all, including judgeSubmit.
        data?.let {
            when {
                // 1004: images picked from the image grid
                requestCode == REQUEST_TAKE_PHOTO && resultCode == ImagePicker.RESULT_CODE_ITEMS -> {
                    // A missing or empty list returns from onActivityResult itself, since let is
                    // inline, and that also skips judgeSubmit.
                    val list = (it.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem>)
                        ?.takeIf { items -> items.isNotEmpty() } ?: return
                    // New picks are appended to the photos already chosen.
                    selectedImages.addAll(list)
                    (v_fragment_issue_other_commit_upload_pack_photo_rv.adapter as PickAdapter).setImages(selectedImages)
                }
                // 1005: images kept after the preview
                requestCode == REQUEST_PREVIEW_IMAGES && resultCode == ImagePicker.RESULT_CODE_BACK -> {
                    val list = it.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem> ?: return
                    // The list is replaced rather than merged, because the preview may have
                    // removed images.
                    selectedImages.clear()
                    selectedImages.addAll(list)
                    (v_fragment_issue_other_commit_upload_pack_photo_rv.adapter as PickAdapter).setImages(selectedImages)
                }
            }
            judgeSubmit()
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        // The block waits until the fragment is resumed and runs once.
        lifecycleScope.launchWhenResumed {

            val mMarkers = withContext(Dispatchers.IO) {
                // The configuration is read on the IO dispatcher, and the result is used back on
                // the main thread.
                ConfigurationReader.instance().getConfigItemListFromJson("difficulty_contraband_category")
            }

            mMarkers?.let {
                listMaker.addAll(it)
                _abandon_list?.apply {
                    this.adapter = object : TagAdapter<ConfigItem>(it) {
                        // Each tag is inflated from textview_mark and shows the item's text.
                        override fun getView(parent: FlowLayout, position: Int, t: ConfigItem): View = (View.inflate(context, R.layout.textview_mark, null) as TextView).apply {
                            text = t.text
                        }
                    }
                }
            }
            // This runs even when no tag items were loaded, so photos can still be managed then.
            initView()
            initListeners()

        }


    }

    /**
     * The request code passed in is reused for the result, so onActivityResult's
     * REQUEST_TAKE_PHOTO branch matches only when this is called with that code.
     */
    override fun toTakePhoto(requestCode: Int) {
        Intent(_mActivity, ImageGridActivity::class.java).apply {
            putExtra("TAKE", true)
            startActivityForResult(this, requestCode)
        }
    }


    override fun getLayoutRes(): Int = R.layout.fragment_issue_abandon_commit
    override fun onDestroyView() {
        super.onDestroyView()

    }
}
