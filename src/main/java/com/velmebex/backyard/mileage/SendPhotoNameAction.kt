/*
 * Asks the upload service for upload parameters for the photo at path, uploads it, and then
 * submits the odometer reading with the returned object key. It shows the fragment's loading
 * dialog first, then runs a coroutine in the fragment's lifecycle scope. Server errors, network
 * errors and upload-client errors all dismiss the loading dialog and show a long toast.
 */
package com.velmebex.backyard.mileage

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.alibaba.sdk.android.oss.ClientException
import com.velmebex.backyard.attendance.R.string as StringIds
import com.velmebex.backyard.attendance.R.id as ViewIds
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.core.util.upload.UploadService
import com.velmebex.widget.input.ClearImageEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

internal class SendPhotoNameAction(private val fragment: OdometerReportFragment,
                                   private val path: String) : () -> Unit {
    override fun invoke() {
        if (!fragment.loadingDialog.isShowing) {
            fragment.loadingDialog.show()
        }
        // launchWhenResumed suspends the block whenever the fragment is not resumed, so the
        // request and the steps after it only move on while it is resumed.
        fragment.lifecycleScope.launchWhenResumed {
            try {
                val call = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl() ?: fetchCallUrl())
                        .build()
                        .create(UploadService::class.java)
                val response = call
                        .getPhotoPre(
                                "mileage/upload_photos",
                                "${if (fragment.mileType == OdometerReportFragment.mileTypeStart) "SMI_" else "EMI_"}${path.substringAfterLast("/")}"
                        ).awaitFlashResponse(false, true, true)
                // Stops before touching the loading dialog when the view or its number input can
                // no longer be found.
                fragment.view?.findViewById<ClearImageEditText?>(ViewIds._up_NumberInput)
                        ?: return@launchWhenResumed
                fragment.loadingDialog.dismiss()

                // Carries on only when the server code is 1, the fragment is still attached and
                // data is present; otherwise the coroutine ends with the loading dialog already
                // dismissed.
                val uploadBody = response
                        ?.takeIf { it.code == 1 && !fragment.isDetached }
                        ?.data ?: return@launchWhenResumed

                // The upload runs on Dispatchers.Default, and the reading is submitted only when
                // upload returns a non-null result.
                withContext(Dispatchers.Default) {
                    PhotoUploadAction(uploadBody, fragment, response, path).upload()
                }?.let {
                    fragment.toSubmitOdometer(uploadBody.object_key)
                }
            } catch (E: FlashErrorResponse) {
                fragment.view?.findViewById<ClearImageEditText?>(ViewIds._up_NumberInput) ?: return@launchWhenResumed
                fragment.loadingDialog.dismiss()
                // The server's message from the FlashErrorResponse is shown as is.
                Toast.makeText(fragment.requireActivity(), E.errorResponse.message, Toast.LENGTH_LONG).show()
            } catch (_E: IOException) {
                fragment.view?.findViewById<ClearImageEditText?>(ViewIds._up_NumberInput) ?: return@launchWhenResumed
                fragment.loadingDialog.dismiss()
                Toast.makeText(fragment.requireActivity(), StringIds.network_is_unreachable, Toast
                        .LENGTH_LONG).show()
            } catch (_E: ClientException) {
                // Unlike the two handlers above, this one does not check the view before
                // dismissing and showing the toast.
                fragment.loadingDialog.dismiss()
                Toast.makeText(fragment.requireActivity(), StringIds.network_is_unreachable, Toast
                        .LENGTH_LONG).show()
            }
        }
    }
}
