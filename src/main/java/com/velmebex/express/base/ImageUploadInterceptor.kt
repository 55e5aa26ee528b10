/*
 * Keeps a small list of photos for a form, shows them in a grid, and uploads each one to object
 * storage. init sets up the grid adapter and its clicks: the add slot opens a bottom popup whose
 * buttons start the camera (request code 164) or the album (165), and tapping a photo opens a
 * preview (7). The host sends those results back to dealWith, which updates mPhotos, refreshes the
 * adapter and calls judgeEnable. upLoad then asks getResponse for upload data per photo, uploads
 * through uploadImage, records each object key on success and ends with upLoadFinish. getObjectKey
 * returns the keys only once every photo has one.
 */
package com.velmebex.express.base

import android.content.ContentResolver
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.PopupWindow
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.fragment.BaseTabFragment
import com.velmebex.core.net.ResponseData
import com.velmebex.express.bigbar.ImageDisplayActivity
import com.velmebex.express.bigbar.adapter.ImageGridAdapter
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.QuickKey
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.reimbursement.imagepicker.GlideImageLoader
import com.velmebex.express.upload.OssUploader
import com.velmebex.widget.input.DensityUtils
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import me.yokeyword.fragmentation.SupportActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.indeterminateProgressDialog
import java.lang.ref.SoftReference

/**
 * The default codes are exactly the ones this class starts activities with, so the host can route
 * those results to dealWith.
 */
abstract class ImageUploadInterceptor(override val requestCodes: List<Int> = listOf(7, 164, 165)) : ResultInterceptor {

    abstract val photoView: RecyclerView
    var mAdapter: ImageGridAdapter? = null
    /**
     * Shared by the grid adapter, the preview intent and the upload loop; an entry's objectKey
     * stays null until its upload returns status 200.
     */
    var mPhotos: ArrayList<QuickKey> = arrayListOf()

    /**
     * Held softly so the popup can be garbage collected; choosePop builds a new one whenever this
     * is null or has been cleared.
     */
    private var popupRef: SoftReference<PopupWindow>? = null

    /**
     * Called after every result and every added photo, so subclasses can recheck mPhotos, for
     * example to enable a submit control.
     */
    abstract fun judgeEnable()

    /**
     * The picker grid opened with the "TAKE" extra returns its items under "extra_result_items",
     * which dealWith reads for code 164.
     */
    open fun takePhoto(context: BaseTabFragment) {
        val intent = Intent(context.activity, ImageGridActivity::class.java)
        intent.putExtra("TAKE", true)
        context.startActivityForResult(intent, 164)
    }


    fun chooseAlbum(context: BaseTabFragment) {
        val intent = Intent(Intent.ACTION_PICK, null)
        intent.setDataAndType(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"
        )
        context.startActivityForResult(intent, 165)
    }


    /**
     * The branches are checked in order, and the preview branch needs both the picker's back code
     * and request code 7.
     */
    override fun dealWith(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // The preview's returned list replaces mPhotos entirely, so photos removed in the
            // preview drop out of the grid.
            resultCode == ImagePicker.RESULT_CODE_BACK && requestCode == 7 -> {
                //添加图片返回
                val images: ArrayList<ImageItem> = data?.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem> ?: return
                val quickKeys: ArrayList<QuickKey> = ArrayList()
                mPhotos.clear()
                images.forEach {
                    val quickKet: QuickKey = QuickKey().apply {
                        name = it.name
                        path = it.path
                        size = it.size
                        width = it.width
                        height = it.height
                        mimeType = it.mimeType
                        addTime = it.addTime
                    }
                    quickKeys.add(quickKet)
                }
                mPhotos.addAll(quickKeys)
                mAdapter?.setImages(mPhotos)

            }
            // Only the first returned item is used, and an empty or missing list adds nothing.
            requestCode == 164 -> {
                //调用相机拍照返回的图片
                val extraResultItems = data?.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem?>
                if (extraResultItems != null && extraResultItems.isNotEmpty()) {
                    extraResultItems[0]?.path?.let {
                        takePhotoResult(it)
                    }
                }
            }
            requestCode == 165 -> {
                val uri: Uri? = data?.data
                // A cancelled pick gives no data and so no path; nothing is added then.
                getRealFilePath(uri)?.let {
                    chosePhotoResult(it)
                }
            }
        }
        // Runs for every call, including request codes that match no branch.
        judgeEnable()
    }

    fun getRealFilePath(uri: Uri?): String? {
        uri ?: return null
        val scheme: String? = uri.scheme
        var data: String? = null
        when {
            scheme == null -> data = uri.path
            ContentResolver.SCHEME_FILE == scheme -> data = uri.path
            ContentResolver.SCHEME_CONTENT == scheme -> {
                val cursor = ExpressApplication.instance().contentResolver.query(uri, arrayOf(MediaStore.Images.ImageColumns.DATA), null, null, null)
                // use closes the cursor even if reading it throws.
                cursor?.use {
                    if (it.moveToFirst()) {
                        val columnIndex = it.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                        if (columnIndex > -1) {
                            data = it.getString(columnIndex)
                        }
                    }
                }
            }
        }
        return data
    }

    private fun createPopup(rootView: View, autoTakePhoto: Boolean, fragment: LoggingFragment) {
        val conentView = LayoutInflater.from(rootView.context).inflate(R.layout.pop_choose, null)
        // The popup spans the full screen width and is 157 dp tall.
        val popupWindow = PopupWindow(conentView, rootView.context.resources.displayMetrics.widthPixels, DensityUtils.getDp(157))
        popupRef = SoftReference(popupWindow)
        popupWindow.isOutsideTouchable = true
        // Outside touches together with focusability let a tap outside the popup dismiss it, which
        // also runs the dismiss listener set in showPopup.
        popupWindow.isFocusable = true

        popupWindow.setBackgroundDrawable(rootView.context.resources.getDrawable(com.velmebex.core.net.R.drawable.transparent_bg))
        // showPopup runs before the click listeners below are attached, so its own performClick
        // does nothing on first creation. Only the click further down starts the camera then.
        showPopup(popupWindow, rootView, autoTakePhoto, autoTakePhoto, fragment)

        conentView.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            popupWindow.dismiss()
        }
        conentView.findViewById<Button>(R.id.btn_take_photo).setOnClickListener {
            takePhoto(fragment)
            popupWindow.dismiss()
        }
        conentView.findViewById<Button>(R.id.btn_choose_album).setOnClickListener {
            chooseAlbum(fragment)
            popupWindow.dismiss()
        }
        // This click happens after the listeners exist, so on a new popup it calls takePhoto and
        // dismisses at once.
        if (autoTakePhoto) {
            conentView.findViewById<Button>(R.id.btn_take_photo).performClick()
        }
    }

    /**
     * Reuses a live popup and toggles it: a showing popup is dismissed, a hidden one is shown
     * again with the auto click.
     */
    fun choosePop(rootView: View, autoTakePhoto: Boolean, fragment: LoggingFragment) {
        if (popupRef == null) {
            createPopup(rootView, autoTakePhoto, fragment)
            return
        }
        if (popupRef!!.get() == null) {
            createPopup(rootView, autoTakePhoto, fragment)
            return
        }

        popupRef?.get()?.apply {
            if (isShowing) {
                dismiss()
            } else {
                showPopup(this, rootView, autoTakePhoto, autoTakePhoto, fragment)
            }
        }
    }

    /**
     * A null path is stored as an empty string, so the entry still takes a slot in the grid.
     */
    fun chosePhotoResult(path: String?) {
        val quickKey = QuickKey()
        quickKey.path = path ?: ""
        mPhotos.add(quickKey)
        mAdapter?.setImages(mPhotos)
        judgeEnable()
    }

    fun takePhotoResult(path: String) {
        val quickKey = QuickKey()
        quickKey.path = path
        mPhotos.add(quickKey)
        mAdapter?.setImages(mPhotos)
        judgeEnable()
    }

    /**
     * Dims the whole activity window to half opacity while the popup shows, and the dismiss
     * listener restores full opacity. This assumes the root view's context is a SupportActivity.
     */
    private fun showPopup(popupWindow: PopupWindow, rootView: View, autoTakePhoto: Boolean, autoTakeAgain: Boolean, fragment: LoggingFragment) {
        val lp = (rootView.context as SupportActivity).window.attributes
        lp.alpha = 0.5f
        (rootView.context as SupportActivity).window.attributes = lp
        popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0)
        popupWindow.setOnDismissListener {
            lp.alpha = 1f //0.0-1.0
            (rootView.context as SupportActivity).window.attributes = lp
        }
        if (autoTakePhoto) {
            popupWindow.contentView.findViewById<Button>(R.id.btn_take_photo).performClick()
        }
    }

    /**
     * Returns this so a subclass can create and initialise the interceptor in one expression.
     */
    fun init(fragment: LoggingFragment): ImageUploadInterceptor {
        // The photo grid shows the photos through the picker's loader, which no earlier screen may have set.
        ImagePicker.getInstance().imageLoader = GlideImageLoader()
        mAdapter = ImageGridAdapter()
        mAdapter?.setImages(mPhotos)
        photoView.adapter = mAdapter
        photoView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, position: Int, parent: RecyclerView) {
                super.getItemOffsets(outRect, position, parent)
                // Each grid item gets a right gap of the dimen10 size.
                outRect.right = fragment.resources.getDimension(com.velmebex.express.update.R.dimen.dimen10).toInt()
            }
        })
        mAdapter?.setOnItemClickListener(object : ImageGridAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                if (position == -1) {
                    // position -1 is the add button: open the chooser for the remaining slots
                    val instance = ImagePicker.getInstance()
                    // The picker may add only the remaining slots, so with one photo already
                    // present the limit becomes 2.
                    instance.selectLimit = 3 - mPhotos.size
                    choosePop(view, true, fragment)
                } else {
                    //打开预览
                    val intent = Intent(fragment.activity, ImageDisplayActivity::class.java)
                    // The preview gets the current list and returns to dealWith under code 7 with
                    // the edited list.
                    intent.putExtra("extra_image_items", mPhotos)
                    intent.putExtra("selected_image_position", position)
                    intent.putExtra("extra_from_items", true)
                    fragment.startActivityForResult(intent, 7)
                }
            }
        })
        return this
    }

    /**
     * With no photos it returns at once and shows no dialog. Otherwise it launches the work in the
     * fragment's lifecycle scope and returns before the uploads finish.
     */
    suspend fun upLoad(fragment: BaseTabFragment) {
        if (mPhotos.isEmpty()) {
            return
        }
        val string = fragment.resources.getString(R.string.image_uploading)
        // The dialog cannot be cancelled, so it stays until the loop below ends.
        val progressBarProgress = @Suppress("DEPRECATION") fragment.requireActivity().indeterminateProgressDialog(string).apply { setCancelable(false) }
        fragment.lifecycleScope.launchWhenCreated {
            mPhotos.forEach {
                // Only photos without an object key are uploaded. If getResponse or its data is
                // null, that photo is skipped and keeps a null key.
                it.objectKey ?: let { _ ->
                    val imageName = it.path.substringAfterLast("/")
                    uploadImage(fragment, getResponse(imageName)?.data ?: return@let, it)
                }
            }
            // Runs after every photo has been tried, whether or not each upload succeeded, and
            // before the dialog closes.
            upLoadFinish()
            progressBarProgress.dismiss()
        }
    }

    abstract suspend fun getResponse(imageName: String): ResponseData<ImagePreData>?

    abstract suspend fun upLoadFinish()

    suspend fun uploadImage(fragment: BaseTabFragment, imagePreData: ImagePreData, imageItem: QuickKey) {
        val endpoint: String = imagePreData.endpoint
        val keyId: String = imagePreData.access_key_id
        val keySecret: String = imagePreData.signature
        val bucketName: String = imagePreData.bucket_name
        val objectName: String = imagePreData.object_key
        val path = imageItem.path
        // The file upload blocks, so it runs on the IO dispatcher; the result is handled back on the caller's thread.
        val putResult = withContext(Dispatchers.IO) {
            OssUploader.uploadFile(endpoint, keyId, keySecret, bucketName, objectName, path, imagePreData.date, false, false, false)
        }
        // Only status 200 records the key. Otherwise a toast is shown and the key stays null,
        // which makes getObjectKey return null.
        if (putResult?.statusCode == 200) {
            imageItem.objectKey = imagePreData.object_key
        } else {
            Toast.makeText(fragment.requireActivity(), R.string.image_loading_fail, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * All or nothing: with three photos and one missing key the result is null, and with no photos
     * it is an empty list.
     */
    fun getObjectKey(): List<String>? {
        if (mPhotos.any {
                it.objectKey == null
            }) {
            return null
        }
        return mPhotos.map {
            it.objectKey!!
        }
    }
}
