/*
 * Collects photos and a remark for tagging a delivery task, then either returns them to the
 * calling activity or sends them to the server. onViewPrepared wires the views; picked images are
 * first given upload parameters by tagUploadPrefer, then uploaded by OssUploader, and each success
 * is appended to photoList. photoList is the one list shared by the grid adapter, the preview
 * screen and the submit request. Subclasses decide when submitting is allowed through
 * getSubmitEnable and are told to re-check through judgeSubmitEnable after every edit, upload or
 * returned screen.
 */
package com.velmebex.express.delivery

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.bigbar.ImageDisplayActivity
import com.velmebex.express.parcel.data.QuickKey
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.reimbursement.imagepicker.GlideImageLoader
import com.velmebex.express.task.DeliverTaskService
import com.velmebex.express.task.data.AttachmentData
import com.velmebex.express.task.data.MarkRequestBoy
import com.velmebex.view.click.clickWithTrigger
import com.velmebex.express.upload.OssUploader
import com.velmebex.express.courier.R
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.titlebar.TitleBar
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog
import retrofit2.Retrofit

abstract class TagPhotoRemarkFragment : LoggingFragment() {

    /**
     * Holds uploaded photos only, each with path set to the object URL and objectKey set to the
     * storage key; the adapter is given this same list, so it must be re-set after changes.
     */
    protected val photoList = ArrayList<QuickKey>()
    /**
     * Caps the grid and sets how many more images the picker may return, for example 9 with 3
     * photos gives a select limit of 6.
     */
    protected var maxImages = 9
    /**
     * Read from the arguments in setupPhotoRecycler and decides whether submitTagReason returns
     * data to the caller or calls the server.
     */
    private var chooseTag = false

    companion object{
        const val TAG_REMARK = "tagRemark"
        const val IMAGE_LIST = "imageList"
        const val REQUEST_PICK_IMAGE = 111
        const val REQUEST_DISPLAY_IMAGE = 222
    }

    override fun getLayoutRes() = R.layout.photo_remark

    /**
     * setupPhotoRecycler must run before initListener, because initListener casts the already-set
     * adapter to attach its click handler.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        initHintsAndTitle()
        setupPhotoRecycler()
        initListener()
        initImagePicker()
    }

    private fun initHintsAndTitle(){
        requireView().findViewById<TextView>(R.id.photoHint).also {
            val ssb = SpannableStringBuilder("*${getString(R.string.uploadPhoto)}  ${getString(R.string.photoContent)}")
            // Colors only the first character, the leading asterisk, red.
            ssb.setSpan(ForegroundColorSpan(Color.parseColor("#fe0000")), 0, 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Colors the trailing photoContent text gray by counting back its length from the end,
            // for example a 20-character text with a 4-character photoContent gets the span 16 to
            // 20.
            ssb.setSpan(ForegroundColorSpan(Color.parseColor("#999999")),
                    ssb.length-getString(R.string.photoContent).length, ssb.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            it.text = ssb
        }
        requireView().findViewById<TextView>(R.id.remarkHint).also {
            val ssb = SpannableStringBuilder("*${getString(R.string.note)}")
            ssb.setSpan(ForegroundColorSpan(Color.parseColor("#fe0000")), 0, 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            it.text = ssb
        }
        requireView().findViewById<TitleBar>(R.id.photoRemarkTitle).run {
            // Both the title bar and titleText show the same "title" argument, which is also
            // returned as markText on submit.
            this.tvTitle.text = arguments?.getString("title")
        }
        requireView().findViewById<TextView>(R.id.titleText).also { it.text = arguments?.getString("title") }
        // Each edit of the remark asks the subclass to re-check whether submitting is allowed.
        requireView().findViewById<EditText>(R.id.inputRemark).addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                judgeSubmitEnable()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    private fun setupPhotoRecycler() {
        requireView().findViewById<RecyclerView>(R.id.photoRecyclerView).run {
            layoutManager =
                GridLayoutManager(this@TagPhotoRemarkFragment.context, 5,GridLayoutManager.VERTICAL,false)
            adapter = ImageGridAdapter().apply {
                setMaxImgCount(this@TagPhotoRemarkFragment.maxImages)
                setImages(photoList)
                // Display-only mode is off unless the arguments set isDisplay to true.
                setIsDisplay(arguments?.getBoolean("isDisplay",false) == true)
            }

        }
        chooseTag =  arguments?.getBoolean("chooseTag",false) == true
    }

    open fun submitTagReason() {
        val remarkInput = requireView().findViewById<EditText>(R.id.inputRemark)
        // A blank or whitespace-only remark becomes null so no remark is sent or returned.
        val markText = if (remarkInput.text.toString().trim().isEmpty()) {
            null
        } else {
            remarkInput.text.toString().trim()
        }
        // Requires the arguments to be set; the stored Long is narrowed to Int for the request.
        val tagId = arguments!!.getLong("markId").toInt()
        val photoUploadList = if (photoList.isEmpty()) {
            null
        } else {
            ArrayList<AttachmentData>().apply {
                // Sends storage keys, not URLs; every entry must have objectKey set, as
                // uploadImage does, or the non-null assertion throws.
                photoList.forEach { add(AttachmentData(it.objectKey!!)) }
            }
        }

        // When only choosing a tag, hand the result back to the caller instead of submitting it
        if (chooseTag) {
            val intent = Intent()
            intent.putExtra("markId", tagId)
            intent.putExtra("markText", arguments!!.getString("title"))
            if (!markText.isNullOrEmpty()) {
                intent.putExtra(TAG_REMARK, markText)
            }
            if (photoList.isNotEmpty()) {
                intent.putExtra(IMAGE_LIST, photoList)
            }
            // The caller receives markId, the title as markText and, only when present, the remark
            // and the photo list.
            _mActivity.setResult(Activity.RESULT_OK, intent)
            _mActivity.finish()
            return
        }

        val loading = LoadingDialog(_mActivity)
        loading.setCancelable(false)
        loading.show()
        // The request runs in the fragment's lifecycle scope so it suspends while the fragment is
        // below the created state.
        lifecycleScope.launchWhenCreated {
            try {
                val response = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(DeliverTaskService::class.java)
                    .mark(
                        arguments!!.getString("task_id")!!,
                        MarkRequestBoy(tagId, null, null, photoUploadList, markText)
                    )
                    .awaitFlashResponse(true, true)
                // Only code 1 closes the screen with a result; any other code leaves it open with
                // the dialog dismissed by the finally block.
                if (response != null && response.code == 1) {
                    val intent = Intent()
                    intent.putExtra("markId", tagId)
                    intent.putExtra("markText", arguments!!.getString("title"))
                    _mActivity.setResult(Activity.RESULT_OK, intent)
                    _mActivity.finish()
                }
            } catch (e: FlashErrorResponse) {
                // A server error is shown to the user with its message and the screen stays open.
                Toast.makeText(
                    requireActivity(),
                    e.errorResponse.message,
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                loading.dismiss()
            }
        }
    }

    /**
     * Returns false by default, so the submit button does nothing until a subclass overrides this.
     */
    open fun getSubmitEnable(): Boolean = false

    private fun initImagePicker() {
        // ImagePicker is a shared instance, so these settings apply to every later picker launch;
        // selectLimit is replaced before each launch from the add cell.
        val imagePicker = ImagePicker.getInstance()
        imagePicker.run {
            imageLoader = GlideImageLoader()
            isShowCamera = true
            isCrop = false
            selectLimit = 1
            outPutX = 1330
            outPutY = 1000
        }
    }

    private fun initListener() {
        requireView().findViewById<TitleBar>(R.id.photoRemarkTitle).back.setOnClickListener { _mActivity.onBackPressed() }

        // Submitting happens only when the subclass reports the form as complete.
        requireView().findViewById<TextView>(R.id.submitConfirm).clickWithTrigger {
            if (getSubmitEnable()){
                submitTagReason()
            }
        }

        (requireView().findViewById<RecyclerView>(R.id.photoRecyclerView).adapter as ImageGridAdapter).setOnItemClickListener(
            object : ImageGridAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // Position -1 is treated as the add-photo cell and opens the picker limited to
                    // the remaining free slots.
                    if (position == -1) {
                        ImagePicker.getInstance().selectLimit = maxImages - photoList.size
                        toTakePhoto(-1)
                    } else {
                        // Any other position opens a preview of the whole list at that index; its
                        // result arrives under REQUEST_DISPLAY_IMAGE.
                        val intent = Intent(_mActivity, ImageDisplayActivity::class.java)
                        intent.putExtra(
                            "extra_image_items",
                            photoList
                        )
                        intent.putExtra(
                            "selected_image_position",
                            position
                        )
                        intent.putExtra("extra_from_items", true)
                        startActivityForResult(
                            intent,
                            REQUEST_DISPLAY_IMAGE
                        )
                    }
                }
            })

        requireView().findViewById<ImageView>(R.id.backTag).setOnClickListener { _mActivity.onBackPressed() }
    }


    /**
     * Runs the storage upload on a background thread and applies the outcome on the UI thread; it
     * owns and always dismisses the progress dialog it receives.
     */
    private fun uploadImage(
        imagePreData: ImagePreData,
        imageItem: ImageItem,
        progressDialog: ProgressDialog
    ) {
        // If the upload throws, the dialog is dismissed, the failure toast is shown and
        // judgeSubmitEnable is called.
        doAsync(exceptionHandler = {
            activity?.runOnUiThread {
                progressDialog.dismiss()
                Toast.makeText(
                    requireActivity(),
                    R.string.image_loading_fail,
                    Toast.LENGTH_SHORT
                ).show()
                judgeSubmitEnable()
            }
        }, task = {
            var result = OssUploader.uploadFile(
                imagePreData.endpoint, imagePreData.access_key_id,
                imagePreData.signature, imagePreData.bucket_name,
                imagePreData.object_key, imageItem.path, imagePreData.date
            )
            requireActivity().runOnUiThread {
                progressDialog.dismiss()
                // Only HTTP status 200 counts as success; the photo is then added with the URL and
                // key from the upload parameters.
                if (result != null && result.statusCode == 200) {
                    photoList.add(QuickKey().apply {
                        path = imagePreData.object_url
                        objectKey = imagePreData.object_key
                    })
                    (requireView().findViewById<RecyclerView>(R.id.photoRecyclerView).adapter as? ImageGridAdapter)?.setImages(photoList)
                } else {
                    Toast.makeText(
                        requireActivity(),
                        R.string.image_loading_fail,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Called on success and failure so the submit state follows the new photo count.
                judgeSubmitEnable()
            }
        })
    }

    /**
     * Both branches fall through to judgeSubmitEnable at the end, except the early returns on
     * empty or missing results, which leave the method before it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PICK_IMAGE ) {
            (data?.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem>).let {
                if (it.isNullOrEmpty()) return
                // Each selected image is sent through the upload steps below.
                it.forEach { item ->
                val path = item.path
                // Sends only the file name, for example "/sdcard/DCIM/a.jpg" gives "a.jpg"; a path
                // without a slash is sent whole.
                val fileName = path.substringAfterLast("/")
                val msg = resources.getString(R.string.image_uploading)
                // Each selected image gets its own dialog and its own coroutine, so uploads can
                // finish in any order and photoList follows that completion order.
                val progressDialog = requireActivity().indeterminateProgressDialog(message = msg)
                lifecycleScope.launchWhenCreated {
                    Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(DeliverTaskService::class.java)
                        .tagUploadPrefer(fileName)
                        .awaitFlashResponse()
                        ?.apply {
                            // On success the dialog is handed to uploadImage and the return skips
                            // the failure handling below.
                            if (code == 1 && this.data != null) {
                                uploadImage(this.data!!, item, progressDialog)
                                return@launchWhenCreated
                            }
                        }
                    // Reached when the response is null, its code is not 1 or it carries no data.
                    progressDialog.dismiss()
                    Toast.makeText(
                        requireActivity(),
                        R.string.image_loading_fail,
                        Toast.LENGTH_SHORT
                    ).show()
                    judgeSubmitEnable()
                }
                }
            }
        }

        if (requestCode == REQUEST_DISPLAY_IMAGE){
            (data?.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem>).let {
                if (it == null) return
                // Keep only the photos that are still present after the preview screen
                var newList =  ArrayList<QuickKey>()
                // An entry is kept when any returned item has the same path; the original order is
                // kept and entries removed in the preview drop out.
                photoList.forEach{ item1 ->
                    if (it.any { item2->item2.path ==item1.path }){
                        newList.add(item1)
                    }
                }
                photoList.clear()
                photoList.addAll(newList)
                (requireView().findViewById<RecyclerView>(R.id.photoRecyclerView).adapter as? ImageGridAdapter)?.setImages(photoList)
            }
        }
        judgeSubmitEnable()
    }

    /**
     * Opens the picker with TAKE set; the result always arrives under REQUEST_PICK_IMAGE.
     */
    fun toTakePhoto(requestCode: Int) {
        val intent = Intent(context, ImageGridActivity::class.java)
        intent.putExtra("TAKE", true)
        startActivityForResult(intent, REQUEST_PICK_IMAGE)
    }

    /**
     * Called after remark edits, after each upload succeeds or fails, and after returned screens,
     * so subclasses can refresh the submit state that getSubmitEnable reports.
     */
    abstract fun judgeSubmitEnable()
}
