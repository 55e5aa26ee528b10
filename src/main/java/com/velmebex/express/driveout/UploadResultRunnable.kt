/*
 * Applies an image upload's result on the main thread. The progress dialog is dismissed first,
 * whatever the outcome. On success, a QuickKey holding the object URL and object key is appended
 * to the fragment's photoList, the photo grid is refreshed and the fragment recomputes its enabled
 * state. On failure, a short toast reports it.
 */
package com.velmebex.express.driveout

import android.view.View
import android.widget.Toast
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.velmebex.express.bigbar.adapter.ConfigurableImageGridAdapter
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.QuickKey
import com.velmebex.ids.R.id as ViewIds
import androidx.recyclerview.widget.RecyclerView

internal class UploadResultRunnable(
    private val action: UploadAction,
    private val putObjectResult: PutObjectResult?
) : Runnable {
    override fun run() {
        action.progressDialog.dismiss()
        // A null result or any status other than 200, such as 403, counts as a failure.
        if (putObjectResult != null && putObjectResult.statusCode == 200) {
            val photoList = action.screen.photoList
            val quickKey = QuickKey()
            quickKey.path = action.imagePreData.object_url
            quickKey.objectKey = action.imagePreData.object_key
            photoList.add(quickKey)
            (action.screen.requireView()
                .findViewById<View>(ViewIds._photoRecyclerView) as RecyclerView)
                .adapter?.let {
                    // The grid redraws only when its adapter is an ConfigurableImageGridAdapter. With any
                    // other adapter the list grows unseen.
                    if (it is ConfigurableImageGridAdapter)
                        it.setImages(action.screen.photoList)
                }
            // This runs after the list grows, so the enabled state counts the new photo.
            action.screen.refreshEnable()
        } else {
            Toast.makeText(
                action.screen.requireActivity(), R.string.image_loading_fail,
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
