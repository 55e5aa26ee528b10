/*
 * Collects an order id, a set of photos and a reason category, uploads every photo, then hands the
 * results back to the fragment that opened this one. onViewPrepared sets up the order-id field
 * from the arguments, builds the dialog and listeners, loads the reason categories into a tag
 * layout and wires the photo grid. takePhotoResult adds photos and the preview result prunes them,
 * while judgeSubmit keeps the confirm button in step with the selected category, the photos and
 * the remark. On confirm, uploadPhotos asks the server for upload parameters per photo through
 * preUpload, pushes the file with uploadImage and stores its object key, and setResult returns
 * everything once all uploads succeed.
 */
package com.velmebex.express.bigbar

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.upload.OssUploader
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.adapter.DstPickAdapter
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.UpLoadFragment
import com.velmebex.express.input.InputService
import com.velmebex.express.input.data.InputData
import com.velmebex.express.parcel.data.QuickKey
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.reimbursement.imagepicker.GlideImageLoader
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.flowlayout.FlowLayout
import com.velmebex.widget.flowlayout.TagAdapter
import com.velmebex.widget.flowlayout.TagFlowLayout
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import kotlinx.android.synthetic.main.dialog_information.view.*
import kotlinx.android.synthetic.main.fragment_input_orderid_upload.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit

class InputOrderIdUploadFragment : UpLoadFragment() {
    /**
     * Mutated in place, then passed to setImages again after each change; an entry with a null
     * objectKey has not been uploaded yet.
     */
    var mPhotos: ArrayList<QuickKey> = arrayListOf()
    var mAdapter: DstPickAdapter? = null

    val listMaker = arrayListOf<ConfigItem>()
    /**
     * The selected reason category, or null when no tag is selected; tapping the selected tag
     * again clears it.
     */
    var mConfigItem: ConfigItem? = null

    lateinit var mDialogView: View
    lateinit var mDialog: Dialog

    /**
     * Must run before initListener, because the confirm click shows mDialog, which is lateinit.
     */
    private fun initDialog() {
        mDialog = Dialog(_mActivity, R.style.hint_null_Dialog)
        mDialogView = View.inflate(_mActivity, R.layout.dialog_information, null)
        mDialogView.tv_know.setOnClickListener { mDialog.dismiss() }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_input_orderid_upload
    }

    private fun initListener() {


        input_order_title.back.setOnClickListener {
            hideSoftInput()
            _mActivity.onBackPressed()
        }

        tv_input_confrim.setOnClickListener {
            hideSoftInput()
            // An empty order id shows the information dialog instead of uploading; the content
            // view is attached only when the dialog is shown.
            if (edt_input_order.text.isEmpty()) {
                mDialog.show()
                mDialog.setContentView(mDialogView)
                return@setOnClickListener
            }
            val enteredOrderId = edt_input_order.text.toString()
            uploadPhotos(enteredOrderId)
            hideSoftInput()
        }

        edt_input_order.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Strips spaces and keeps the cursor beside the same character. For "AB C D" with the
            // cursor at 4, "AB C" holds one space, so the cursor lands at 3 in "ABCD". setText
            // fires this watcher again, but the text then has no spaces, so it stops.
            override fun afterTextChanged(s: Editable?) {
                if (s?.toString()?.contains(" ") == true) {
                    val text = s.toString()
                    // selectionStart can be -1, so it is clamped into the text before substring
                    // uses it.
                    val cursor = edt_input_order.selectionStart.coerceIn(0, text.length)
                    edt_input_order.setText(text.replace(" ", ""))
                    edt_input_order.setSelection(cursor - text.substring(0, cursor).count { it == ' ' })
                }
            }
        })

        inputRemark.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The remark only affects the button when category 99 is selected.
                judgeSubmit()
            }
        })

    }


    /**
     * A category with id 5 plus one photo enables the button. Id 99 also needs a remark: "  "
     * trims to empty and keeps the button disabled.
     */
    private fun judgeSubmit() {
        tv_input_confrim.isEnabled =
            if (mConfigItem == null || mPhotos.isEmpty()) {
               false

            } else if (mConfigItem!!.id != 99L) {
                true
            } else {
                !TextUtils.isEmpty(inputRemark.text.toString().trim())
            }
    }


    /**
     * Limits typed characters to digits, ASCII letters, '-' and '_'.
     */
    class OrderIdKeyListener : DigitsKeyListener() {

        override fun getInputType(): Int {
            return InputType.TYPE_TEXT_VARIATION_PASSWORD       }

        override fun getAcceptedChars(): CharArray {
            return "1234567890QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm-_".toCharArray()
        }
    }

    /**
     * Request code 7 is the preview screen opened from the grid. A photo is kept only if its path
     * is in the returned list, in its old order and with its objectKey. For a, b, c with a, c
     * returned, b is dropped. A missing extra leaves the photos unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 7) {
            val images: ArrayList<ImageItem>? = data?.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem>
            if (images != null) {
                // 根据相册选择结果更新mPhotos
                val updatedPhotos = ArrayList<QuickKey>()
                    for (photo in mPhotos) {
                        if (images.any { it.path == photo.path }) {
                            updatedPhotos.add(photo)
                        }
                    }
                mPhotos.clear()
                mPhotos.addAll(updatedPhotos)
                _phone_recy.adapter = mAdapter?.also { it.setImages(mPhotos) }
                judgeSubmit()
            }
        }
    }


    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // Prefills "TH" unless isNoTh is true.
        if (!(arguments?.getBoolean("isNoTh", false) == true)) {
            edt_input_order.setText("TH")
        }
        // This if has no braces, so it guards only the key listener line; cursor placement and
        // showSoftInput always run.
        if(arguments!=null && arguments!!.getBoolean("otherSymbol", false))
        edt_input_order.keyListener = OrderIdKeyListener()
        edt_input_order.setSelection(edt_input_order.text.toString().trim().length)
        showSoftInput(edt_input_order)
        // A title clears the "TH" prefill and also serves as the hint.
        arguments?.getString("title")?.let {
            input_order_title.tvTitle.text = it
            edt_input_order.setSelection(0)
            edt_input_order.setText("")
            edt_input_order.setHint(it)
        }

        arguments?.getString("title")?.let {
            input_order_title.tvTitle.text = it
        }
        // Runs after the title block, so inputHint wins over the title as hint.
        arguments?.getString("inputHint")?.let {
            edt_input_order.setHint(it)
        }

        initDialog()
        initListener()

        // Categories are appended to listMaker and the tag adapter is built only once the read
        // returns.
        lifecycleScope.launchWhenCreated {
            ConfigurationReader.instance().getConfigItemListFromJson("parcel_scan_manual_import_category")?.let {
                listMaker.addAll(it)
            }

            inputMark?.adapter = object : TagAdapter<ConfigItem>(listMaker) {

                override fun getView(parent: FlowLayout, position: Int, t: ConfigItem): View =
                    (View.inflate(context, R.layout.textview_mark, null) as TextView).apply {
                        text = t.text
                    }
            }
            inputMark.setOnTagClickListener(object : TagFlowLayout.OnTagClickListener {
                override fun onTagClick(view: View, position: Int, parent: FlowLayout) {
                    // Uses ConfigItem equality, so a second tap on the same tag toggles the
                    // selection off.
                    mConfigItem =
                        if (mConfigItem == listMaker[position]) null else listMaker[position]
                    judgeSubmit()
                    // Only category 99 shows the free-text reason, which judgeSubmit then
                    // requires.
                    if (mConfigItem?.id == 99L) {
                        _input_reason_layout.visibility = View.VISIBLE
                    } else {
                        _input_reason_layout.visibility = View.GONE
                    }
                }

            })

        }

        // Four columns, with a right-hand gap on each cell added by the decoration below.
        _phone_recy.layoutManager = GridLayoutManager(context, 4, LinearLayoutManager.VERTICAL, false)
        mAdapter = DstPickAdapter().apply { setImages(mPhotos) }


        _phone_recy.adapter = mAdapter
        _phone_recy.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, position: Int, parent: RecyclerView) {
                super.getItemOffsets(outRect, position, parent)
                outRect.right = resources.getDimension(com.velmebex.express.update.R.dimen.dimen10).toInt()
            }
        })
        (_phone_recy.adapter as DstPickAdapter).setOnItemClickListener(object :
            DstPickAdapter.OnItemClickListener {

            override fun onItemClick(view: View, position: Int) {
                // Position -1 is treated as the add-photo request; any other position opens the
                // preview.
                if (position == -1) {
                    // 选择相册
                    val imagePicker = ImagePicker.getInstance()
                    // The picker may select only the remaining slots: with one photo, the limit is
                    // 2.
                    imagePicker.selectLimit =
                        3 - mPhotos.size
                    // The grid shows the taken photo through the picker's loader, which no other screen may have set yet.
                    imagePicker.imageLoader = GlideImageLoader()
                    choosePop(_root,true)
                } else {
                    // 预览大图
                    startActivityForResult(Intent(_mActivity, ImageDisplayActivity::class.java).apply {
                        putExtra("extra_image_items", mPhotos) // 将已选择的图片列表传递给预览页面
                        putExtra("selected_image_position", position) // 当前预览大图的位置
                        putExtra("extra_from_items", true)
                    }, 7)
                }
            }

        })

    }

    override fun chosePhotoResult(path: String?) {
    }

    /**
     * Builds a Retrofit client on each call against fetchCallUrl and asks the server for signed
     * upload parameters for the file name. The data is returned only when code is 1; any other
     * code or a null response gives null.
     */
    internal suspend fun preUpload(fileName: String): ImagePreData? {
        Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(InputService::class.java)
            .inputUpload(fileName)
            .awaitFlashResponse()
            ?.run {
                return if (code == 1) {
                    data
                } else {
                    null
                }
            }
        return null
    }


    override fun takePhotoResult(path: String,requestCode :Int?) {
        // The new entry has no objectKey, so the next uploadPhotos uploads it.
        QuickKey().apply {
            this.path = path
            mPhotos.add(this)
        }
        (_phone_recy.adapter as DstPickAdapter).setImages(mPhotos)
        judgeSubmit()
    }

    /**
     * Sends the file uncompressed using the fields from preUpload. Only HTTP 200 counts as
     * success, and a null result is a failure. path must be set, which takePhotoResult always
     * does.
     */
    internal suspend fun uploadImage(imagePreData: ImagePreData, imageItem: QuickKey): Boolean {
        val result = OssUploader.uploadFile(
            imagePreData.endpoint, imagePreData.access_key_id, imagePreData.signature,
            imagePreData.bucket_name, imagePreData.object_key, imageItem.path!!, imagePreData.date,
            withCompress = false
        )
        return result?.statusCode == 200
    }

    /**
     * Uploads photos in order and stops at the first failure. Photos that already have an object
     * key are skipped, so a retry after a partial failure sends only the remaining ones.
     */
    private fun uploadPhotos(orderInfo: String) {
        if (mPhotos.isEmpty()) {
            return
        }
        val dialog = LoadingDialog(_mActivity)
        // The dialog cannot be cancelled, so the user waits until the loop ends and the dialog is
        // dismissed.
        dialog.setCancelable(false)
        dialog.show()
        lifecycleScope.launchWhenCreated {
            var isSuccess = true
            for (photo in mPhotos) {
                if (photo.objectKey != null) {
                    // 已经上传过了，就不去再上传了
                    continue
                }
                // The server is given only the last path segment, for example "/sdcard/DCIM/a.jpg"
                // becomes "a.jpg".
                val fileName = photo.path!!.substringAfterLast("/")
                val imagePreData = preUpload(fileName)
                if (imagePreData == null) {
                    isSuccess = false
                    break
                }
                // The file transfer runs on Dispatchers.Default, off the main thread.
                val uploadResult = withContext(Dispatchers.Default) {
                    uploadImage(imagePreData, photo)
                }
                if (!uploadResult) {
                    isSuccess = false
                    break
                } else {
                    // Recording the key marks the photo as uploaded for retries and for setResult.
                    photo.objectKey = imagePreData.object_key
                }
            }
            dialog.dismiss()
            if (isSuccess) {
                // Reached only when every photo has an objectKey, which setResult asserts with !!.
                setResult(orderInfo)
            } else {
                Toast.makeText(requireActivity(), R.string.image_loading_fail, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns the order id under "expressid", plus an InputData holding the object keys, the
     * category id as Int (null if none) and the trimmed remark. It then pops this fragment.
     */
    fun setResult(orderInfo:String ){
        val bundle = Bundle()
        bundle.putString("expressid", orderInfo)
        bundle.putSerializable("input_data", InputData(
            image_keys = mPhotos.map { it.objectKey!! }.toMutableList(),
            input_reason_category = mConfigItem?.id?.toInt(),
            manual_import_reason =  inputRemark.text.toString().trim()
        ))
        setFragmentResult(Activity.RESULT_OK, bundle)
        pop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
