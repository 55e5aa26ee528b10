/*
 * Collects payment evidence: the user picks one photo, enters a slip reference of 5 to 50
 * characters and confirms, and the fragment then submits both. Submission runs in two stages.
 * uploadSelectedImage asks the server for upload parameters and pushes the file to object storage
 * through OssUploader. uploadEvidence then posts the reference number, the stored object key and
 * the trimmed slip text. selectedImage and referenceImagePath are shared between the picker
 * callback and the upload chain, and a non-null referenceImagePath lets a retry skip the image
 * upload. On success the fragment reports RESULT_OK to its caller and navigates back.
 */
package com.velmebex.express.airpay

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.PopupWindow
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.lifecycle.lifecycleScope

import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.common.RotationOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.velmebex.payment.api.PayService
import com.velmebex.express.upload.OssUploader
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.pay.data.AirPayCredentialsBody
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.reimbursement.imagepicker.GlideImageLoader
import com.velmebex.express.task.data.AirPayInfoData
import com.velmebex.express.web.WebViewFragment
import com.velmebex.resources.app.R
import com.velmebex.widget.dialog.LoadingDialog
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity

import kotlinx.android.synthetic.main.fragment_air_image_evidence.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.anko.alert

import retrofit2.Retrofit

class UploadAirPayEvidenceFragment: LoggingFragment() {

    private var pendingToken: String? = null

    private var airPayInfo: AirPayInfoData? = null

    /**
     * Holds the single image chosen in the picker, and the upload button refuses to proceed while
     * it is null.
     */
    var selectedImage: ImageItem? = null

    /**
     * Holds the object key of the uploaded copy of selectedImage. Null means the current selection
     * has not been uploaded yet.
     */
    var referenceImagePath:String? = null

    private var popupWindow: PopupWindow? = null

    /**
     * Taken from the "referenceNo" argument and sent as the first field of the credentials body.
     * It stays empty if the argument is absent.
     */
    private var referenceNo = ""

    override fun getLayoutRes(): Int {
        return R.layout.fragment_air_image_evidence
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // result code the image picker returns with the selected items
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            // The cast with as? yields null when the extra is missing or is not a list, and in
            // that case the current selection is left unchanged.
            val images = data?.getSerializableExtra("extra_result_items") as? ArrayList<*>
            images?.let {
                // Only the first item is read, which matches the selectLimit of 1 set in
                // initImagePicker.
                selectedImage = images[0] as ImageItem
                // Clearing the key forces the next confirm to upload this new image instead of
                // reusing the object key of an earlier one.
                referenceImagePath = null
                loadPhotoPreview()
            }
        }
    }


    @RequiresApi(19)
    override fun onViewPrepared(v: View?, savedInstanceState: Bundle?) {
        // Configures the shared picker instance before any click listener can open
        // ImageGridActivity.
        initImagePicker()
        arguments?.getString("referenceNo")?.let {
            referenceNo = it
        }
        arguments?.getSerializable("qrInfoData")?.let {
            airPayInfo = it as AirPayInfoData
        }

        photoImage.setOnClickListener {
            toTakePhoto(0)
        }
        clickUploadEvidence.setOnClickListener {

            if(selectedImage == null) {
                Toast.makeText(requireActivity(), R.string.preTakePhotoUpload, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(slip_id_input.getText())) {
                Toast.makeText(
                        requireActivity(),
                        getString(R.string.please_input_ref_id),
                        Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }
            // The length check counts the raw text, but uploadEvidence sends the trimmed text. For
            // example, "  ab12  " passes with 8 characters, yet only "ab12" is submitted.
            if (slip_id_input.text!!.length < 5 || slip_id_input.text!!.length > 50) {
                Toast.makeText(requireActivity(), getString(R.string.airpay_ref_limit_5_50), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            } else {
                requireActivity().alert(
                        getString(R.string.commit_pay_evidence_hint),
                        getString(R.string.commit_hint)
                ) {
                    positiveButton(getString(R.string.confirm)) {
                        // The dialog cannot be cancelled by the user. It is dismissed on the
                        // failure branches of uploadSelectedImage, or by uploadEvidence once the
                        // submit call returns.
                        val progressDialog = LoadingDialog(_mActivity)
                        progressDialog.setCancelable(false)
                        progressDialog.show()
                        // With no key yet, the image is uploaded first. If a previous upload
                        // succeeded but the submit failed, only the submit is repeated.
                        if (referenceImagePath.isNullOrEmpty()) {
                            uploadSelectedImage(selectedImage!!, progressDialog)
                        } else {
                            lifecycleScope.launchWhenCreated(){
                                uploadEvidence(progressDialog)
                            }
                        }
                    }
                    negativeButton(getString(R.string.cancel)) {

                    }
                }.show()
            }

        }

        titleBar.back.setOnClickListener {
            _mActivity.onBackPressed()
        }

        what_slip_id.setOnClickListener {
            val  fragment =WebViewFragment()
            fragment.url = "https://drive.google.com/file/d/1cjQrdXBoLzxcbcCQOtI0jFrAxkYW3954/view"
            start(fragment)
        }
    }

    private fun loadPhotoPreview() {
        // Builds a file URI from the picked path and decodes the image at the view's current size,
        // with automatic rotation applied.
        val imageRequest: ImageRequest =
                ImageRequestBuilder.newBuilderWithSource(Uri.Builder().scheme("file").path(selectedImage!!.path).build())
                        .setRotationOptions(RotationOptions.autoRotate())
                        .setLocalThumbnailPreviewsEnabled(true)
                        .setResizeOptions(ResizeOptions(photoImage.width, photoImage.height))
                        .build()
        val controller =
                Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setOldController(photoImage.controller)
                        .build()
        photoImage.controller = controller
    }

    /**
     * onActivityResult checks only resultCode, so the requestCode passed here does not affect how
     * the result is handled.
     */
    fun toTakePhoto(requestCode: Int) {
        val intent = Intent(context, ImageGridActivity::class.java)
        intent.putExtra("TAKE", true)
        startActivityForResult(intent, requestCode)
    }

    private fun initImagePicker() {
        val imagePicker: ImagePicker = ImagePicker.getInstance()
        imagePicker.imageLoader = GlideImageLoader()
        imagePicker.isShowCamera = true
        imagePicker.isCrop = false
        imagePicker.selectLimit = 1
        imagePicker.setOutPutX(200)
        imagePicker.setOutPutY(200)
    }

    /**
     * Runs the blocking OssUploader call on the Default dispatcher and returns its result
     * unchanged, which may be null. The caller treats anything other than a 200 status as a
     * failure.
     */
    private suspend fun uploadImage(data: ImagePreData, image: ImageItem): PutObjectResult? {
        var result: PutObjectResult? = null
        withContext(Dispatchers.Default) {
            result = OssUploader.uploadFile(data.endpoint, data.access_key_id, data.signature, data.bucket_name, data.object_key, image.path, data.date)
        }
        return result
    }

    private fun uploadSelectedImage(image: ImageItem, progressDialog: LoadingDialog) {
        lifecycleScope.launchWhenCreated {
            // Sends only the file name to the server. For example, "/storage/DCIM/a.jpg" becomes
            // "a.jpg".
            val imageName = image.path.substringAfterLast("/")
            val service = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(PayService::class.java)
            val preData = service.uploadEvidenceImage(imageName).awaitFlashResponse()
            // A response code of 1 means the server issued upload parameters. Any other outcome
            // closes the dialog without showing a message.
            if (preData != null && preData.code == 1) {
                val result = uploadImage(preData.data, image)
                if (result?.statusCode == 200) {
                    // The key is stored before submitting, so that a failed submit can later be
                    // retried without uploading the image again.
                    referenceImagePath = preData.data.object_key
                    uploadEvidence(progressDialog)
                } else {
                    Toast.makeText(requireActivity(), R.string.image_loading_fail, Toast.LENGTH_SHORT).show()
                    progressDialog.dismiss()
                }
            } else {
                progressDialog.dismiss()
            }
        }
    }

    /**
     * Posts the reference number, the object key and the trimmed slip text, and closes the dialog
     * whatever the outcome. Only a response code of 1 returns RESULT_OK with an empty Bundle and
     * pops the fragment. Any other outcome leaves the screen and the stored key unchanged.
     */
    private suspend fun uploadEvidence(progressDialog: LoadingDialog) {
        val service = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(PayService::class.java)
        // Both callers set referenceImagePath before reaching this call.
        val response = service.uploadAirPayEvidenceImage(AirPayCredentialsBody(referenceNo, referenceImagePath!!,
                slip_id_input.text.toString().trim()))
                .awaitFlashResponse()
        progressDialog.dismiss()
        if (response != null && response.code == 1){
            setFragmentResult(Activity.RESULT_OK, Bundle())
            _mActivity.onBackPressed()
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
