/*
 * A screen for recording an event against a van: it loads the van's proof record by id, collects
 * photos, a break type and an optional note, then uploads the photos and posts the event.
 * operationCar fetches a CarEventBean, and fillCarInfo stores its proof id. The picker, the camera
 * and the image viewer all feed one shared photos list. Every change calls judgeSubmit, which
 * enables the confirm button. On confirm, submitEvent runs uploadImageList before upLoadEventData,
 * because the event body reads each photo's objectKey, which only a successful upload sets.
 */
package com.velmebex.express.pickup

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.upload.OssUploader
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.BaseResponse
import com.velmebex.core.net.NetWorkService
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.ImageDisplayActivity
import com.velmebex.express.bigbar.adapter.DstPickAdapter
import com.velmebex.express.car_operate.CarOperateFragment
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.CarEventBean
import com.velmebex.express.driveout.CarEventBody
import com.velmebex.express.driveout.DriveService
import com.velmebex.express.driveout.ImageData
import com.velmebex.express.parcel.data.QuickKey
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.widget.dialog.LoadingDialog
import com.lzy.imagepicker.ImagePicker
import com.velmebex.express.reimbursement.imagepicker.GlideImageLoader
import com.lzy.imagepicker.bean.ImageItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import java.io.IOException

class CarEventFragment : CarOperateFragment() {
    /**
     * Set only by fillCarInfo. While null, the confirm button stays disabled and upLoadEventData
     * returns false without a request.
     */
    private var carProofId: String? = null
    private var fromScanner: Boolean = false
    /**
     * The last loaded record, passed to CarMessageDetailFragment under "addressData". It stays
     * null until a load succeeds.
     */
    private var carEvent: CarEventBean? = null
    /**
     * Shared by the grid adapter, both upload steps and the photo callbacks. A QuickKey whose
     * objectKey is set counts as uploaded and is skipped on a later submit.
     */
    private var photos: ArrayList<QuickKey> = arrayListOf()
    /**
     * It is -1 until a radio button is checked, then 0 to 3 from the radio ids. Value 3 is the
     * case that needs a note.
     */
    private var breakType = -1
    /**
     * Shows the arrow that opens the detail screen, fills in the proof id and plate, and rechecks
     * the button now that carProofId may be non-null.
     */
    private fun fillCarInfo(bean: CarEventBean) {
        requireView().findViewById<ImageView>(R.id.right_image).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.carEvidence_value).text = bean.fleet_van_proof_id
        requireView().findViewById<TextView>(R.id.carNumber_value).text = bean.plate_number
        carProofId = bean.fleet_van_proof_id
        judgeSubmit()
    }
    private fun submitEvent() {
        // With no photos nothing starts: no dialog and no request.
        if (photos.isEmpty()) {
            return
        }

        val loading = LoadingDialog(_mActivity)
        loading.setCancelable(false)
        loading.show()

        // The block suspends while the lifecycle is below CREATED and is cancelled with the
        // lifecycle owner.
        lifecycleScope.launchWhenCreated {
            // Upload failures show their own toast inside uploadImageList, so here only the dialog
            // is dismissed.
            if (!uploadImageList()) {
                loading.dismiss()
                return@launchWhenCreated
            }
            if (upLoadEventData()) {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.submitSuccess),
                    Toast.LENGTH_SHORT
                ).show()
                // On success the activity finishes and the dialog is left to go with it. On
                // failure it is dismissed so the user can retry.
                _mActivity.finish()
            }else{
                loading.dismiss()
            }
        }

    }

    private fun judgeSubmit() {
        // All three are needed: at least one photo, a chosen break type, and a loaded proof id.
        requireView().findViewById<TextView>(R.id.confirmInput_base).isEnabled =
            photos.isNotEmpty() && breakType != -1 && carProofId != null
    }

    /**
     * Blocking upload using the presigned fields returned by uploadEventPicture. It runs on
     * Dispatchers.Default from uploadImageList and is true only for HTTP 200. A null result counts
     * as failure.
     */
    fun uploadImage(imagePreData: ImagePreData, imageItem: QuickKey): Boolean {
        val result = OssUploader.uploadFile(
            imagePreData.endpoint,
            imagePreData.access_key_id,
            imagePreData.signature,
            imagePreData.bucket_name,
            imagePreData.object_key,
            imageItem.path,
            imagePreData.date,
            withCompress = false
        )
        var loadRst = false
        if (result != null && result.statusCode == 200) {
            loadRst = true
        }
        return loadRst
    }


    override fun chosePhotoResult(str: String?) {
        val quickKey = QuickKey()
        // A null path becomes an empty string rather than dropping the photo.
        quickKey.path = str ?: ""
        photos.add(quickKey)
        requireView().findViewById<RecyclerView>(R.id._phone_recy).also {
            (it.adapter as DstPickAdapter).setImages(photos)
        }
        judgeSubmit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == ImagePicker.RESULT_CODE_BACK) {
            // Request code 7 is the ImageDisplayActivity started from a grid tap. The list it
            // returns replaces photos entirely, so removals made in the viewer take effect.
            if (requestCode == 7) {
                val images = data?.getSerializableExtra("extra_image_items")
                // A missing or wrongly typed extra returns before judgeSubmit.
                val typies = images as? ArrayList<ImageItem> ?: return
                val arr = ArrayList<QuickKey>()
                photos.clear()
                typies.forEach {
                    val quickKey = QuickKey()
                    quickKey.name = it.name
                    // objectKey is not copied, so photos that come back from the viewer are
                    // uploaded again on the next submit.
                    quickKey.path = it.path
                    quickKey.size = it.size
                    quickKey.width = it.width
                    quickKey.height = it.height
                    quickKey.mimeType = it.mimeType
                    quickKey.addTime = it.addTime
                    arr.add(quickKey)
                }
                photos.addAll(arr)
                requireView().findViewById<RecyclerView>(R.id._phone_recy).also {
                    (it.adapter as DstPickAdapter).setImages(photos)
                }
            }
        }
        // This runs for any result code, unless the early return above was taken.
        judgeSubmit()
    }
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        // The photo grid shows the photos through the picker's loader, which no earlier screen may have set.
        ImagePicker.getInstance().imageLoader = GlideImageLoader()
        requireView().findViewById<RecyclerView>(R.id._phone_recy).also {
            // Four columns, vertical scroll.
            it.layoutManager = GridLayoutManager(context, 4, GridLayoutManager.VERTICAL, false)
            it.adapter = DstPickAdapter().apply {
                setImages(photos)
            }
            it.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    position: Int,
                    parent: RecyclerView
                ) {
                    super.getItemOffsets(outRect, position, parent)
                    // Each cell gets only a right gap of dimen10, with no vertical spacing.
                    outRect.right = resources.getDimension(R.dimen.dimen10).toInt()
                }

            })
            (it.adapter as DstPickAdapter).setOnItemClickListener(object :
                DstPickAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // -1 is the "add photo" cell
                    if (position == -1) {
                        val imagePicker = ImagePicker.getInstance()
                        // The picker may select only the remaining slots out of three: with 1
                        // photo already added, the limit becomes 2.
                        imagePicker.setSelectLimit(3 - photos.size)
                        choosePop(requireView().findViewById<ConstraintLayout>(R.id._root_view), false)
                        return
                    }
                    // Opens the viewer on the tapped photo. The request code 7 must match the
                    // check in onActivityResult.
                    startActivityForResult(
                        Intent(
                            _mActivity,
                            ImageDisplayActivity::class.java
                        ).apply {
                            putExtra("extra_image_items", photos)
                            putExtra("selected_image_position", position)
                            putExtra("extra_from_items", true)
                        },
                        7
                    )
                }
            })
        }
        requireView().findViewById<TextView>(R.id.confirmInput_base).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A note is required only for break type 3. Other types submit whatever text is in
                // the field, even while it is hidden.
                if (breakType==3){
                    val note = requireView().findViewById<EditText>(R.id._other_note_et)
                    if (note.text.isNullOrEmpty()){
                        Toast.makeText(requireActivity(),getString(R.string.car_break_note_empty),Toast.LENGTH_SHORT).show()
                        return
                    }
                }
                submitEvent()
            }

        })
        requireView().findViewById<RadioGroup>(R.id._car_break_type).setOnCheckedChangeListener(object :RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // An unknown id keeps the previous value instead of resetting to -1.
                breakType = when(checkedId) {
                    R.id.car_accident_register -> 0
                    R.id.car_dump_register -> 1
                    R.id.car_break_on_the_way -> 2
                    R.id.car_break_other -> 3
                    else -> breakType
                }
                // Despite its name, this only shows or hides the note views for the current break
                // type.
                setupRecyclerView()
                judgeSubmit()
            }
        })
        requireView().findViewById<ImageView>(R.id.right_image).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // carEvent can still be null here if the load has not succeeded.
                start(CarMessageDetailFragment().also {
                    it.arguments = Bundle().apply {
                        putSerializable("addressData", carEvent)
                    }
                })
            }
        })
        // Both value labels forward their clicks to the arrow so that all three open the same
        // detail screen.
        requireView().findViewById<TextView>(R.id.carNumber_value).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                requireView().findViewById<ImageView>(R.id.right_image).performClick()
            }

        })
        requireView().findViewById<TextView>(R.id.carEvidence_value).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                requireView().findViewById<ImageView>(R.id.right_image).performClick()
            }

        })
        judgeSubmit()
    }

    override fun getLayoutRes(): Int = R.layout.fragment_car_event

    /**
     * The showing flag is true for the whole request. The finally block clears it and dismisses
     * the dialog even when the call throws, and the exception then still propagates.
     */
    override fun operationCar(carId: String, isFromScanner: Boolean) {
        super.operationCar(carId, isFromScanner)
        showing = true
        fromScanner = isFromScanner
        val loading = LoadingDialog(_mActivity)
        loading.setCancelable(false)
        loading.show()
        lifecycleScope.launchWhenCreated {
            try {
                val responseBaseData =
                    NetWorkService.createCall {
                        Retrofit.Builder()
                            .client(OKHttpWrapper.getClientInstance())
                            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                            .baseUrl(
                                fetchCallUrl()
                            )
                            .build()
                            .create(DriveService::class.java).let { service ->
                                service.getCarProof(carId)
                            }
                    }.awaitFlashResponse<CarEventBean>()

                // Only code 1 with non-null data updates the screen. Any other response leaves the
                // previous van info and carProofId unchanged.
                if (responseBaseData != null && responseBaseData.code == 1) {
                    responseBaseData.data?.let {
                        carEvent = it
                        fillCarInfo(it)
                    }
                }
            } finally {
                loading.dismiss()
                showing = false
            }
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun takePhotoResult(str: String, requestCode: Int?) {
        val quickKey = QuickKey()
        // A camera photo is appended, unlike the viewer result, which replaces the whole list.
        quickKey.path = str
        photos.add(quickKey)
        requireView().findViewById<RecyclerView>(R.id._phone_recy).also {
            (it.adapter as DstPickAdapter).setImages(photos)
        }
        judgeSubmit()
    }

    suspend fun upLoadEventData(): Boolean {
        // carProofId is checked here, so the non-null assertion in the body below holds while it
        // is unchanged.
        if (carProofId==null){
            return false
        }
        val imageList = arrayListOf<ImageData>()
        photos.forEach {
            // After uploadImageList, name holds the bucket name and objectKey holds the stored
            // key. Photos skipped during upload send a null objectKey.
            imageList.add(ImageData(it.name.orEmpty(),it.objectKey))
        }
        // The note is read regardless of break type or visibility.
        val note = requireView().findViewById<EditText>(R.id._other_note_et).text.toString()
        val responseBaseData =
            NetWorkService.createCall {
                Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(
                        fetchCallUrl()
                    )
                    .build()
                    .create(DriveService::class.java).let { service ->
                        service.addCarEvent(CarEventBody(carProofId!!,breakType,imageList,note))
                    }
            }
                .awaitFlashResponse<BaseResponse>()

        // Success is only a non-null response with code 1. No toast is shown here on failure.
        return responseBaseData != null && responseBaseData.code == 1
    }

    // Uploads every photo that has no object key yet; network errors mark the result as failed but go on.
    suspend fun uploadImageList(): Boolean {
        // This becomes false only through the two catch blocks. Other failures return false
        // directly.
        var allUpSuccess = true
        photos.forEach {
            if (it.objectKey != null){
                return@forEach
            }
            try {
                // The server is asked for upload details by file name only, the text after the
                // last slash: "/a/b/c.jpg" sends "c.jpg".
                val name = it.path.substringAfterLast("/")
                val data = NetWorkService.createCall {
                    Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(
                            fetchCallUrl()
                        )
                        .build()
                        .create(DriveService::class.java).let { service ->
                            service.uploadEventPicture(name)
                        }
                }.awaitFlashResponse<ImagePreData>(isSuccess = true, throwError = true)
                // An error code stops the whole loop at once, unlike the exceptions below, which
                // let the remaining photos still upload.
                if (data==null||data.code!=1){
                    Toast.makeText(
                        requireActivity(),
                        R.string.image_loading_fail,
                        Toast.LENGTH_SHORT
                    ).show()
                    return false
                }
                // With no data the photo is skipped, its objectKey stays null, and the result is
                // not marked as failed.
                val imageData = data.data?:return@forEach
                // The blocking OSS call moves off the main thread, and the coroutine resumes on
                // its original dispatcher for the toasts.
                val rstLoad = withContext(Dispatchers.Default){uploadImage(imageData, it)}
                if (!rstLoad) {
                    Toast.makeText(
                        requireActivity(),
                        R.string.image_loading_fail,
                        Toast.LENGTH_SHORT
                    ).show()
                    return false
                }
                // The key is recorded only after a confirmed upload, so a retry skips this photo.
                // name is overwritten with the bucket name, which upLoadEventData then sends.
                it.objectKey = imageData.object_key
                it.name = imageData.bucket_name
            }catch (e:FlashErrorResponse){
                Toast.makeText(
                    requireActivity(),
                    R.string.image_loading_fail,
                    Toast.LENGTH_SHORT
                ).show()

                allUpSuccess = false
            } catch (e: IOException) {
                Toast.makeText(
                    requireActivity(),
                    R.string.image_loading_fail,
                    Toast.LENGTH_SHORT
                ).show()
                allUpSuccess = false
            }

        }
        return allUpSuccess
    }

    private fun setupRecyclerView(){
        // The note title, hint and input are shown only for the "other" break type (3) and removed
        // from the layout for the rest.
        if (breakType==3){
            requireView().findViewById<TextView>(R.id._tv_note).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id._tv_note_title).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id._other_note_et).visibility = View.VISIBLE
        }else{
            requireView().findViewById<TextView>(R.id._tv_note).visibility = View.GONE
            requireView().findViewById<TextView>(R.id._tv_note_title).visibility = View.GONE
            requireView().findViewById<EditText>(R.id._other_note_et).visibility = View.GONE
        }
    }
}
