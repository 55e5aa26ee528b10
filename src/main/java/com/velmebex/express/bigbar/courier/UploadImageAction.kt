/*
 * Uploads one image to OSS from an Anko async block, using the upload details in ImagePreData, and
 * then posts an UploadResultTask to the UI thread. A null imageItem means the signature photo is
 * being uploaded.
 */
package com.velmebex.express.bigbar.courier

import android.app.Dialog
import com.velmebex.express.upload.OssUploader
import com.velmebex.express.courier.R
import com.velmebex.express.delivery.SignerFragment
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.widget.tabview.TabView
import com.lzy.imagepicker.bean.ImageItem
import org.jetbrains.anko.AnkoAsyncContext

internal class UploadImageAction(
        val fragment: DeliveredFragment,
        val imagePreData: ImagePreData,
        val imageItem: ImageItem?,
        val progressDialog: Dialog
) : (AnkoAsyncContext<DeliveredFragment>) -> Unit {

    override fun invoke(receiver: AnkoAsyncContext<DeliveredFragment>) {
        // When no image item is given, the file path is singer_path followed by the trimmed order
        // id and "signer.jpg", with no separator, so an id of " PX1 " gives singer_path +
        // "PX1signer.jpg".
        val putObjectResult = OssUploader.uploadFile(
                imagePreData.endpoint, imagePreData.access_key_id,
                imagePreData.signature, imagePreData.bucket_name, imagePreData.object_key,
                if (imageItem != null) imageItem.path
                else (SignerFragment.singer_path
                        + fragment.requireView().findViewById<TabView>(R.id.tab_orderId).tvMiddle.text
                        .toString()
                        .trim()
                        + "signer.jpg"),
                imagePreData.date
        )
        // The result is handled on the main thread because UploadResultTask changes views and
        // shows a toast.
        fragment.requireActivity().runOnUiThread(
                UploadResultTask(
                        this,
                        putObjectResult
                )
        )
    }
}
