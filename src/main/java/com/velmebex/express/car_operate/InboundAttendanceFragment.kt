/*
 * Records a car's inbound attendance, with or without photos, against the server. operationCar
 * stores the car id, asks the server whether photos are needed, and then either submits the
 * attendance at once or opens the photo area. With photos, the user takes or removes pictures and
 * presses confirm; uploadImages then gets credentials for each photo not yet uploaded, sends it to
 * object storage, and submits the attendance once every photo in mPhotos has an objectKey.
 * mPhotos, carId and isFromScanner are state shared across these steps, so operationCar must run
 * before confirm. Success shows a dialog that finishes the activity; error code 102111 reports the
 * returned car data and shows the server message.
 */
package com.velmebex.express.car_operate

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.express.upload.OssUploader
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.ImageDisplayActivity
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.AttendanceImageBody
import com.velmebex.express.driveout.CarAttendanceData
import com.velmebex.express.driveout.DriveService
import com.velmebex.express.driveout.ImageData
import com.velmebex.express.parcel.data.OperationReturnData
import com.velmebex.express.parcel.data.QuickKey
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.reimbursement.TakePhotoStateData
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.titlebar.TitleBar
import com.google.gson.reflect.TypeToken
import com.lzy.imagepicker.ImagePicker
import com.velmebex.express.reimbursement.imagepicker.GlideImageLoader
import com.lzy.imagepicker.bean.ImageItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.indeterminateProgressDialog
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

/**
 * Hooks into CarOperateFragment through operationCar, onViewPrepared and takePhotoResult, and
 * reports the car back through the inherited dataChange.
 */
class InboundAttendanceFragment : CarOperateFragment() {

    /**
     * Set only in operationCar; reading it in uploadImages or uploadImage before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var carId: String

    /**
     * Kept from operationCar so the submission made after uploads can pass the same scan flag to
     * inBoundAttendance.
     */
    var isFromScanner: Boolean = false

    // 存放照片
    var mPhotos: ArrayList<QuickKey> = arrayListOf()

    /**
     * Submits the inbound attendance with the uploaded photos; the no-photo path sends null.
     */
    private fun unNeedTakePhoto(carId: String, isFromScanner: Boolean, imageList: List<ImageData>? = null) = lifecycleScope.launchWhenCreated {
        // Only FlashErrorResponse is handled here; the photo path reaches this method from
        // uploadImage, whose own catch blocks do not cover this separate coroutine.
        try {
            val service = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(DriveService::class.java)
            // imageList is null on the no-photo path and is still wrapped in AttendanceImageBody,
            // so the body always goes with the call.
            val response = service.inBoundAttendance(carId, isFromScanner, AttendanceImageBody(imageList))
                    .awaitFlashResponse(false, true, false, false, object : TypeToken<ResponseData<CarAttendanceData>>() {}.type)
            // A null response or any code other than 1 ends the coroutine with no dialog or toast.
            if (response == null || response.code != 1) {
                return@launchWhenCreated
            }
            val data = response.data ?: return@launchWhenCreated
            // On the photo path operationCar has already called dataChange with the car id and
            // plate, so only the no-photo path reports the car here.
            if (imageList == null) {
                dataChange(OperationReturnData(data.id, data.plate_number!!))
            }
            val hintDialog = HintDialog(this@InboundAttendanceFragment._mActivity)
            // The message joins driver, barcode, plate and the local time of success, one per
            // line, for example a driver, the scanned carId and a plate, then the formatted time.
            hintDialog.setMessage(getString(R.string.drver_name) + data.driver + " \n" + getString(R.string.car_barcode) + carId + " \n" +
                    getString(R.string.license_plate) + data.plate_number + " \n" + String.format(getString(R.string.successfully_inbound_attendance_at), (DateTimeUtils.getNowStandardData())))
            hintDialog.setTitle(getString(R.string.attendance_successs))
            hintDialog.hintCancelView()
            hintDialog.setListener(object : HintDialog.ButtonClickListener {
                override fun leftClick() {
                    // Pressing the dialog's left button ends the host activity, which closes the
                    // attendance flow.
                    _mActivity.finish()
                }

                override fun rightClick() {}
            })
            hintDialog.show()
        } catch (e: FlashErrorResponse) {
            // For code 102111 the error body is cast to ResponseData<CarAttendanceData>; because
            // of type erasure the cast checks only ResponseData, and if data is null only the
            // message dialog appears.
            if (e.errorResponse.code == 102111) {
                val data = ((e.errorResponse as? ResponseData<CarAttendanceData>)?.data)
                if (data != null) {
                    dataChange(OperationReturnData(data.id, data.plate_number!!))
                }
                val hintDialog = HintDialog(_mActivity)
                hintDialog.setMessage(e.errorResponse.message)
                hintDialog.hintCancelView()
                hintDialog.setListener(object : HintDialog.ButtonClickListener {
                    override fun leftClick() {
                        hintDialog.dismiss()
                    }

                    override fun rightClick() {}
                })
                hintDialog.show()
            } else {
                // Any other server error is shown as a short toast and the screen stays as it is.
                Toast.makeText(requireActivity(), e.errorResponse.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Request code 7 is the preview started from the thumbnail; its returned list replaces
     * mPhotos, so photos removed in the preview are dropped here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == ImagePicker.RESULT_CODE_BACK && requestCode == 7) { // 从图片预览返回
            // A missing or mistyped extra returns early, which also skips the judgeEnable call
            // below.
            val images = data?.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem> ?: return
            val quickItems = arrayListOf<QuickKey>()
            mPhotos.clear()
            images.forEach {
                // Only the picker fields are copied into the new QuickKey; objectKey and the
                // bucket name set by an earlier upload are not carried over.
                val quick = QuickKey().apply {
                    name = it.name
                    path = it.path
                    size = it.size
                    width = it.width
                    height = it.height
                    mimeType = it.mimeType
                    addTime = it.addTime
                }
                quickItems.add(quick)
            }
            mPhotos.addAll(quickItems)
            // An empty list shows the take-photo tile again; otherwise the thumbnail stays
            // visible.
            if (mPhotos.size == 0) {
                requireView().findViewById<View>(R.id._image_view_base).visibility = View.GONE
                requireView().findViewById<View>(R.id._image_base).visibility = View.VISIBLE
            } else {
                requireView().findViewById<View>(R.id._image_view_base).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id._image_base).visibility = View.GONE
            }
        }
        // Runs for every activity result, so the confirm button is enabled exactly when mPhotos
        // holds at least one photo.
        judgeEnable()
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        requireView().findViewById<TitleBar>(R.id.titleBar).tvTitle.text = getString(R.string.car_in_attendance)
        // takePhotoResult shows the photo through the picker's loader, which no earlier screen may have set.
        ImagePicker.getInstance().imageLoader = GlideImageLoader()
        requireView().findViewById<View>(R.id._image_base).setOnClickListener {
            // takePhoto comes from the base class; its result returns through takePhotoResult.
            takePhoto()
        }
        requireView().findViewById<View>(R.id._image_view_base).setOnClickListener {
            // The preview gets the whole mPhotos list and opens at the first photo; its result
            // comes back in onActivityResult under request code 7.
            val intent = Intent(_mActivity, ImageDisplayActivity::class.java)
            intent.putExtra("extra_image_items", mPhotos)
            intent.putExtra("selected_image_position", 0)
            intent.putExtra("extra_from_items", true)
            startActivityForResult(intent, 7)
        }
        requireView().findViewById<View>(R.id.confirmInput_base).setOnClickListener {
            uploadImages()
        }
    }

    /**
     * showing is raised before any network work and cleared in finally, whatever the outcome.
     */
    override fun operationCar(carId: String, isFromScanner: Boolean) {
        super.operationCar(carId, isFromScanner)
        showing = true
        this.carId = carId
        this.isFromScanner = isFromScanner
        val loadingDialog = LoadingDialog(_mActivity)
        // The loading dialog cannot be cancelled by the user, so it closes only through dismiss in
        // this coroutine.
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {
            try {

                val service = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(DriveService::class.java)
                val response = service.needTakePhoto(carId)
                        .awaitFlashResponse(false, true, false, false, object : TypeToken<ResponseData<TakePhotoStateData>>() {}.type)
                if (response == null || response.code != 1) {
                    return@launchWhenCreated
                }
                val data = response.data ?: return@launchWhenCreated
                // need_pictures true shows an empty photo area and reports the car with the
                // scanned carId; false hides the photo views and submits right away with no
                // images.
                if (data.need_pictures) {
                    loadingDialog.dismiss()
                    requireView().findViewById<View>(R.id._image_base).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id._image_view_base).visibility = View.GONE
                    reflashUi(true)
                    dataChange(OperationReturnData(carId, data.plate_number))
                } else {
                    reflashUi(false)
                    // unNeedTakePhoto starts its own coroutine, so the finally below closes the
                    // loading dialog before that submission completes.
                    unNeedTakePhoto(carId, isFromScanner)
                }
            } catch (e: FlashErrorResponse) {
                if (e.errorResponse.code == 102111) {
                    // Same 102111 handling as in unNeedTakePhoto: car data from the error body is
                    // reported if present, then the server message is shown.
                    val data = ((e.errorResponse as? ResponseData<CarAttendanceData>)?.data)
                    if (data != null) {
                        dataChange(OperationReturnData(data.id, data.plate_number!!))
                    }
                    val hintDialog = HintDialog(_mActivity)
                    hintDialog.setMessage(e.errorResponse.message)
                    hintDialog.hintCancelView()
                    hintDialog.setListener(object : HintDialog.ButtonClickListener {
                        override fun leftClick() {
                            hintDialog.dismiss()
                        }

                        override fun rightClick() {}
                    })
                    hintDialog.show()
                } else {
                    Toast.makeText(requireActivity(), e.errorResponse.message, Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Runs after success, after the early returns and after a handled error, so the
                // dialog and showing are always reset.
                loadingDialog.dismiss()
                showing = false
            }
        }
    }

    /**
     * true shows tips, title, photo tile and confirm with the thumbnail hidden; false hides every
     * photo-related view.
     */
    fun reflashUi(isNeedTakePhoto: Boolean) {
        if (isNeedTakePhoto) {
            requireView().findViewById<View>(R.id._tips_base).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id._title_base).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id._clear_tips_base_top).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id._clear_tips_base_bottom).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id._image_base).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.confirmInput_base).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id._image_view_base).visibility = View.GONE
            // Only the photo branch updates the confirm state; in the other branch the button is
            // hidden.
            judgeEnable()
        } else {
            requireView().findViewById<View>(R.id._tips_base).visibility = View.GONE
            requireView().findViewById<View>(R.id._title_base).visibility = View.GONE
            requireView().findViewById<View>(R.id._clear_tips_base_top).visibility = View.GONE
            requireView().findViewById<View>(R.id._clear_tips_base_bottom).visibility = View.GONE
            requireView().findViewById<View>(R.id._image_base).visibility = View.GONE
            requireView().findViewById<View>(R.id._image_view_base).visibility = View.GONE
            requireView().findViewById<View>(R.id.confirmInput_base).visibility = View.GONE
        }
    }


    /**
     * Each call appends a new QuickKey holding only the path, so it has no objectKey until
     * uploadImage succeeds; the thumbnail shows this newest photo.
     */
    override fun takePhotoResult(str: String, requestCode: Int?) {
        val quick = QuickKey()
        quick.path = str
        mPhotos.add(quick)
        requireView().findViewById<View>(R.id._image_view_base).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id._image_base).visibility = View.GONE
        val imageLoader = ImagePicker.getInstance().imageLoader
        // Before layout the view's width and height read 0, so the logo_width dimension, truncated
        // to whole pixels, is used as the target size instead.
        imageLoader.displayImage(ExpressApplication.instance().mTopActivity,
                str,
                requireView().findViewById(R.id._image_view_base),
                if (requireView().findViewById<ImageView>(R.id._image_view_base).width == 0) requireView().findViewById<ImageView>(R.id._image_view_base).resources.getDimension(R.dimen.logo_width).toInt() else requireView().findViewById<ImageView>(R.id._image_view_base).width,
                if (requireView().findViewById<ImageView>(R.id._image_view_base).height == 0) requireView().findViewById<ImageView>(R.id._image_view_base).resources.getDimension(R.dimen.logo_width).toInt() else requireView().findViewById<ImageView>(R.id._image_view_base).height)
    }

    /**
     * Uploads one photo with the credentials from the server. Once every photo is uploaded, the
     * attendance is submitted once with all of them. A status other than 200 counts as a failure.
     */
    suspend fun uploadImage(imagePreData: ImagePreData, imageItem: QuickKey, progressDialog: ProgressDialog) {
        // Endpoint, key id, signature, bucket, object key and date all come from the server's
        // uploadPicture reply for this one file.
        val accessParam = imagePreData.endpoint
        val accessKeyId = imagePreData.access_key_id
        val accessKeySec = imagePreData.signature
        val bucketName = imagePreData.bucket_name
        val objectKey = imagePreData.object_key
        val path = imageItem.path
        // The file upload blocks, so it runs on the IO dispatcher; the dialog and submission stay on the main thread.
        val result = withContext(Dispatchers.IO) {
            OssUploader.uploadFile(
                accessParam,
                accessKeyId, accessKeySec, bucketName, objectKey,
                path, imagePreData.date, false, false, false)
        }
        progressDialog.dismiss()
        // On success the item keeps the server's object key and bucket name; the bucket name later
        // becomes the first argument of ImageData.
        if (result != null && result.statusCode == 200) {
            imageItem.objectKey = imagePreData.object_key
            imageItem.name = imagePreData.bucket_name
            // With three photos uploaded in order, the check fails after the first and second and
            // passes after the third, so the attendance is submitted once.
            if (mPhotos.all { it.objectKey != null }) {
                unNeedTakePhoto(carId, isFromScanner, mPhotos.map { ImageData(it.name!!, it.objectKey) })
            }
        } else {
            // A failed upload leaves objectKey unset, so the next confirm retries only this photo.
            Toast.makeText(requireActivity(), R.string.image_loading_fail, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called from the confirm button; carId must already be set by operationCar.
     */
    private fun uploadImages() {
        // An empty list does nothing; judgeEnable keeps the button disabled in that state.
        if (mPhotos.isEmpty()){
            return;
        }
        // Photos all uploaded before (the attendance failed): the attendance alone is sent again.
        if (mPhotos.all { it.objectKey != null }) {
            unNeedTakePhoto(carId, isFromScanner, mPhotos.map { ImageData(it.name!!, it.objectKey) })
            return
        }
        // The progress dialog is shown once for the whole batch and is dismissed from uploadImage
        // and from the finally below.
        val progressDialog = requireActivity().indeterminateProgressDialog(resources.getString(R.string.image_uploading), null, null)
        lifecycleScope.launchWhenCreated {
            // Photos are handled one after another in a single coroutine; items that already have
            // an objectKey are skipped.
            for (item in mPhotos) {
                if (item.objectKey == null) {

                    val path = item.path
                    // Only the file name is sent, for example a path ending in /DCIM/a.jpg gives
                    // a.jpg; a path without a slash is sent whole.
                    val imagePath = path.substringAfterLast("/")
                    try {
                        val service = Retrofit.Builder()
                                .client(OKHttpWrapper.getClientInstance())
                                .addConverterFactory(GsonConverterFactory.create())
                                .baseUrl(fetchCallUrl())
                                .build()
                                .create(DriveService::class.java)
                        val response = service.uploadPicture(imagePath)
                                .awaitFlashResponse<ResponseData<ImagePreData>>(false, true, true)
                        // A null response or missing data skips this photo without a message,
                        // leaving its objectKey unset.
                        response?.data?.let {
                            uploadImage(it, item, progressDialog)
                        }
                    } catch (e: FlashErrorResponse) {
                        // Server and network errors show the same failure toast, and the loop goes
                        // on to the next photo.
                        Toast.makeText(requireActivity(), R.string.image_loading_fail, Toast.LENGTH_SHORT).show()
                    } catch (e: IOException) {
                        Toast.makeText(requireActivity(), R.string.image_loading_fail, Toast.LENGTH_SHORT).show()
                    } finally {
                        progressDialog.dismiss()
                    }
                }
            }

        }
    }

    private fun judgeEnable() {
        // Enables confirm only while at least one photo is held; the button's visibility is set in
        // reflashUi.
        requireView().findViewById<View>(R.id.confirmInput_base).isEnabled = mPhotos.isNotEmpty()
    }
}
