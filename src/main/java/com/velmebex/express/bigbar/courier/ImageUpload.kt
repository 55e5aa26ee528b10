/*
 * Uploads the file at filePath through signerUploadPrefer, tagged deliveryConfirmOther. It then
 * passes the returned path and the fragment's first image to uploadImage. A FlashErrorResponse or
 * IOException shows the image_loading_fail toast, and the finally block dismisses the progress
 * dialog whether or not the upload succeeds.
 */
package com.velmebex.express.bigbar.courier

import android.app.ProgressDialog
import android.widget.Toast
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.express.courier.R
import com.velmebex.express.task.DeliverTaskService
import retrofit2.Retrofit
import java.io.IOException

suspend fun uploadFirstImage(
    filePath: String?,
    progressDialog: ProgressDialog,
    fragment: DeliveredFragment
) {
    try {
        val deliverTaskService =
            Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build().create(DeliverTaskService::class.java)
        val imageData =
            deliverTaskService.signerUploadPrefer(filePath!!, "deliveryConfirmOther")
                .awaitFlashResponse(false, true, true)
        val uploadFilePath = imageData?.data
        // If the response or its data is null, the second step is skipped without a toast.
        if (uploadFilePath != null) {
            // images!![0] needs a non-null, non-empty images list. Otherwise its exception is not
            // caught here either.
            fragment.uploadImage(uploadFilePath, fragment.images!![0], progressDialog)
        }
    } catch (e: FlashErrorResponse) {
        // Both FlashErrorResponse and IOException show a toast.
        Toast.makeText(
            fragment.requireActivity(),
            R.string.image_loading_fail,
            Toast.LENGTH_SHORT
        ).show()
    } catch (e: IOException) {
        Toast.makeText(
            fragment.requireActivity(),
            R.string.image_loading_fail,
            Toast.LENGTH_SHORT
        ).show()
    } finally {
        progressDialog.dismiss()
    }
}
