/*
 * Runs the outbound vehicle check: scanning a car loads its proof data, which decides whether one
 * photo or a front and an after photo are required. Tapping a photo slot records the slot in
 * mCurrentImageType and calls takePhoto. The returned path goes to sendPhotoNameToService, which
 * fetches upload parameters from DriveService, and then to uploadImage, which uploads the file and
 * stores the returned URL for that slot. judgeEnable gates the confirm button on the loaded proof
 * data and the required URLs. Confirm hands the car id, proof data and image data to
 * CloseCarScanFragment, which replaces this fragment.
 */
package com.velmebex.express.car_operate

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.facebook.drawee.view.SimpleDraweeView
import com.velmebex.express.upload.OssUploader
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.CloseCarScanFragment
import com.velmebex.express.driveout.DriveService
import com.velmebex.express.driveout.OutProofData
import com.velmebex.express.driveout.UploadDataOutBound
import com.velmebex.express.parcel.data.OperationReturnData
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.titlebar.TitleBar

import java.util.concurrent.CopyOnWriteArrayList

import org.jetbrains.anko.doAsync

import retrofit2.Retrofit

/**
 * 出场交验
 */
class OutboundScanFragment : CarOperateFragment() {

    var mCarId: String? = null
    private var mPhotoString: String? = null
    private var mImagePreData: ImagePreData? = null
    private var mPhotoFrontString: String? = null
    private var mImagePreDataFront: ImagePreData? = null
    private val mTypeFront = 1002
    var mPhotoAfterString: String? = null
    var mImagePreDataAft: ImagePreData? = null
    /**
     * Copied from outbound_image_num_flag on each successful scan; false means the single-photo
     * layout, true means the front and after photos are both required.
     */
    private var mImageNumFlag: Boolean = false

    /**
     * With true it hides the single _image view and shows the front and after images and their
     * labels; false does the reverse. The last label writes the same condition the other way round
     * but gives the same result.
     */
    private fun toggleImageViews(showImage: Boolean) {
        view!!.findViewById<ImageView>(R.id._image).visibility = if (showImage) View.GONE else View.VISIBLE
        view!!.findViewById<ImageView>(R.id.out_bound_front_image).visibility =
            if (!showImage) View.GONE else View.VISIBLE
        view!!.findViewById<ImageView>(R.id.out_bound_after_image).visibility =
            if (!showImage) View.GONE else View.VISIBLE
        view!!.findViewById<TextView>(R.id.out_bound_front_tv).visibility =
            if (!showImage) View.GONE else View.VISIBLE
        view!!.findViewById<TextView>(R.id.out_bound_after_tv).visibility =
            if (showImage) View.VISIBLE else View.GONE
    }

    /**
     * The button is enabled only after a scan has set outProofData. In single mode mPhotoString
     * must also be non-empty; in two-photo mode both front and after URLs must be. Right after a
     * scan, with no uploads yet, it stays disabled.
     */
    private fun judgeEnable() {
        view!!.findViewById<TextView>(R.id.confirmInput).run {
            isEnabled = if (!mImageNumFlag) {
                (outProofData != null && !TextUtils.isEmpty(mPhotoString))
            } else {
                (outProofData != null && !TextUtils.isEmpty(mPhotoFrontString) && !TextUtils.isEmpty(
                    mPhotoAfterString
                ))
            }
        }
    }

    override fun getLayoutRes() = R.layout.fragment_outscan_proof
    var loading: LoadingDialog? = null
    var outProofData: OutProofData? = null
    /**
     * The three slot tags 1001, 1002 and 1003 are only compared with mCurrentImageType in when
     * blocks.
     */
    private val mTypeImage = 1001
    private val mTypeAfter = 1003
    /**
     * Read again when the upload-parameter request returns and again when the upload finishes.
     * Results are therefore routed by whichever slot is selected at those moments.
     */
    private var mCurrentImageType = mTypeImage
    /**
     * requestCode is ignored; the target slot comes from mCurrentImageType.
     */
    override fun takePhotoResult(str: String, requestCode: Int?) {
        sendPhotoNameToService(str)
    }

    override fun chosePhotoResult(str: String?) {

    }


    /**
     * Builds the remote file name from the last path segment. For example "/sdcard/x/123.jpg"
     * becomes "123.jpg", "pre_123.jpg" or "aft_123.jpg" depending on the slot.
     */
    private fun sendPhotoNameToService(path: String) {
        // This non-cancelable dialog is dismissed here when the request fails, or in uploadImage
        // once the upload call returns.
        loading = LoadingDialog(_mActivity)
        loading?.setCancelable(false)
        loading?.show()
        var filename = ""
        when (mCurrentImageType) {
            mTypeImage -> {
                filename = path.substringAfterLast("/")
            }
            mTypeFront -> {
                filename = "pre_${path.substringAfterLast("/")}"
            }
            mTypeAfter -> {
                filename = "aft_${path.substringAfterLast("/")}"
            }
        }
        lifecycleScope.launchWhenCreated {
            val imagePreData = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build().create(DriveService::class.java)
                .uploadOutBountPrefere(filename).awaitFlashResponse()
            // Only code 1 counts as success; a null response or any other code shows a toast and
            // closes the dialog.
            if (imagePreData != null && imagePreData.code == 1) {
                imagePreData.data?.let { data ->
                    when (mCurrentImageType) {
                        mTypeImage -> {
                            mImagePreData = data
                        }
                        mTypeFront -> {
                            mImagePreDataFront = data
                        }
                        mTypeAfter -> {
                            mImagePreDataAft = data
                        }
                    }
                    // The parameters are kept in the slot's ImagePreData field and passed on with
                    // the local path for the actual upload.
                    this@OutboundScanFragment.uploadImage(data, path)
                }
            } else {
                Toast.makeText(requireActivity(), R.string.image_loading_fail, Toast.LENGTH_SHORT)
                    .show()
                loading?.dismiss()
            }
        }
    }

    /**
     * Runs the upload on a background thread with the endpoint, key id, signature, bucket, object
     * key and date from the fetched parameters. A null result leaves every slot unchanged; the
     * dialog has already been closed.
     */
    private fun uploadImage(imagePreData: ImagePreData, path: String) {
        doAsync {
            val uploadFile = OssUploader.uploadFile(
                imagePreData.endpoint,
                imagePreData.access_key_id,
                imagePreData.signature,
                imagePreData.bucket_name,
                imagePreData.object_key, path, imagePreData.date
            )
            loading?.dismiss()
            if (uploadFile != null) {
                when (mCurrentImageType) {
                    mTypeImage -> {
                        // object_url is the value judgeEnable checks and the image views display.
                        mPhotoString = imagePreData.object_url
                    }
                    mTypeFront -> {
                        mPhotoFrontString = imagePreData.object_url
                    }
                    mTypeAfter -> {
                        mPhotoAfterString = imagePreData.object_url
                    }
                }

                // View updates and the button check must run on the UI thread, because this code
                // executes inside doAsync.
                requireActivity().runOnUiThread {
                    when (mCurrentImageType) {
                        mTypeImage -> {
                            view!!.findViewById<SimpleDraweeView>(R.id._image)
                                .setImageURI(mPhotoString)
                        }
                        mTypeFront -> {
                            view!!.findViewById<SimpleDraweeView>(R.id.out_bound_front_image)
                                .setImageURI(mPhotoFrontString)
                        }
                        mTypeAfter -> {
                            view!!.findViewById<SimpleDraweeView>(R.id.out_bound_after_image)
                                .setImageURI(mPhotoAfterString)
                        }
                    }

                    judgeEnable()
                }
            }
        }
    }

    /**
     * In two-photo mode, confirm appends the front and then the after photo here as object key and
     * file name pairs, sent as "imageData14W".
     */
    var m14WImageList = CopyOnWriteArrayList<UploadDataOutBound>()

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        this.view!!.findViewById<TitleBar>(R.id.titleBar).tvTitle.text =
            resources.getString(R.string.carOutbound)
        this.view!!.findViewById<SimpleDraweeView>(R.id._image).run {
            setOnClickListener {
                mCurrentImageType = mTypeImage
                this@OutboundScanFragment.takePhoto()

            }
        }
        this.view!!.findViewById<SimpleDraweeView>(R.id.out_bound_front_image).run {
            setOnClickListener {
                mCurrentImageType = mTypeFront
                this@OutboundScanFragment.takePhoto()

            }
        }
        this.view!!.findViewById<SimpleDraweeView>(R.id.out_bound_after_image).run {
            setOnClickListener {
                mCurrentImageType = mTypeAfter
                this@OutboundScanFragment.takePhoto()

            }
        }

        this.view!!.findViewById<TextView>(R.id.confirmInput).run {
            setOnClickListener {
                // The non-null assertions depend on judgeEnable. A URL is stored only after its
                // ImagePreData, so an enabled button means both are set. The file name is the last
                // segment of object_key, for example "a/b/pre_1.jpg" gives "pre_1.jpg".
                if (mImageNumFlag) {
                    mPhotoString = null
                    mImagePreData = null
                    m14WImageList.add(
                        UploadDataOutBound(
                            mImagePreDataFront!!.object_key,
                            mImagePreDataFront!!.object_key.substringAfterLast("/")
                        )
                    )
                    m14WImageList.add(
                        UploadDataOutBound(
                            mImagePreDataAft!!.object_key,
                            mImagePreDataAft!!.object_key.substringAfterLast("/")
                        )
                    )
                } else {
                    // Single mode clears the front and after state, so only mImagePreData
                    // describes the photo passed on.
                    mPhotoFrontString = null
                    mPhotoAfterString = null
                    mImagePreDataFront = null
                }
                // startWithPop opens the next step and removes this fragment, using the argument
                // keys as they stand.
                startWithPop(CloseCarScanFragment().apply {
                    arguments = Bundle().apply {
                        putString("packNubm", mCarId)
                        putSerializable("packData", outProofData)
                        putSerializable("imageData", mImagePreData)
                        putSerializable("imageData14W", m14WImageList)
                    }
                })
            }
        }
        // Runs once at setup so the button starts disabled until a car is scanned and
        // photographed.
        judgeEnable()

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * 扫描车辆信息
     *
     * @param carId 车辆Id
     */
    override fun operationCar(carId: String, isFromScanner: Boolean) {
        //获取当前出勤车辆信息
        showing = true
        // The showing flag stays true and the dialog stays open until the proof-data request
        // returns.
        val loadingDialog = LoadingDialog(_mActivity).also {
            it.setCancelable(false)
            it.show()
        }
        lifecycleScope.launchWhenCreated {
            Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build().create(DriveService::class.java)
                .getOutProofData(carId, isFromScanner).awaitFlashResponse().run {
                // The dialog is closed and showing reset before the result is checked, so failures
                // need no separate cleanup.
                loadingDialog.dismiss()
                showing = false
                if (this != null && this.code == 1) {
                    this.data?.run {
                        // When van_line_mode is 3, only a toast is shown; proof data, car id and
                        // photo mode keep their earlier values.
                        if (this.van_line_mode == 3) {
                            Toast.makeText(
                                requireActivity(),
                                getString(R.string.this_route_no_caculate_attendance),
                                Toast.LENGTH_SHORT
                            ).show()

                        } else {
                            // Reports the car's id and plate to dataChange; the non-null assertion
                            // on plate_number throws if the server omits it.
                            dataChange(
                                OperationReturnData(
                                    this.id,
                                    this.plate_number!!
                                )
                            )
                            this@OutboundScanFragment.outProofData = this
                            mCarId = carId
                            // The mode must be set before toggleImageViews and judgeEnable,
                            // because both read it to choose the layout and the rule for enabling
                            // the button.
                            mImageNumFlag = this.outbound_image_num_flag
                            toggleImageViews(mImageNumFlag)
                            judgeEnable()

                        }

                    }

                }
            }
        }
    }
}
