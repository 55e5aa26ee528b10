/*
 * Shows a parcel's exception details and lets the user attach new photos, then submits their
 * storage keys for that parcel. onViewPrepared sets up the image picker, builds two photo grids,
 * wires the listeners and loads the parcel data for the exception id. Picking a photo in
 * onActivityResult asks the server for upload parameters, and uploadImage sends the file to object
 * storage off the main thread. Each successful upload is recorded in photoKeyMap, which feeds the
 * new-photo grid and enables submit. Returning from preview prunes photoKeyMap, and submit sends
 * its keys, finishing with RESULT_OK when the server answers code 1.
 */
package com.velmebex.express.bigbar.exception

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.bigbar.ImageDisplayActivity
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.DetailBarData
import com.velmebex.express.parcel.data.ExceptionInfo
import com.velmebex.express.parcel.data.ImageKey
import com.velmebex.express.parcel.data.UpImageData
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.reimbursement.imagepicker.GlideImageLoader
import com.velmebex.express.reimbursement.imagepicker.ImagePickerAdapter
import com.velmebex.express.upload.OssUploader
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.util.startCall
import com.velmebex.widget.dialog.LoadingDialog
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import kotlinx.android.synthetic.main.pick_exception.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog
import retrofit2.Retrofit

class ExceptionImageFragement : LoggingFragment() {
    /**
     * Maps each uploaded object key to its picked image. The keys are what submit sends and the
     * values fill the new-photo grid. An upload that returns an existing key overwrites that
     * entry.
     */
    private var photoKeyMap: HashMap<String, ImageItem> = HashMap()
    /**
     * Set from the exception argument in onViewPrepared and stays empty if that argument is
     * absent.
     */
    var pckId: String = ""
    /**
     * Called only after a submit that the server answers with code 1.
     */
    private fun finishWithResult() {
        _mActivity.setResult(Activity.RESULT_OK)
        _mActivity.finish()
    }

    /**
     * Shows a non-cancelable dialog, builds a Retrofit service and sends pckId with every key of
     * photoKeyMap in the map's iteration order. Any response code other than 1 dismisses the
     * dialog and leaves the screen open without a message.
     */
    private fun submitImageUpdate() {
        val dialog = LoadingDialog(_mActivity)
        dialog.setCancelable(false)
        dialog.show()

        // launchWhenCreated suspends the block while the lifecycle is below CREATED.
        lifecycleScope.launchWhenCreated {
            val apiService = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(ParcelService::class.java)
            val param = UpImageData(pckId, photoKeyMap.keys.toList().map { ImageKey(it) })
            val call = apiService.updateImage(param)
            val response = call.awaitFlashResponse()
            dialog.dismiss()
            // A null response becomes -1, so it is treated like a failure code.
            if ((response?.code ?: -1) == 1) {
                finishWithResult()
            }
        }

    }

    private fun initImagePicker() {
        ImagePicker.getInstance().apply {
            imageLoader = GlideImageLoader()
            isShowCamera = true
            isCrop = false
            // Only the starting value, because each add-photo tap resets the limit from the number
            // of photos already uploaded.
            selectLimit = 1
            outPutX = 1333
            outPutY = 1000
        }
    }

    /**
     * Casts both adapters, so it must run after initView has installed them.
     */
    private fun initListener() {
        (recyclerView.adapter as ImagePickerAdapter).setOnItemClickListener(object : ImagePickerAdapter.OnRecyclerViewItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val intent = Intent(_mActivity, ImageDisplayActivity::class.java)
                val images = ArrayList<ImageItem>().apply {
                    // The non-null assertion throws if the adapter's image list is null.
                    addAll((recyclerView.adapter as ImagePickerAdapter).images!!)
                }
                intent.putExtra("extra_image_items", images)
                intent.putExtra("selected_image_position", position)
                intent.putExtra("extra_from_items", true)
                intent.putExtra("isDisplay", true)
                // onActivityResult has no branch for this request code, so returning from this
                // preview changes nothing.
                startActivityForResult(intent, REQUEST_ITEM_DISPLAY)
            }
        })
        //电话
        phone.setOnClickListener {
            // The tag is set only once loadBarData succeeds, so the call button does nothing
            // before then.
            quicklyPickSubmit.tag?.let { tag ->
                (tag as DetailBarData).let {
                    val mobile = "${it.parcel_basic_info_dto.src_phone}"
                    startCall(mobile, _mActivity)
                }
            }
        }
        //最新上传
        (newPhotoRecyclerView.adapter as ImagePickerAdapter).setOnItemClickListener(object : ImagePickerAdapter.OnRecyclerViewItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                if (position == -1) {
                    // With two photos uploaded, the limit becomes 1; with three, it becomes 0.
                    ImagePicker.getInstance().selectLimit = 3 - photoKeyMap.size
                    val intent = Intent(context, ImageGridActivity::class.java)
                    intent.putExtra("TAKE", true)
                    // Handled by the RESULT_CODE_ITEMS branch of onActivityResult, which does not
                    // check the request code.
                    startActivityForResult(intent, 1)
                } else {
                    //打开预览
                    val isDisplay = arguments?.getBoolean("isDisplay", false)
                    val intent = Intent(_mActivity, ImageDisplayActivity::class.java)
                    val itemsArray = ArrayList<ImageItem>().apply {
                        // Built from the same map values as the grid, so positions line up while
                        // the map is unchanged.
                        addAll(photoKeyMap.values)
                    }
                    intent.putExtra("extra_image_items", itemsArray)
                    intent.putExtra("selected_image_position", position)
                    intent.putExtra("extra_from_items", true)
                    // Falls back to false when arguments or the flag is missing.
                    intent.putExtra("isDisplay", isDisplay ?: false)
                    startActivityForResult(intent, REQUEST_NEW_PHOTO_DISPLAY)
                }
            }
        })
        //提交
        quicklyPickSubmit.setOnClickListener {
            submitImageUpdate()
        }
        //返回
        titleBar.back.setOnClickListener {
            _mActivity.finish()
        }
    }

    /**
     * The first grid only displays the parcel's existing images. The second grid holds the new
     * uploads, in rows of three.
     */
    private fun initView() {
        //当前标签
        recyclerView.layoutManager = androidx.recyclerview.widget.GridLayoutManager(context, 3, androidx.recyclerview.widget.GridLayoutManager.VERTICAL, false)
        recyclerView.adapter =
            ImagePickerAdapter(_mActivity, ArrayList(), 3).also {
                it.setIsDisplay(true)
            }
        //最新上传
        newPhotoRecyclerView.layoutManager = androidx.recyclerview.widget.GridLayoutManager(
            context,
            3,
            androidx.recyclerview.widget.GridLayoutManager.VERTICAL,
            false
        )
        newPhotoRecyclerView.adapter = ImagePickerAdapter(_mActivity, ArrayList(), 3)
    }

    private fun judgeSubmit() {
        // Submit requires both loaded parcel data and at least one uploaded photo.
        quicklyPickSubmit.isEnabled = quicklyPickSubmit.tag != null && photoKeyMap.isNotEmpty()
    }

    /**
     * Uploads the file on an Anko background thread and takes over dismissing the dialog. If the
     * upload throws, the exception handler dismisses it. Otherwise the UI-thread block dismisses
     * it and treats only HTTP status 200 as success.
     */
    private fun uploadImage(data: ImagePreData, img: ImageItem, dialog: ProgressDialog?) {
        doAsync(exceptionHandler = {
            dialog?.dismiss()
        }) {
            val result = OssUploader.uploadFile(
                data.endpoint,
                data.access_key_id,
                data.signature,
                data.bucket_name,
                data.object_key,
                img.path,
                data.date
            )
            requireActivity().runOnUiThread {
                dialog?.dismiss()
                if (result != null && result.statusCode == 200) {
                    // The object key issued by the server becomes the map key that submit later
                    // sends.
                    photoKeyMap[data.object_key] = img
                    newPhotoRecyclerView.adapter.let {
                        (it as ImagePickerAdapter).images = photoKeyMap.values.toList()
                    }
                    judgeSubmit()
                } else {
                    Toast.makeText(
                        requireActivity(),
                        com.velmebex.express.courier.R.string.uploadImageFail,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Fetches the parcel data, shows its existing image URLs in the first grid and stores the data
     * in the submit button's tag. It then fills the read-only fields and disables the address and
     * province controls. The finally block dismisses the dialog on success, on an early return and
     * on an exception, which still propagates afterwards.
     */
    private fun loadBarData(barId: String) {
        val dialog = LoadingDialog(_mActivity)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        lifecycleScope.launchWhenCreated {
            try {
                val barParcelData =
                    Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build().create(ParcelService::class.java)
                        .getBarParcelData(barId)
                // A null response or null data returns early, leaving the fields blank and the tag
                // unset.
                val data = barParcelData.awaitFlashResponse()?.data ?: return@launchWhenCreated
                recyclerView.adapter.let {
                    (it as ImagePickerAdapter).images = data.image_list.map { image ->
                        ImageItem().apply {
                            path = image.object_url
                        }
                    }
                }
                // The tag serves as the loaded flag checked by judgeSubmit and by the call button.
                quicklyPickSubmit.tag = data
                val mst = data.parcel_basic_info_dto
                packCodeID.tvMiddle.text = mst.pkg_code
                customerPhone.tvMiddle.text = mst.src_phone
                textName.tvMiddle.text = mst.dst_name
                typeChoose.tvMiddle.text = mst.article_category_text
                chooseWeight.tvMiddle.text = ParcelTextFormatter.getWeightText(mst.weight)
                (if (mst.same_province) inProvince else outProvince).isChecked = true
                chooseAddress.isEnabled = false
                inProvince.isEnabled = false
                outProvince.isEnabled = false
                chooseMaterial.tvMiddle.text = if (mst.material_category_text == null) "" else mst.material_category_text!!
                // An amount of 0 hides the COD row and clears its text, while 12 shows the row
                // with the formatted money text.
                cod.visibility = if (mst.cod_amount <= 0) View.GONE else View.VISIBLE
                cod.tvMiddle.text = if (mst.cod_amount > 0) ParcelTextFormatter.getMoneyText(mst.cod_amount) else ""
            } finally {
                dialog.dismiss()
            }
        }
    }

    /**
     * Order matters here because initListener casts the adapters that initView creates. pckId is
     * assigned synchronously, while the data load runs in a coroutine.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        initImagePicker()
        initView()
        initListener()
        (arguments?.getSerializable("exception") as? ExceptionInfo)?.let {
            loadBarData(it.id)
            pckId = it.id
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null intent, as from a cancelled picker, skips both branches.
        data ?: return
        // Only the result code is checked, so this branch runs for any request that returns picked
        // items.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            // Unchecked cast that throws if the extra is missing or has another type.
            val images = data.getSerializableExtra("extra_result_items") as ArrayList<ImageItem>
            if (images.isEmpty()) {
                return
            }
            // Only the first picked image is uploaded, even when the limit allowed up to three.
            val imgPath = images[0].path
            // For example, "/sdcard/DCIM/a.jpg" gives "a.jpg", which is sent to obtain the upload
            // parameters.
            val fileName = imgPath.substringAfterLast("/")
            val message = getString(com.velmebex.express.courier.R.string.image_uploading)
            val dialog = requireActivity().indeterminateProgressDialog(message, null, null)
            dialog.setCancelable(false)
            dialog.show()
            lifecycleScope.launchWhenCreated {
                // Becomes true once the dialog has been handed to uploadImage, so the finally
                // block must not dismiss it.
                var uploading = false
                try {
                    val call = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(ParcelService::class.java)
                        .quickUploadImage(
                            fileName
                        )
                    // Null upload parameters leave the flag false, so the finally block dismisses
                    // the dialog without showing any message.
                    val preData = call.awaitFlashResponse()?.data
                    preData?.let {
                        uploading = true
                        uploadImage(it, images[0], dialog)
                    }
                } catch (e: FlashErrorResponse) {
                    Toast.makeText(
                        requireActivity(),
                        com.velmebex.express.courier.R.string.image_loading_fail,
                        Toast.LENGTH_SHORT
                    ).show()
                } finally {
                    if (!uploading) {
                        dialog.dismiss()
                    }
                }
            }
        }
        //跳转返回
        if (resultCode == ImagePicker.RESULT_CODE_BACK && requestCode == REQUEST_NEW_PHOTO_DISPLAY) {
            // A missing or mistyped extra leaves the map and the grid unchanged.
            val images = data.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem> ?: return
            if (images.isEmpty()) {
                photoKeyMap.clear()
            } else {
                // Keeps only the entries whose image is still in the returned list, using
                // ImageItem equality, and builds a new map from them.
                photoKeyMap = HashMap(photoKeyMap.filterValues {
                    images.contains(it)
                })
            }
            newPhotoRecyclerView.adapter.let {
                (it as ImagePickerAdapter).images = photoKeyMap.values.toList()
            }
            judgeSubmit()
        }
    }

    companion object {
        /**
         * Request codes for the two previews; the picker itself is started with request code 1.
         */
        const val REQUEST_ITEM_DISPLAY = 10
        const val REQUEST_NEW_PHOTO_DISPLAY = 11
    }

    override fun getLayoutRes(): Int = com.velmebex.express.courier.R.layout.pick_exception

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
