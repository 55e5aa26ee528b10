/*
 * Lets the user pick images, uploads each one to object storage and shows the uploaded ones in a
 * grid capped at mMaxNumber entries. Tapping the add cell opens the picker with request code 111.
 * Each returned image first fetches upload credentials through DriveService, then uploadImage
 * sends the file on a background thread and, on HTTP 200, appends a QuickKey to photoList. Tapping
 * a thumbnail opens a preview with request code 222, and the paths it returns decide which
 * photoList entries are kept. photoList is the shared state, and the grid adapter is refreshed
 * from it after every change.
 */
package com.velmebex.express.driveout

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.upload.OssUploader
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.ImageDisplayActivity
import com.velmebex.express.bigbar.adapter.ConfigurableImageGridAdapter
import com.velmebex.express.courier.R
import com.velmebex.express.delivery.ImageGridAdapter
import com.velmebex.express.parcel.data.QuickKey
import com.velmebex.express.permission.PermissionFragment
import com.velmebex.express.permission.toTakePhotoWithPermissionCheck
import com.velmebex.express.reimbursement.ImagePreData
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog
import retrofit2.Retrofit
import java.net.HttpURLConnection

open class UploadImageFragment : PermissionFragment() {

    /**
     * Holds only successfully uploaded images, in the order their uploads finished, which need not
     * be the order they were picked.
     */
    protected val photoList = ArrayList<QuickKey>()
    /**
     * Read when the grid is built and when the picker opens, so changing it later does not resize
     * an adapter that already exists.
     */
    var mMaxNumber: Int = 3
    /**
     * Must be assigned before onViewPrepared runs, because that method dereferences it with !!.
     */
    var mRecyclerView: RecyclerView? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Matches the code toTakePhoto starts the picker with. resultCode is not checked, so null
        // data or an empty list is what ends the handling.
        if (requestCode == 111) {
            val list = data?.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem>
            if (list == null || list.isEmpty()) {
                return
            }
            // Each picked image is uploaded. Last path segment names the upload, e.g.
            // "/sdcard/DCIM/a.jpg" gives "a.jpg"; a path without "/" is used whole.
            list.forEach { item ->
            val fileName = item.path.substringAfterLast("/")
            // One dialog per picked image, so picking three images shows three dialogs, each
            // dismissed by its own upload.
            val loadingDialog = requireActivity().indeterminateProgressDialog(getString(R.string.image_uploading))
            // Request upload credentials for the picked file, then upload it
            lifecycleScope.launchWhenCreated(block = {
                var response = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(DriveService::class.java)
                        .uploadOutBountPrefere(fileName)
                        .awaitFlashResponse()
                if (response?.code == 1 && response.data != null) {
                    // The dialog is handed on so it stays up until the upload ends.
                    uploadImage(response.data!!, item, loadingDialog)
                } else {
                    loadingDialog.dismiss()
                    Toast.makeText(requireActivity(), R.string.image_loading_fail, Toast.LENGTH_SHORT).show()
                }
            })
            }
        }
        // Result of the preview started from a thumbnail tap.
        if (requestCode == 222) {
            val pictureList = data?.getSerializableExtra("extra_image_items") as? ArrayList<ImageItem>
            pictureList?.let {
                // Keep only the photos that are still present after the preview screen
                val deletePhotoList = mutableListOf<QuickKey>()
                // Entries are matched by path against the returned list, keeping their order. For
                // example, photoList A, B, C with A and C returned leaves A, C.
                for (photo in photoList) {
                    if (it.any { it.path == photo.path }) {
                        deletePhotoList.add(photo)
                    }
                }
                photoList.clear()
                photoList.addAll(deletePhotoList)
                // The adapter is found by view id rather than through mRecyclerView. If it is not
                // a ConfigurableImageGridAdapter, photoList changes but the grid is not redrawn.
                val adapter = requireView().findViewById<RecyclerView>(com.velmebex.common.R.id.photoRecyclerView).adapter
                if (adapter is ConfigurableImageGridAdapter) {
                    adapter.setImages(photoList)
                }
            }
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        val gridAdapter = ConfigurableImageGridAdapter(mMaxNumber)
        gridAdapter.setImages(photoList)
        gridAdapter.unSelectImgRes = R.drawable.dst_add
        // Four cells per row.
        mRecyclerView!!.layoutManager = GridLayoutManager(context, 4)
        mRecyclerView!!.adapter = gridAdapter
        gridAdapter.setOnItemClickListener(object : ConfigurableImageGridAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // Position -1 is treated as the add cell, whose image is the dst_add drawable.
                if (position == -1) {
                    // The picker may only add what is left of the cap. For example, a cap of 3
                    // with 1 uploaded allows 2.
                    ImagePicker.getInstance().selectLimit = mMaxNumber - photoList.size
                    // The -1 passed here has no effect on the picker, because toTakePhoto always
                    // uses 111.
                    this@UploadImageFragment.toTakePhotoWithPermissionCheck(-1)
                } else {
                    val intent = Intent(_mActivity, ImageDisplayActivity::class.java)
                    // The whole list goes to the preview, which opens at the tapped position.
                    intent.putExtra("extra_image_items", photoList)
                    intent.putExtra("selected_image_position", position)
                    intent.putExtra("extra_from_items", true)
                    startActivityForResult(intent, 222)
                }
            }
        })
    }

    override fun toTakePhoto(requestCode: Int) {
        val intent = Intent(context, ImageGridActivity::class.java)
        intent.putExtra("TAKE", true)
        startActivityForResult(intent, 111)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The credentials come from the earlier DriveService response. The dialog is dismissed on
     * every path: by the Anko exception handler if the task throws, otherwise on the UI thread.
     */
    private fun uploadImage(data: ImagePreData, imageItem: ImageItem, dialog: ProgressDialog) {
        doAsync({
            dialog.dismiss()
        }) {
            val uploadFile = OssUploader.uploadFile(data.endpoint, data.access_key_id, data.signature, data.bucket_name, data.object_key, imageItem.path, data.date)
            requireActivity().runOnUiThread {
                dialog.dismiss()
                // A null result and any status other than 200 are both reported as a failure.
                if (uploadFile != null && uploadFile.statusCode == HttpURLConnection.HTTP_OK) {
                    val quickKey = QuickKey()
                    // The stored path is the object URL, not the local file path. These URLs are
                    // what the 222 preview result is compared against.
                    quickKey.path = data.object_url
                    quickKey.objectKey = data.object_key
                    photoList.add(quickKey)
                    val adapter = requireView().findViewById<RecyclerView>(com.velmebex.common.R.id.photoRecyclerView).adapter
                    if (adapter is ConfigurableImageGridAdapter) {
                        adapter.setImages(photoList)
                    }
                } else {
                    Toast.makeText(requireActivity(), R.string.image_loading_fail, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
