/*
 * Uploads one picked image to object storage using the endpoint, key id, signature, bucket, object
 * key and date from ImagePreData. It then hands the result, which may be null, to
 * UploadResultRunnable.
 */
package com.velmebex.express.driveout

import android.app.ProgressDialog
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.upload.OssUploader
import com.lzy.imagepicker.bean.ImageItem
import org.jetbrains.anko.AnkoAsyncContext

internal class UploadAction(
    val screen: OpenCarScanFragment, val imagePreData: ImagePreData,
    val imageItem: ImageItem, val progressDialog: ProgressDialog
) : (AnkoAsyncContext<OpenCarScanFragment>) -> Unit {
    override fun invoke(openCarScanFragmentAnkoContext: AnkoAsyncContext<OpenCarScanFragment>) {
        val putObjectResult = OssUploader.uploadFile(
            imagePreData.endpoint, imagePreData.access_key_id,
            imagePreData.signature, imagePreData.bucket_name, imagePreData.object_key,
            imageItem.path, imagePreData.date
        )
        // The result is posted with runOnUiThread because the dialog, list and toast it touches
        // must be updated on the main thread.
        screen.requireActivity().runOnUiThread(
            UploadResultRunnable(this, putObjectResult)
        )
    }
}
