/*
 * Collects a store staff name plus a drawn signature and/or a photo, uploads the images, then
 * submits the sign info for a pickup task. Drawing goes through WriteActivity and the photo
 * through ImagePicker's ImageGridActivity; onActivityResult stores each result in signImageItem or
 * takeSignImageItem, and judgeSubmitEnable gates the submit button. Submitting shows one
 * non-cancelable LoadingDialog that is passed down the whole chain. submitSignToNet uploads each
 * image that still lacks an objectKey by asking for upload parameters, then calling
 * uploadSignImage, which stores the key and calls submitSignToNet again. Once every present image
 * has a key, it posts the name and keys and finishes the activity on success.
 */
package com.velmebex.express.pickup.type4.sign

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.express.upload.OssUploader
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.authentication.AuthenticationImageItem
import com.velmebex.express.courier.R
import com.velmebex.express.delivery.WriteActivity
import com.velmebex.express.permission.PermissionFragment
import com.velmebex.express.permission.toTakePhotoWithPermissionCheck
import com.velmebex.express.permission.toWriteNameWithPermissionCheck
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.reimbursement.imagepicker.GlideImageLoader
import com.velmebex.express.task.SignService
import com.velmebex.express.task.data.SignInfoSubmitBody
import com.velmebex.widget.dialog.LoadingDialog
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import kotlinx.android.synthetic.main.fragment_customer_staff_sign.*
import org.jetbrains.anko.doAsync
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.ArrayList

/**
 * Open so that subclasses can replace the submit and upload steps, which are all open.
 */
open class CustomerStaffSignFragment : PermissionFragment() {

    companion object {
        const val SIGN_FILE_NAME = "storeCustomerSign.jpg"
        const val REQUEST_WRITE_NAME = 106
        const val REQUEST_TAKE_PHOTO = 109
        /**
         * Cache directory with a trailing separator; drawn signatures are written here and this
         * prefix is stripped from their path in uploadImagePre.
         */
        private val signDirPath =
                ExpressApplication.instance().externalCacheDir?.absolutePath + File.separator
        val basePath: String
            get() = signDirPath
    }

    override fun getLayoutRes(): Int = R.layout.fragment_customer_staff_sign

    /**
     * Drawn signature; its objectKey stays empty until uploadSignImage stores the uploaded key.
     */
    var signImageItem: AuthenticationImageItem? = null
    /**
     * Photo of the signature, handled the same way as signImageItem but uploaded through
     * uploadPhotoImagePre.
     */
    var takeSignImageItem :AuthenticationImageItem? = null

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Configures the shared ImagePicker singleton for a single image, with the camera offered and
     * no cropping.
     */
    private fun initImagePicker() {
        ImagePicker.getInstance().apply {
            imageLoader = GlideImageLoader()
            isShowCamera = true
            isCrop = false // 不进行裁剪
            selectLimit = 1
            outPutX = 200
            outPutY = 200
        }
    }

    private fun initListener() {
        titleBar.back.setOnClickListener { _mActivity.finish() }
        toStaffSign.setOnClickListener { toWriteNameWithPermissionCheck() }
        inputStoreStaffId.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Re-checks the submit button on every edit of the staff field.
            override fun afterTextChanged(s: Editable?) {
                judgeSubmitEnable()
            }
        })
        // The dialog cannot be cancelled, so the user cannot interrupt a running upload or submit
        // chain; the same dialog is reused by every step.
        submitSign.setOnClickListener {
            val dialog = LoadingDialog(_mActivity)
            dialog.setCancelable(false)
            dialog.show()
            submitSignToNet(dialog)
        }

        takeSignPhoto.setOnClickListener { toTakePhotoWithPermissionCheck(REQUEST_TAKE_PHOTO)}
        staffSignTakePhoto.setOnClickListener { toTakePhotoWithPermissionCheck(REQUEST_TAKE_PHOTO)}
        staffSignTakePhoto.isEnabled = true
    }

    /**
     * Needs at least one image and a name that is not blank after trimming, e.g. "  " trims to ""
     * and keeps the button disabled.
     */
    private fun judgeSubmitEnable() {
        submitSign.isEnabled =
            (signImageItem != null || takeSignImageItem != null) &&
                    inputStoreStaffId.text?.toString()?.trim().isNullOrEmpty() == false
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // WriteActivity reports success with its own RESULT_CODE rather than RESULT_OK and returns
        // the drawn file's path under "fileName".
        if (requestCode == REQUEST_WRITE_NAME && resultCode == WriteActivity.RESULT_CODE) {
            val imagePath = data?.getStringExtra("fileName")
            imagePath?.let {
                staffSignImage.setImageBitmap(BitmapFactory.decodeFile(it))
                // A new item replaces the old one, so any objectKey stored for an earlier drawing
                // is dropped and the new drawing is uploaded again.
                signImageItem = AuthenticationImageItem(it, "", null)
            }
        }
        // The photo branch checks only the request code and any returned data, and takes the first
        // picked item.
        data?.let{ it ->
            if (requestCode == REQUEST_TAKE_PHOTO) {
                (it.getSerializableExtra("extra_result_items") as ArrayList<ImageItem>)?.let {
                    it[0]?.apply {
                        // Last path segment, e.g. "/a/b/c.jpg" gives "c.jpg".
                        val file = path.substringAfterLast("/")
                        takeSignImageItem = AuthenticationImageItem(path, file, null)
                        staffSignTakePhoto.setImageBitmap(BitmapFactory.decodeFile(this.path))
                        staffSignTakePhoto.isEnabled = true
                        takeSignPhoto.visibility = View.GONE
                    }
                }
            }
        }
        // Runs for every result so the button follows whatever images are now held.
        judgeSubmitEnable()
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        initListener()
        initImagePicker()
    }

    /**
     * The drawn signature is checked before the photo. Each branch starts one upload and returns,
     * and the upload calls back here, so with both images a submission passes through this method
     * three times: drawn upload, photo upload, final post.
     */
    open fun submitSignToNet(loadingDialog: LoadingDialog){
        signImageItem?.let {
            if (it.objectKey.isNullOrEmpty()) {
                uploadImagePre(loadingDialog)
                return
            }
        }
        takeSignImageItem?.let {
            if (it.objectKey.isNullOrEmpty()) {
                uploadPhotoImagePre(loadingDialog)
                return
            }
        }

        // Empty string when the fragment has no task id argument.
        val taskInfoId = arguments?.getString("pickupTaskId") ?: ""
        lifecycleScope.launchWhenCreated {
            val signService =
                Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(SignService::class.java)
            // The trimmed name is sent, the same value judgeSubmitEnable checked.
            val name = inputStoreStaffId.text.toString().trim()
            val signSubmitBody = SignInfoSubmitBody(name, signImageItem?.objectKey,takeSignImageItem?.objectKey)
            val response = signService.signSubmit(signSubmitBody, taskInfoId).awaitFlashResponse()
            // The dialog is closed whatever the response.
            requireActivity().runOnUiThread { loadingDialog.dismiss() }
            // Only code 1 counts as success; otherwise the activity stays open and both object
            // keys stay stored, so a later submit goes straight to the post.
            if (response != null && response.code == 1) {
                _mActivity.setResult(Activity.RESULT_OK)
                _mActivity.finish()
            }
        }
    }


    /**
     * Opens the image grid with the "TAKE" extra; the request code comes back in onActivityResult.
     */
    override fun toTakePhoto(requestCode: Int) {
        val intent = Intent(context,ImageGridActivity:: class.java)
        intent.putExtra("TAKE", true)
        startActivityForResult(intent, requestCode)
    }

    /**
     * A millisecond timestamp makes each drawing's file name distinct, e.g. basePath +
     * "<millis>_storeCustomerSign.jpg".
     */
    override fun toWriteName() {
        val intent = Intent(context, WriteActivity::class.java)
        intent.putExtra(
                "fileName",
                signDirPath + System.currentTimeMillis() + "_" + SIGN_FILE_NAME
        )
        startActivityForResult(intent, REQUEST_WRITE_NAME)
    }


    /**
     * Asks the server for upload parameters of the drawn signature, naming the file by its path
     * relative to basePath, e.g. "<millis>_storeCustomerSign.jpg".
     */
    open fun uploadImagePre(loadingDialog: LoadingDialog) {
        lifecycleScope.launchWhenCreated {
            val signService =
                Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(SignService::class.java)
            val imageItem = signImageItem!!
            val signatureResponse =
                    signService.getStaffSignImagePro(imageItem.fileName.substringAfterLast(basePath))
                            .awaitFlashResponse()
            // The dialog is closed here and shown again by uploadSignImage.
            loadingDialog.dismiss()
            // Without code 1 and data the chain stops here with the dialog already closed.
            if (signatureResponse != null
                    && signatureResponse.code == 1
                    && signatureResponse.data != null
            ) {
                signatureResponse.data?.let {
                    uploadSignImage(loadingDialog, it, signImageItem!!)
                }
            }
        }
    }

    /**
     * Same as uploadImagePre for the photo, but the file is named only by its last path segment.
     */
    open fun uploadPhotoImagePre(loadingDialog: LoadingDialog){
        lifecycleScope.launchWhenCreated {
            val signService =
                Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(SignService::class.java)
            val imageItem = takeSignImageItem!!
            val signatureResponse = signService.getStaffSignPhotoImagePro(imageItem.fileName.substringAfterLast("/"))
                .awaitFlashResponse()
            loadingDialog.dismiss()
            if (signatureResponse != null
                && signatureResponse.code == 1
                && signatureResponse.data != null
            ) {
                signatureResponse.data?.let {
                    uploadSignImage(loadingDialog, it, takeSignImageItem!!)
                }
            }
        }
    }

    // Uploads the image in the background, then submits again with the stored object key
    fun uploadSignImage(
            loadingDialog: LoadingDialog,
            imagePreData: ImagePreData,
            imageInfo: AuthenticationImageItem
    ) {
        // Shown again because the pre-upload step closed it.
        loadingDialog.show()
        // Anko's doAsync runs the upload off the main thread, so the UI work below goes through
        // runOnUiThread.
        doAsync {
            try {
                val uploadResponse =
                    OssUploader.uploadFile(
                            imagePreData.endpoint,
                            imagePreData.access_key_id,
                            imagePreData.signature,
                            imagePreData.bucket_name,
                            imagePreData.object_key,
                            imageInfo.fileName,
                            imagePreData.date,false
                    )
                // A non-null upload response counts as success; the key is stored on the item, so
                // the next submitSignToNet pass skips this image.
                if (uploadResponse != null) {
                    imageInfo.objectKey = imagePreData.object_key
                    // Re-entered from the background thread; the next step launches its own
                    // lifecycleScope coroutine.
                    submitSignToNet(loadingDialog)
                } else {
                    requireActivity().runOnUiThread {
                        Toast.makeText(
                                requireActivity(),
                                R.string.signSubmitFailure,
                                Toast.LENGTH_SHORT
                        )
                                .show()
                        loadingDialog.dismiss()
                    }
                }
            } catch (e: Exception) {
                requireActivity().runOnUiThread {
                    Toast.makeText(requireActivity(), R.string.signSubmitFailure, Toast.LENGTH_SHORT)
                            .show()
                    loadingDialog.dismiss()
                }
            }
        }
    }
}
