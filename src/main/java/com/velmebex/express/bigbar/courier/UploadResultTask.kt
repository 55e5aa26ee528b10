/*
 * Handles an OSS upload result on the UI thread. It closes the progress dialog and, on success,
 * stores the object key on the fragment and shows the uploaded image. It then asks the fragment to
 * check again whether the confirm button can be enabled.
 */
package com.velmebex.express.bigbar.courier

import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.facebook.drawee.view.SimpleDraweeView
import com.velmebex.express.courier.R

internal class UploadResultTask(
        private val action: UploadImageAction,
        private val result: PutObjectResult?
) : Runnable {
    override fun run() {
        action.progressDialog.dismiss()
        // A null result counts as a failure, as does any status other than 200.
        if (result?.statusCode == 200) {
            val imageItem = action.imageItem
            // A null imageItem is the signature case, matching the path UploadImageAction chose.
            if (imageItem == null) {
                // 上传的是签字照
                action.fragment.signerIdCard = action.imagePreData.object_key
                action.fragment.requireView().findViewById<FrameLayout>(R.id.fl_sign_image).visibility = View.VISIBLE
                action.fragment.requireView().findViewById<SimpleDraweeView>(R.id.iv_signature)
                        .setImageURI(action.imagePreData.object_url)
            } else {
                // 其他照片
                action.fragment.signerPhone = action.imagePreData.object_key
                // The list is cleared first, so it holds only the latest uploaded image.
                action.fragment.selImageList.clear()
                action.fragment.selImageList.add(imageItem)
                action.fragment.requireView().findViewById<SimpleDraweeView>(R.id.otherImage)
                        .setImageURI(action.imagePreData.object_url)
            }
        } else {
            Toast.makeText(
                    action.fragment.requireActivity(), R.string.image_loading_fail,
                    Toast.LENGTH_SHORT
            ).show()
        }
        // This runs after both success and failure, so the enabled state reflects the new or
        // unchanged keys.
        action.fragment.judgeEnable()
    }

}
