/*
 * Lets the user attach one photo of a payment slip, enter a slip id and pick a bank, then submits
 * them as payment evidence for the reference number passed in the arguments. The picker result
 * stores the chosen image and clears objectKey. Confirming the submit dialog then takes one of two
 * paths. If there is no objectKey yet, preUploadImage asks the server for upload parameters,
 * uploadImage sends the file to OSS, and only then does uploadEvidence run. Otherwise
 * uploadEvidence runs directly. A single non-cancelable LoadingDialog is passed along this chain
 * and dismissed at whichever step ends it.
 */
package com.velmebex.express.gbpay

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.lifecycle.lifecycleScope
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.example.zhouwei.library.CustomPopWindow
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.common.RotationOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.pay.data.CredentialsBody
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.reimbursement.imagepicker.GlideImageLoader
import com.velmebex.express.task.data.QrInfoData
import com.velmebex.express.web.WebViewFragment
import com.velmebex.payment.api.PayService
import com.velmebex.express.upload.OssUploader
import com.velmebex.resource.common.R
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.input.ClearImageEditText
import com.velmebex.widget.input.DensityUtils.getDp
import com.velmebex.widget.titlebar.TitleBar
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Screen that collects a slip photo, slip id and bank, and posts them as payment evidence before
 * returning RESULT_OK.
 */
class UploadPayEvidenceFragment : LoggingFragment() {

    private var popupWindow: PopupWindow? = null
    /**
     * Comes from the "qrInfoData" argument; its payment_bank_scb_list fills the bank dropdown.
     */
    private var qrInfo: QrInfoData? = null
    /**
     * Read from the "referenceNo" argument, or empty when absent, and sent with the evidence.
     */
    private var referenceNo = ""
    /**
     * The single picked image; while it is null the submit button only shows a toast.
     */
    var selectedImage: ImageItem? = null
    /**
     * OSS key of the uploaded photo, set only after OSS answers 200. It is cleared when a new
     * photo is picked, so a retry after a failed evidence call reuses the upload, while a new
     * photo forces a fresh one.
     */
    var objectKey: String? = null
    /**
     * Code of the chosen bank row; submit is refused while it is null or empty.
     */
    var bankCode: String? = null

    override fun getLayoutRes(): Int {
        return R.layout.fragment_image_evidence
    }

    /**
     * Shows the selected file in photoImage through Fresco, decoded at the view's current width
     * and height and rotated from the image metadata. Callers must set selectedImage first.
     */
    private fun showSelectedPhoto() {

        val requst = ImageRequestBuilder.newBuilderWithSource(
            Uri.Builder().scheme("file")
                .path(selectedImage!!.path)
                .build()
        )
            .setRotationOptions(RotationOptions.autoRotate())
            .setLocalThumbnailPreviewsEnabled(true)
            .setResizeOptions(
                ResizeOptions(
                    requireView().findViewById<SimpleDraweeView>(R.id.photoImage).width,
                    requireView().findViewById<SimpleDraweeView>(R.id.photoImage).height
                )
            )
            .build();
        val controller = Fresco.newDraweeControllerBuilder()
            .setImageRequest(requst)
            .setOldController(requireView().findViewById<SimpleDraweeView>(R.id.photoImage).controller)
            .build();
        requireView().findViewById<SimpleDraweeView>(R.id.photoImage).controller = controller

    }

    /**
     * Sets up the shared ImagePicker instance for one uncropped image per pick.
     */
    private fun initImagePicker() {
        val imagePicker = ImagePicker.getInstance()
        imagePicker.imageLoader = GlideImageLoader()  // 设置图片加载器
        imagePicker.isShowCamera = true  //显示拍照按钮
        imagePicker.isCrop = false  //不进行裁剪
        imagePicker.setSelectLimit(1)  //最多选择1张图片
        imagePicker.outPutX = 200  //保存文件的宽度 单位像素
        imagePicker.outPutY = 200  //保存文件的高度 单位像素
    }

    /**
     * Builds a new dropdown under bankSelect on every tap, listing qrInfo.payment_bank_scb_list;
     * it throws if qrInfo or that list is null.
     */
    private fun initPopWindow() {
        val contentView =
            View.inflate(context, R.layout.pop_bank_recyclerview, null)
        // Declared before the listener so the row-click lambda can dismiss the window assigned
        // further down.
        var bankPopWindow: CustomPopWindow? = null

        //处理popWindow 显示内容
        val adapter = BankAdapter(qrInfo?.payment_bank_scb_list!!)
        contentView.findViewById<ListView>(R.id.list_reimburse_category).adapter = adapter
        contentView.findViewById<ListView>(R.id.list_reimburse_category).onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                requireView().findViewById<TextView>(R.id.bankSelect).text = qrInfo?.payment_bank_scb_list!![position].name
                requireView().findViewById<TextView>(R.id.bankSelect)
                    .setTextColor(resources.getColor(android.R.color.black))
                bankCode = qrInfo?.payment_bank_scb_list!![position].code
                bankPopWindow?.dissmiss()
            }
        //创建并显示popWindow
        bankPopWindow =
            CustomPopWindow.PopupWindowBuilder(context)
                .setView(contentView)
                .size(
                    requireView().findViewById<TextView>(R.id.bankSelect).width,
                    getDp(210)
                ) //显示大小
                .create()
                .showAsDropDown(
                    requireView().findViewById<TextView>(R.id.bankSelect)
                )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the picker's RESULT_CODE_ITEMS is handled, whatever the request code; the first
        // item is taken because the select limit is 1.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            //添加图片返回
            val images = data?.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS) as? ArrayList<ImageItem>
            if (images != null) {
                selectedImage = images[0]
                // Cleared so the next submit uploads this new file instead of reusing an older
                // key.
                objectKey = null
                showSelectedPhoto()
            }
        }
    }


    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {

        // The picker is configured before any listener can open it.
        initImagePicker()

        referenceNo = arguments?.getString("referenceNo") ?: ""
        qrInfo = (arguments?.getSerializable("qrInfoData") as QrInfoData?)


        requireView().findViewById<SimpleDraweeView>(R.id.photoImage).setOnClickListener {
            toTakePhoto(0)
        }
        requireView().findViewById<TextView>(R.id.clickUploadEvidence).setOnClickListener {

            if (selectedImage == null) {
                Toast.makeText(requireActivity(), R.string.preTakePhotoUpload, Toast.LENGTH_LONG).show()
            } else {
                // Checks run in order: image, non-empty slip id, slip id length 5 to 50, then
                // bank. For example, "1234" fails the length check, while a 5-character id passes.
                if (TextUtils.isEmpty(requireView().findViewById<ClearImageEditText>(R.id.slip_id_input).text)) {
                    Toast.makeText(requireActivity(), R.string.slip_id_hint, Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                } else if (requireView().findViewById<ClearImageEditText>(R.id.slip_id_input).text!!.length < 5 || requireView(
                    ).findViewById<ClearImageEditText>(R.id.slip_id_input).text!!.length > 50
                ) {

                    Toast.makeText(requireActivity(), R.string.slip_limit_toast, Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }

                if (TextUtils.isEmpty(bankCode)) {
                    Toast.makeText(requireActivity(), getString(R.string.chose_bank), Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }

                // Submission happens only after the user confirms this dialog.
                requireActivity().alert(
                    getString(R.string.commit_pay_evidence_hint),
                    getString(R.string.commit_hint)
                ) {
                    positiveButton(getString(R.string.confirm)) {
                        val loadingView = LoadingDialog(_mActivity)
                        // Non-cancelable so the user can't act while the upload chain runs; each
                        // end of the chain dismisses it.
                        loadingView.setCancelable(false)
                        loadingView.show()
                        // With no key the image is uploaded first and then chains into
                        // uploadEvidence; with a key the image upload is skipped.
                        if (objectKey.isNullOrEmpty()) {
                            preUploadImage(selectedImage!!, loadingView)
                        } else {
                            lifecycleScope.launchWhenCreated {
                                uploadEvidence(loadingView)
                            }
                        }
                    }
                    negativeButton(getString(R.string.cancel)) {

                    }
                }.show()
            }
        }
        requireView().findViewById<TitleBar>(R.id.titleBar).back.setOnClickListener {
            _mActivity.onBackPressed()
        }

        // Opens an explanatory web page in WebViewFragment.
        requireView().findViewById<TextView>(R.id.what_slip_id).setOnClickListener {
            val t = WebViewFragment()
            t.url = "https://drive.google.com/file/d/1eJfQ6LcMVOPlxsjW4DxzxjNsG2uzdgUm/view"
            start(t)
        }
        requireView().findViewById<TextView>(R.id.bankSelect).setOnClickListener {
            initPopWindow()
        }
    }


    /**
     * Opens the picker's grid screen; the result arrives in onActivityResult.
     */
    fun toTakePhoto(requestCode: Int) {
        val intent = Intent(context, ImageGridActivity::class.java)
        intent.putExtra("TAKE", true) // 是否是直接打开相机
        startActivityForResult(intent, requestCode)
    }

    /**
     * Posts referenceNo, objectKey, the trimmed slip id and bankCode to PayService at
     * fetchCallUrl(). objectKey and bankCode must be non-null here, which preUploadImage and the
     * submit checks ensure.
     */
    suspend fun uploadEvidence(loadingView: LoadingDialog) {
        val payService = Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(PayService::class.java)
        val response = payService.uploadEvidenceInfo(
            CredentialsBody(
                referenceNo,
                objectKey!!,
                requireView().findViewById<ClearImageEditText>(R.id.slip_id_input).text.toString().trim(),
                bankCode!!
            )
        )
            .awaitFlashResponse()
        // Dismissed before the result is checked, so both success and failure end the loading
        // state.
        loadingView.dismiss()
        // A code of 1 counts as success: the fragment returns RESULT_OK with an empty Bundle and
        // goes back. Any other response leaves the form open with objectKey kept.
        if (response != null && response.code == 1) {
            setFragmentResult(Activity.RESULT_OK, Bundle())
            _mActivity.onBackPressed()

        }
    }

    /**
     * Runs the OSS upload on Dispatchers.Default using the endpoint, key id, signature, bucket,
     * object key and date returned by the server. It returns whatever OssUploader gives, possibly
     * null.
     */
    suspend fun uploadImage(data: ImagePreData, imageItem: ImageItem): PutObjectResult? {
        return withContext(Dispatchers.Default) {
                OssUploader.uploadFile(
                    data.endpoint,
                    data.access_key_id,
                    data.signature,
                    data.bucket_name,
                    data.object_key,
                    imageItem.path,
                    data.date
                )
        }
    }

    /**
     * First asks the server for upload parameters for this file, then uploads to OSS and continues
     * into uploadEvidence in the same coroutine.
     */
    private fun preUploadImage(imageItem: ImageItem, loadingView: LoadingDialog) {
        lifecycleScope.launchWhenCreated {
            // Only the file name goes to the server; for example, "/sdcard/DCIM/a.jpg" becomes
            // "a.jpg".
            val file = imageItem.path.substringAfterLast("/")
            val payService = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(PayService::class.java)
            val response = payService.uploadEvidenceImage(file)
                .awaitFlashResponse()
            if (response != null && response.code == 1) {
                val offer = uploadImage(response.data, imageItem)
                // A null result or any status other than 200 counts as failure, and objectKey
                // stays unset.
                if (offer?.statusCode == 200) {
                    objectKey = response.data.object_key
                    uploadEvidence(loadingView)
                } else {
                    Toast.makeText(requireActivity(), R.string.image_loading_fail, Toast.LENGTH_SHORT).show()
                    loadingView.dismiss()
                }
            } else {
                // If the server refuses to issue upload parameters, only the dialog is closed.
                loadingView.dismiss()
            }
        }
    }
}
