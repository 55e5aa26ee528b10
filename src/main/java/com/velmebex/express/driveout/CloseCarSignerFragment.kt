/*
 * Shows a confirmation screen for closing or opening a vehicle. It lists the scanned seal entries
 * passed in the arguments, collects a handwritten signature from WriteActivity and a typed text,
 * then submits them. On confirm, the signature file is uploaded to OSS first if it has no object
 * key yet, using upload data fetched from the server, and only then is the close or inbound
 * request sent with that key. mType picks the flow and must be set before the view is prepared,
 * and proofId (plus openCarBody for opening) must be set before confirm, because both are
 * force-unwrapped.
 */
package com.velmebex.express.driveout

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.velmebex.express.upload.OssUploader
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.delivery.SignerFragment
import com.velmebex.express.delivery.WriteActivity
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.ImageInfo
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.BaseViewHolder
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.android.synthetic.main.fragment_close_car_sign.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.Retrofit

class CloseCarSignerFragment : LoggingFragment() {

    /**
     * Filled from the arguments in onViewPrepared; the same list backs the recycler view and is
     * sent in the request, so reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mUploadData: CopyOnWriteArrayList<UploadData>
    var proofId: String? = null
    /**
     * Stays null until a signature comes back from WriteActivity; its imageObjectKey is filled
     * after a successful upload, which lets a retry skip the upload.
     */
    private var mSignImage: ImageInfo? = null
    var imagePreData: ImagePreData? = null
    /**
     * Only CLOSE_CAR selects the close flow; any other value is handled as the open flow.
     */
    var mType = CLOSE_CAR     //关车
    var outProofData: OutProofData? = null
    var openCarBody: OpenCarBody? = null
    /**
     * Read with a safe cast, so a missing argument leaves this null and null is passed into the
     * close body.
     */
    private var mImageList14W: CopyOnWriteArrayList<UploadDataOutBound>? = null

    override fun getLayoutRes(): Int = R.layout.fragment_close_car_sign
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // Unchecked cast; a missing bundle throws NullPointerException, and a value of another
        // type throws ClassCastException.
        mUploadData = arguments!!.getSerializable(BAR_LIST) as CopyOnWriteArrayList<UploadData>
        mImageList14W = arguments!!.getSerializable(CAR_IMAGE_14W_LIST) as? CopyOnWriteArrayList<UploadDataOutBound>

        _recyclerView_num.layoutManager = LinearLayoutManager(_mActivity)
        _recyclerView_num.adapter = object : BaseItemAdapter<UploadData>(R.layout.item_close_car_scan) {
            override fun fillData(holder: BaseViewHolder, pos: Int, item: UploadData) {
                holder.findView<TextView>(R.id._text).text = item.sealing_number
                // The remove control is hidden, so the list is read-only on this screen.
                holder.findView<TextView>(R.id._remove).visibility = View.GONE
            }
        }.also {
            it.mDatas = mUploadData
        }


        _close_car_num.tvMiddle.text = mUploadData.size.toString()

        to_sign.setOnClickListener {
            toWriteName()
        }

        titleBar.back.setOnClickListener {
            pop()
        }
        // The button is enabled only when refreshEnable finds both a signature and non-empty text.
        _confirm.setOnClickListener {
            if (mType == CLOSE_CAR) {
                closeCar(mUploadData)
            } else {
                openCar(mUploadData)
            }

        }

        if (mType == CLOSE_CAR) {
            _tips.visibility = View.GONE
            titleBar.tvTitle.text = getString(R.string.confirm_close_car)
        } else {
            _tips.visibility = View.VISIBLE
            titleBar.tvTitle.text = getString(R.string.confirm_open_car)
        }

        // Re-evaluates the confirm button after every edit of the text.
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                refreshEnable()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    /**
     * Called from the text watcher and after a signature returns; both conditions must hold before
     * confirm can be pressed.
     */
    fun refreshEnable() {
        _confirm.isEnabled = mSignImage != null && editText.text.toString().isNotEmpty()
    }

    private fun closeCar(carList: CopyOnWriteArrayList<UploadData>) {
        hideSoftInput()
        lifecycleScope.launchWhenCreated {
            // Returns without feedback when there is no signature; refreshEnable normally keeps
            // confirm disabled in that case.
            mSignImage ?: return@launchWhenCreated
            val loadingDialog = LoadingDialog(_mActivity)
            loadingDialog.setCancelable(false)
            loadingDialog.show()
            // Starts as true when a key already exists. For example, if an earlier attempt
            // uploaded the image but the close request failed, the next tap goes straight to the
            // request.
            var isSuccess = !mSignImage?.imageObjectKey.isNullOrEmpty()
            if (mSignImage?.imageObjectKey.isNullOrEmpty()) {
                isSuccess = uploadImage2Oss(mSignImage!!)
            }
            if (!isSuccess) {
                loadingDialog.dismiss()
                // The view may be gone after the suspending upload, so the toast and button update
                // are skipped in that case.
                if (!isDetached && !_mActivity.isFinishing && _confirm != null) {
                    var toast = Toast.makeText(requireActivity(), R.string.image_loading_fail, Toast.LENGTH_LONG)
                    toast.show()
                    _confirm.isEnabled = true
                }
                return@launchWhenCreated
            }
            // Retrofit is rebuilt on every call with fetchCallUrl as the base URL. The image name
            // is the part after the last slash, so "a/b/c.jpg" gives "c.jpg". The signature key
            // fills both fields of its UploadDataOutBound.
            val res = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl()).build()
                    .create(DriveService::class.java)
                    .closeCar(proofId!!, CloseCarBody(carList, imagePreData?.let { UploadDataOutBound(it.object_key, it.object_key.substringAfterLast("/")) },
                            UploadDataOutBound(mSignImage!!.imageObjectKey, mSignImage!!.imageObjectKey), editText.text.toString(), mImageList14W)).awaitFlashResponse()
            loadingDialog.dismiss()
            // Only code 1 produces feedback; any other result just closes the loading dialog
            // silently.
            if (res?.code == 1) {
                // The synthetic view reference is null once the view is destroyed, so no dialog is
                // shown then.
                editText ?: return@launchWhenCreated
                var hintDialog = HintDialog(_mActivity)
                hintDialog.setMessage(getString(R.string.drver_name) + outProofData?.driver + " \n" +
                        getString(R.string.car_barcode) + proofId + " \n" +
                        getString(R.string.license_plate) + outProofData?.plate_number + " \n" +
                        String.format(getString(R.string.successfully_outbound_attendance_at), DateTimeUtils.getNowStandardData()))
                hintDialog.setTitle(getString(R.string.attendance_successs))
                // With the cancel view hidden, leftClick is the way out, and it finishes the whole
                // activity.
                hintDialog.hintCancelView()
                hintDialog.setListener(object : HintDialog.ButtonClickListener {
                    override fun leftClick() {

                        _mActivity.finish()
                    }

                    override fun rightClick() {

                    }

                })
                hintDialog.show()
            }
        }

    }

    private fun openCar(carList: CopyOnWriteArrayList<UploadData>) {
        hideSoftInput()
        lifecycleScope.launchWhenCreated {
            mSignImage ?: return@launchWhenCreated
            val loadingDialog = LoadingDialog(_mActivity)
            loadingDialog.setCancelable(false)
            loadingDialog.show()
            // Same skip-upload rule as in closeCar: an existing key means the upload already
            // succeeded.
            var isSuccess = !mSignImage?.imageObjectKey.isNullOrEmpty()
            if (mSignImage?.imageObjectKey.isNullOrEmpty()) {
                isSuccess = uploadImage2Oss(mSignImage!!)
            }
            if (!isSuccess) {
                loadingDialog.dismiss()
                if (!isDetached && !_mActivity.isFinishing && _confirm != null) {
                    var toast = Toast.makeText(requireActivity(), R.string.image_loading_fail, Toast.LENGTH_LONG)
                    toast.show()
                    _confirm.isEnabled = true
                }
                return@launchWhenCreated
            }

            // If openCarBody is null this is skipped, and the force-unwrap in the request below
            // throws.
            openCarBody?.apply {
                outbound_autograhph_image = UploadDataOutBound(mSignImage!!.imageObjectKey, mSignImage!!.imageObjectKey)
            }
            // The request runs in a second coroutine; the loading dialog is dismissed there, once
            // the response arrives.
            lifecycleScope.launchWhenCreated {
                val res = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl()).build()
                        .create(DriveService::class.java)
                        .carInbound(proofId!!, openCarBody!!).awaitFlashResponse()
                loadingDialog.dismiss()
                // Requires both code 1 and a non-null payload; otherwise nothing is shown after
                // the loading dialog closes.
                if (res?.code == 1 && res.data != null) {
                    res.data?.let {

                        // When attendance_enabled is true the activity finishes at once, without
                        // the summary dialog.
                        if (it.attendance_enabled) {
                            _mActivity.finish()
                        } else {
                            var hintDialog = HintDialog(_mActivity)
                            hintDialog.setMessage((getString(R.string.drver_name) + it.driver + " \n" +
                                    getString(R.string.car_barcode) + it.proof_id + " \n" +
                                    getString(R.string.license_plate) + it.plate_number + " \n" +
                                    String.format(getString(R.string.successfully_inbound_attendance_at), DateTimeUtils.getNowStandardData())))
                            hintDialog.setTitle(getString(R.string.attendance_successs))
                            hintDialog.hintCancelView()
                            hintDialog.setListener(object : HintDialog.ButtonClickListener {
                                override fun leftClick() {

                                    _mActivity.finish()
                                }

                                override fun rightClick() {

                                }

                            })
                            hintDialog.show()
                        }
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 12 matches the one used in toWriteName; other results are ignored.
        if (requestCode == 12 && resultCode == WriteActivity.RESULT_CODE && data != null) {
            val filePath: String? = data.getStringExtra("fileName")
            if (filePath != null) {
                // A fresh ImageInfo with no key, so the next confirm uploads this new signature
                // even if an older one was uploaded.
                mSignImage = ImageInfo(filePath, null, null)
                iv_signature.setImageBitmap(BitmapFactory.decodeFile(filePath))
                iv_signature.visibility = View.VISIBLE
                refreshEnable()
            }
        }
    }

    fun toWriteName() {
        val intent = Intent(context, WriteActivity::class.java)
        // The target path is always singer_path plus the fixed name, so each new signature
        // overwrites the same file.
        intent.putExtra("fileName", SignerFragment.singer_path + name)
        // The scan count is passed only in the open flow; the close flow sends 0.
        intent.putExtra("scan_number", if (mType == OPEN_CAR) mUploadData.size else 0)
        startActivityForResult(intent, 12)
    }

    /**
     * Runs the OSS put on the Default dispatcher, combined with the lifecycle scope's context, so
     * it is tied to that scope's Job and is not left on the main thread.
     */
    suspend fun uploadImage(imagePreData: ImagePreData, path: String): PutObjectResult? {
        return withContext(lifecycleScope.coroutineContext + Dispatchers.Default) {
            return@withContext OssUploader.uploadFile(imagePreData.endpoint, imagePreData.access_key_id, imagePreData.signature,
                    imagePreData.bucket_name, imagePreData.object_key, path, imagePreData.date)
        }
    }

    /**
     * Works in two steps: it asks the server for upload data keyed by the file name, then puts the
     * file with those credentials. It returns true only for HTTP 200, and on success it writes the
     * object key and URL into the given ImageInfo, which is the shared mSignImage.
     */
    suspend fun uploadImage2Oss(imageInfo: ImageInfo): Boolean {
        val fileNameTemp = imageInfo.ImagePath.substringAfterLast("/")
        val resPre = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl()).build()
                .create(TaskService::class.java).signerCarUploadPrefer(fileNameTemp)
                .awaitFlashResponse()
        // With code 1, resPre.data is used as non-null for both the upload and the key assignment.
        return if (resPre?.code == 1) {
            val res = uploadImage(resPre.data, imageInfo.ImagePath)
            if (res?.statusCode == 200) {
                imageInfo.apply {
                    imageObjectKey = resPre.data.object_key
                    imageUrl = resPre.data.object_url
                }
            }
            // A null result, for example when the put fails, counts as failure, just like any
            // status other than 200.
            res != null && res.statusCode == 200
        } else {

            false
        }
    }

    companion object {
        /**
         * Used as the file name of the signature image under SignerFragment.singer_path.
         */
        const val name: String = "close_car_signer.jpg"
        /**
         * Values for mType; CLOSE_CAR is the default.
         */
        const val CLOSE_CAR = 1
        const val OPEN_CAR = 2
        /**
         * Argument keys read in onViewPrepared; BAR_LIST is required, and CAR_IMAGE_14W_LIST may
         * be absent.
         */
        const val BAR_LIST = "bar_list"
        const val CAR_IMAGE_14W_LIST = "car_14w_image_list"
    }
}
