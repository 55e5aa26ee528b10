/*
 * Checks a scanned value against the server for the fragment's current delivery, then either
 * unlocks the fragment's input layouts and stores the scan details on it, or reports the
 * rejection. The request is built with Retrofit and awaited through awaitFlashResponse. A
 * FlashErrorResponse ends the run after a dialog or toast and a failure sound. The loading dialog
 * passed in is dismissed in the finally block, whether the check succeeds, is rejected or throws.
 */
package com.velmebex.express.delivery

import android.widget.Toast
import com.velmebex.common.resources.R
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.express.input.data.InputData
import com.velmebex.express.task.DeliverTaskService
import com.velmebex.express.util.MiscUtils
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import com.google.gson.reflect.TypeToken
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class ScanCheckTask(private val fragment: SignerFragment,
        private val result: String,
        private val inputData: InputData,
        private val isFromScanner: Boolean,
        private val loadingDialog: LoadingDialog) {

    suspend fun run() {
        try {
            // This stays null only if the await returns null; then the success branch below is
            // skipped and the layouts keep their current state.
            var data: ResponseData<Int>? = null
            try {
                val call = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(DeliverTaskService::class.java)
                        .scanCheck(result, fragment.mDeliveryData.pno)
                // The TypeToken keeps the Int type argument at runtime, so the body is parsed as
                // ResponseData<Int> rather than an erased generic type.
                val type = object : TypeToken<ResponseData<Int>>() {}.type
                data = call.awaitFlashResponse(throwOnUnhandled = true, type = type)
            } catch (e: FlashErrorResponse) {
                // this error code offers a jump to the delivery task returned with it
                if (e.errorResponse.code == 101922) {
                    val hintDialog = HintDialog(fragment.requireActivity()).apply {
                        setMessage(e.errorResponse.message)
                        setButtonMessage(fragment.getString(R.string.cancel),
                                fragment.getString(R.string.jump_to))
                        // The listener gets the whole exception because its right button reads the
                        // task id from the error payload.
                        setListener(ScanErrorClickListener(fragment, e))
                    }
                    hintDialog.show()
                } else {
                    // Any other rejection locks the input layouts, so the scanned value cannot be
                    // used.
                    fragment.setLayoutsEnabled(false)
                    val msg = e.errorResponse.message
                    Toast.makeText(fragment.requireActivity(), msg, Toast.LENGTH_LONG).show()
                }
                // The failure sound plays for both error branches, and the return skips the
                // success check below.
                MiscUtils.playSound(R.raw.operate_fail)
                return
            }

            // Only a code of 1 counts as success. A response with code 0, for example, leaves the
            // layouts and the fragment fields untouched.
            if (data != null && data.code == 1) {
                fragment.setLayoutsEnabled(true)
                fragment.mInputData = inputData
                fragment.mIsFromScanner = isFromScanner
            }
        } finally {
            loadingDialog.dismiss()
        }
    }

}
