/*
 * Keeps up to three photos in mPhotos and shows them through an ImageGridAdapter bound to the
 * subclass's photoView. Photos are added by the camera and picker callbacks, and the list is
 * replaced when the preview activity returns under request code 7. After each change the subclass
 * re-checks its state through judgeEnable. upLoad walks every photo that has no objectKey yet: it
 * asks the subclass for credentials with getResponse, sends the file with OssUploader on the IO
 * dispatcher, and then calls upLoadFinish if no credential request failed.
 */
package com.velmebex.express.tipsoff

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.upload.OssUploader
import com.velmebex.core.net.ResponseData
import com.velmebex.express.bigbar.ImageDisplayActivity
import com.velmebex.express.bigbar.adapter.ImageGridAdapter
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.parcel.data.QuickKey
import com.velmebex.express.reimbursement.ImagePreData
import com.lzy.imagepicker.ImagePicker
import com.velmebex.express.reimbursement.imagepicker.GlideImageLoader
import com.lzy.imagepicker.bean.ImageItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.indeterminateProgressDialog

abstract class UploadUiFragment : BaseScanFragment() {
    /**
     * Returning null, or a response whose data is null, stops the whole upload loop in upLoad.
     */
    abstract suspend fun getResponse(name: String): ResponseData<ImagePreData>?
    abstract fun judgeEnable()
    /**
     * The adapter is handed this same list through setImages, so every change here must be
     * followed by setImages to refresh the grid.
     */
    var mPhotos = ArrayList<QuickKey>()
    var mAdapter: ImageGridAdapter? = null

    abstract val photoView: RecyclerView


    override fun scanResult(result: String, isFromScanner: Boolean, input: InputData?) {
    }

    override fun chosePhotoResult(path: String?) {
        val item = QuickKey()
        // A null path is stored as an empty string rather than being rejected.
        item.path = path ?: ""
        mPhotos.add(item)
        mAdapter?.setImages(mPhotos)
        judgeEnable()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onViewPrepared(view: View?, args: Bundle?) {
        super.onViewPrepared(view, args)
        // The adapter is stored in mAdapter here, before the click listener below is attached
        // through mAdapter.
        photoView?.adapter = ImageGridAdapter().apply {
            this@UploadUiFragment.mAdapter = this
            setImages(mPhotos)
        }
        photoView?.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
                super.getItemOffsets(outRect, itemPosition, parent)
                // Each grid item gets a right-hand gap of dimen10.
                outRect.right = resources.getDimension(com.velmebex.express.update.R.dimen.dimen10).toInt()
            }
        })
        mAdapter?.setOnItemClickListener(object : ImageGridAdapter.OnItemClickListener {
            override fun onItemClick(view: View, index: Int) {
                // -1 为添加图片按钮
                if (index == -1) {
                    // The picker may add only as many images as fit under three, e.g. with 1 photo
                    // held the limit is 3 - 1 = 2.
                    ImagePicker.getInstance().selectLimit = 3 - mPhotos.size
                    ImagePicker.getInstance().imageLoader = GlideImageLoader()
                    choosePop(view, false)

                } else {
                    val intent = Intent(_mActivity, ImageDisplayActivity::class.java)
                    intent.putExtra("extra_image_items",mPhotos)
                    intent.putExtra("selected_image_position", index)
                    intent.putExtra("extra_from_items", true)
                    // Request code 7 is matched in onActivityResult to take back the edited list.
                    this@UploadUiFragment.startActivityForResult(intent, 7)
                }
            }
        })
    }


    override fun takePhotoResult(photoPath: String, newFlag: Int?) {
        val item = QuickKey()
        item.path = photoPath
        mPhotos.add(item)
        mAdapter?.setImages(mPhotos)
        judgeEnable()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 从图片预览页（请求码 7）返回
        if (resultCode == ImagePicker.RESULT_CODE_BACK && requestCode == 7) {
            // A missing or wrongly typed extra returns early, so judgeEnable below is skipped in
            // that case.
            val photos = data?.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem>
                ?: return
            val items = ArrayList<QuickKey>()
            // The list is rebuilt from the preview's items. Only the fields listed are copied, and
            // every other QuickKey field keeps its default.
            mPhotos.clear()
            for (item: ImageItem in photos) {
                val newItem = QuickKey().apply {
                    name = item.name
                    path = item.path
                    size = item.size
                    width = item.width
                    height = item.height
                    mimeType = item.mimeType
                    addTime = item.addTime
                }
                items.add(newItem)
            }
            mPhotos.addAll(items)
            mAdapter?.setImages(mPhotos)

        }
        // This runs for every request and result code, not only for the preview.
        judgeEnable()
    }

    /**
     * 获取上传凭证
     */
    suspend fun upLoad() {
        // With no photos, no dialog is shown and upLoadFinish is never called.
        if (mPhotos.isEmpty()) {
            return
        }
        val dialog = requireActivity().indeterminateProgressDialog(
            resources.getString(com.velmebex.express.courier.R.string.image_uploading)
        )

        // upLoad returns right after launching; the work runs in a coroutine tied to the
        // fragment's lifecycle.
        lifecycleScope.launchWhenCreated {
            var hasError = false
            for (item in mPhotos) {
                // Photos that already have an objectKey are skipped, so a repeated call uploads
                // only the rest.
                if (item.objectKey == null) {
                    // For example, "/a/b/c.jpg" gives "c.jpg", and a path with no slash is used
                    // whole.
                    val imageName = item.path!!.substringAfterLast("/")
                    val response = getResponse(imageName)
                    if (response?.data == null) {
                        hasError = true
                        break
                    }
                    // A failed upload only shows a toast inside uploadImage and does not set
                    // hasError, so the loop goes on.
                    uploadImage(response.data!!, item)
                }
            }
            if (!hasError) {
                upLoadFinish()
            }
            // The dialog is dismissed on both the success path and the error path.
            dialog.dismiss()
        }


    }

    /**
     * 上传图片
     */
    suspend fun uploadImage(imagePreData: ImagePreData, imageItem: QuickKey) {
        val endpoint = imagePreData.endpoint
        val accessKeyId = imagePreData.access_key_id
        // The signature field is passed in the security-token position of uploadFile.
        val security_token = imagePreData.signature
        val bucket = imagePreData.bucket_name
        val object_key = imagePreData.object_key
        val path = imageItem.path
        // The file upload blocks, so it runs on the IO dispatcher; the toast and key are set back on the main thread.
        val uploadRsp = withContext(Dispatchers.IO) {
            OssUploader.uploadFile(endpoint, accessKeyId, security_token, bucket, object_key, path!!, imagePreData.date, withCompress = false)
        }

        // A null result or any status other than 200 counts as a failure, and objectKey stays
        // unset, so a later upLoad tries that photo again.
        if (uploadRsp == null || uploadRsp.statusCode != 200) {
            Toast.makeText(requireActivity(), com.velmebex.express.courier.R.string.image_loading_fail, Toast.LENGTH_SHORT).show()
        } else {
            // Setting objectKey marks this photo as uploaded for later upLoad calls.
            imageItem.objectKey = imagePreData.object_key
        }

    }

    /**
     *子类的上传处理
     */
    abstract suspend fun upLoadFinish()
}
