/*
 * Lets a courier file an issue report for one order, with optional package photos, after a check
 * on the recipient's phone. Setup reads the order id, reason, reject reason, upload flag and
 * destination phone from a view model shared across the activity. Photos are picked through
 * ImagePicker and shown in a PickAdapter grid, and onActivityResult folds the picker and preview
 * results back into selectedImages. Pressing OK runs phoneNotExist; a true result submits through
 * IssueViewModel, and any other result shows a dial prompt instead. Observers on the view model's
 * LiveData close the loading dialog and turn the OK button back on. reportCall uploads call
 * records only for calls to the destination phone.
 */
package com.velmebex.express.bigbar.keeper.issue.commit

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.core.netx.Result
import com.velmebex.express.bigbar.ImageDisplayActivity
import com.velmebex.express.bigbar.adapter.PickAdapter
import com.velmebex.express.bigbar.keeper.issue.IssueCommitDataViewModel
import com.velmebex.express.bigbar.keeper.issue.IssueViewModel
import com.velmebex.express.common.vm.FlashResponseObserver
import com.velmebex.express.common.vm.ViewModelFactory
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.courier.R
import com.velmebex.express.delivery.basetag.KeeperTagFragment
import com.velmebex.express.reimbursement.imagepicker.GlideImageLoader
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.CallRecordTypeData
import com.velmebex.express.task.data.KeeperUploadCallRecordBody
import com.velmebex.express.util.getFilterPhone
import com.velmebex.widget.dialog.LoadingDialog
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import com.velmebex.view.click.clickWithTrigger
import kotlinx.android.synthetic.main.fragment_issue_other_commit.*
import retrofit2.Retrofit
import java.util.ArrayList

class IssuePhoneEmptyCommitFragment: KeeperTagFragment() {
    /**
     * Shown by submitCommit and dismissed by the result observers, so it covers the whole submit
     * request.
     */
    private lateinit var mLoading: LoadingDialog
    private lateinit var mViewModel: IssueViewModel
    /**
     * Scoped to the activity, so it holds values set before this fragment opened, such as the
     * order id, reason and flags.
     */
    private lateinit var mIssueCommitDataViewModel: IssueCommitDataViewModel

    /**
     * Must be set before this screen opens: initView, submitCommit and the hint path all
     * dereference it with !!.
     */
    private var mReason: ConfigItem? = null
    private var rejectReason: ConfigItem? = null
    /**
     * The total cap on photos; before each pick, the picker's own limit is lowered by the number
     * already chosen.
     */
    private val selectLimit: Int = 3

    /**
     * This one list instance is handed to the adapter and to the commit call, so any change to it
     * shows up in both.
     */
    private val selectedImages = ArrayList<ImageItem>()

    private var orderId: String=""
    /**
     * When false, the photo section is hidden and OK no longer requires a photo.
     */
    private var mIsShowUploadView = true

    companion object {
        private const val NO_POSITION: Int = -1
        private const val MAX_CODE: Int = 65535

        /**
         * These codes tell the picker result apart from the preview result in onActivityResult.
         */
        private val REQUEST_IMAGE_PICK: Int = 0xed10
        private val REQUEST_IMAGE_DISPLAY: Int = 0x6799
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_issue_other_commit
    }

    override fun getCurrentPno(): String? {
        return mIssueCommitDataViewModel.mOrderId.value
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            if (requestCode == REQUEST_IMAGE_PICK && resultCode == ImagePicker.RESULT_CODE_ITEMS) {
                //添加
                val images = data.getSerializableExtra("extra_result_items")as? ArrayList<ImageItem>
                // A missing or empty pick leaves the current selection as it is.
                if (images == null || images.isEmpty()) return
                // New picks are appended, and the lowered picker limit keeps the total at three or
                // fewer: with 1 chosen, at most 2 more can be picked.
                selectedImages.addAll(images)
                v_fragment_issue_other_commit_upload_pack_photo_rv.let{
                    (it.adapter as PickAdapter).setImages(selectedImages)
                }
            } else if (requestCode == REQUEST_IMAGE_DISPLAY && resultCode == ImagePicker.RESULT_CODE_BACK) {
                // The preview returns the full list it ends with, so the selection is replaced,
                // not merged.
                val images = data.getSerializableExtra("extra_image_items")as? ArrayList<ImageItem>
                images?.apply {
                    selectedImages.clear()
                    selectedImages.addAll(this)
                    with(v_fragment_issue_other_commit_upload_pack_photo_rv){
                        (this.adapter as PickAdapter).setImages(selectedImages)
                    }
                }
            }
        }
    }

    /**
     * Order matters here: the fields must be loaded from the view models before initView reads
     * orderId and mReason.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        mLoading = LoadingDialog(_mActivity).apply { setCancelable(false) }
        mCurrentFrom = 1
        mViewModel = ViewModelProvider(this, ViewModelFactory()).get(IssueViewModel::class.java)
        mIssueCommitDataViewModel = ViewModelProvider(requireActivity()).get(IssueCommitDataViewModel::class.java)
        // A null id becomes "" for display and the commit, while getCurrentPno and the OK check
        // read the live value instead.
        orderId = mIssueCommitDataViewModel.mOrderId.value ?: ""
        mReason = mIssueCommitDataViewModel.mReason.value
        rejectReason = mIssueCommitDataViewModel.mRejectReason.value
        // A missing flag defaults to showing the upload section.
        mIsShowUploadView = mIssueCommitDataViewModel.mIsShowUploadView.value ?: true

        // Without a phone in the view model, the inherited mDstPhone keeps its previous value.
        if (mIssueCommitDataViewModel.mDstPhone.value != null) {
            mDstPhone = mIssueCommitDataViewModel.mDstPhone.value!!
        }

        initImagePicker()
        initView()
        initViewListener()
    }

    private fun initViewListener() {
        v_fragment_issue_other_commit_ok.clickWithTrigger {
            lifecycleScope.launchWhenCreated {
                // A separate dialog covers only the phone check; mLoading is kept for the submit.
                val loadingDialog = com.velmebex.widget.dialog.LoadingDialog(_mActivity)
                loadingDialog.setCancelable(false)
                loadingDialog.show()
                val check = phoneNotExist(mIssueCommitDataViewModel.mOrderId.value!!)
                loadingDialog.dismiss()
                // Only a result of exactly true moves on to submitting; any other result leads to
                // the dial prompt.
                if (check == true){
                    // Photos are required only while the upload section is shown.
                    if (selectedImages.isEmpty() && mIsShowUploadView){
                        Toast.makeText(requireActivity(), getString(R.string.issue_please_upload_pack_photo), Toast.LENGTH_SHORT).show()
                    }else{
                        submitCommit()
                    }
                }else{
                    hintDailePhone(mReason!!,getString(R.string.tag_second_empty_phone_confirm_tips),getString(R.string.if_tricks_will_be_punished),getString(R.string.verify_now))
                }
            }
        }
        v_fragment_issue_other_commit_tb.back.setOnClickListener{
            pop()
        }
        // Only upload failures are handled here; on success the dialog and button are left for the
        // commit observer to settle.
        mViewModel.mUploadImgResult.observe(this,object:FlashResponseObserver<ResponseData<*>,ResponseData<*>>(_mActivity){
            override fun errorResponse(exception: Throwable) {
                mLoading.dismiss()
                v_fragment_issue_other_commit_ok.isEnabled = true
                Toast.makeText(requireActivity(), R.string.uploadFailList, Toast.LENGTH_SHORT).show()
            }

            override fun failResponse(data: ResponseData<*>?) {
                mLoading.dismiss()
                v_fragment_issue_other_commit_ok.isEnabled = true
                Toast.makeText(requireActivity(), R.string.uploadFailList, Toast.LENGTH_SHORT).show()
            }

            override fun successResponse(responseData: ResponseData<*>) {

            }

        })
        mViewModel.mCommitResult.observe(this,object: FlashResponseObserver<ResponseData<*>,ResponseData<*>>(_mActivity) {
            // The dialog is dismissed here, so it closes whatever the outcome of the commit.
            override fun onResponse(result: Result<ResponseData<*>, ResponseData<*>>) {
                super.onResponse(result)
                mLoading.dismiss()
            }

            override fun successResponse(responseData: ResponseData<*>) {
                Toast.makeText(requireActivity(), getString(R.string.submitSuccess), Toast.LENGTH_SHORT).show()
                // Finishing the host activity ends the whole issue flow after a successful submit.
                _mActivity.finish()
            }

            override fun errorResponse(exception: Throwable) {
                super.errorResponse(exception)
                // The button is turned back on so the user can retry after the error.
                v_fragment_issue_other_commit_ok.isEnabled = true
            }

            override fun failResponse(data: ResponseData<*>?) {
                super.failResponse(data)
                v_fragment_issue_other_commit_ok.isEnabled = true
            }
        })
    }

    /**
     * Colours the leading "*" and the text separately; for "* Photo" the span 0..1 covers the
     * asterisk, 2..7 covers "Photo", and the space at index 1 keeps the default colour.
     */
    private fun addPrefix(tv: TextView?, text: String){
        val prefixText = "* $text"
        tv?.let {
            val ssb = SpannableStringBuilder(prefixText)
            ssb.setSpan(ForegroundColorSpan(resources.getColor(com.velmebex.express.update.R.color.color_fe00)), 0,1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(ForegroundColorSpan(resources.getColor(com.velmebex.express.update.R.color.color_3130)), 2, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            it.text = ssb
        }
    }

    private fun submitCommit() {
        // The button is disabled before sending to block a double submit; only the failure
        // callbacks turn it back on.
        v_fragment_issue_other_commit_ok.isEnabled = false
        mLoading.show()
        // The reason id is converted to Int, while rejectReason is optional and its id is passed
        // as it stands, null included.
        mViewModel.otherAndRejectCommit(mIsShowUploadView, orderId,selectedImages, mReason!!.id.toInt(), v_fragment_issue_other_commit_other_note_et.text.toString(), rejectReason?.id)
    }

    private fun initImagePicker() {
        val imagePicker = ImagePicker.getInstance()
        imagePicker.imageLoader = GlideImageLoader()
        imagePicker.isShowCamera = true
        imagePicker.isCrop = false
        // This sets the starting limit, which the add tile lowers before each pick; with crop off,
        // the 200-pixel output size is also set.
        imagePicker.selectLimit = selectLimit
        imagePicker.outPutX = 200
        imagePicker.outPutY = 200
    }

    private fun initView(){
        v_fragment_issue_other_commit_order_id.tvMiddle.text = orderId
        v_fragment_issue_other_commit_reason.tvMiddle.text = mReason!!.text

        if (!mIsShowUploadView){
            v_fragment_issue_other_commit_upload_pack_photo.visibility = View.GONE
            v_fragment_issue_other_commit_upload_pack_photo_rv.visibility = View.GONE
        }else{
            addPrefix(v_fragment_issue_other_commit_upload_pack_photo,getString(R.string.issue_upload_pack_photo))
            v_fragment_issue_other_commit_upload_pack_photo_rv.adapter = PickAdapter().apply {
                setImages(selectedImages)
                setUnSelectImgRes(R.drawable.src_add)
            }
            (v_fragment_issue_other_commit_upload_pack_photo_rv.adapter as PickAdapter).setOnItemClickListener(object:PickAdapter.OnItemClickListener{
                override fun onItemClick(view: View, position: Int) {
                    // Position -1 is treated as the add tile and opens the picker; any other
                    // position opens the preview.
                    when(position){
                        NO_POSITION ->{
                            // The limit is set to the remaining slots: with 2 chosen, one more
                            // photo may be picked.
                            ImagePicker.getInstance().selectLimit = selectLimit - selectedImages.size
                            toTakePhoto(REQUEST_IMAGE_PICK)
                        }
                        else -> {
                            val intent = Intent(_mActivity, ImageDisplayActivity::class.java)
                            // The preview gets the whole list and the tapped index, and its result
                            // comes back under REQUEST_IMAGE_DISPLAY.
                            intent.putExtra("extra_image_items",selectedImages)
                            intent.putExtra("selected_image_position",position)
                            intent.putExtra("extra_from_items",true)
                            startActivityForResult(intent,REQUEST_IMAGE_DISPLAY)
                        }
                    }
                }
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun toTakePhoto(requestCode: Int){
        with(Intent(this._mActivity, ImageGridActivity::class.java)) {
            putExtra("TAKE", true)
            startActivityForResult(this, requestCode)
        }
    }

    // Uploads the call record only when the dialled number is the recipient's phone
    override suspend fun reportCall(item: ContactItem):Boolean {
        // The destination phone is normalised by getFilterPhone before the compare; a null phone
        // is compared as an empty string, and false means nothing was uploaded.
        if (item.number != getFilterPhone(mDstPhone ?: "")) return false
        val dataList = ArrayList<CallRecordTypeData>()
        dataList.add(
            CallRecordTypeData(
                item.type,
                item.number,
                item.diabolo_duration,
                item.duration,
                item.start_time,
                getChannel(),
                item.hangup_type
            )
        )
        // A new service is built on every call, using the shared OkHttp client and the call-record
        // base URL from fetchCallUrl.
        val service = Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(TaskService::class.java)
        // The record is tied to the live order id from the shared view model, not to the local
        // orderId copy.
        val callRecord = KeeperUploadCallRecordBody(mIssueCommitDataViewModel.mOrderId.value!!, dataList)
        service.uploadCallRecord(callRecord).awaitFlashResponse()
        // True is returned once the await has returned.
        return true
    }

}
