/*
 * Handles the two buttons of the hint dialog shown when the scan check fails with the
 * jump-offering error code. The left button locks the fragment's input layouts. The right button
 * reads a task id from the error payload and fetches that delivery task. It then opens the
 * delivery screen with the task and finishes the current activity. This work runs in the
 * fragment's lifecycle scope.
 */
package com.velmebex.express.delivery

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.task.DeliverTaskService
import com.velmebex.widget.dialog.HintDialog
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class ScanErrorClickListener(private val fragment: SignerFragment,
        private val response: FlashErrorResponse) : HintDialog.ButtonClickListener {
    override fun leftClick() {
        fragment.setLayoutsEnabled(false)
    }

    override fun rightClick() {
        // launchWhenCreated suspends the block until the fragment's lifecycle is at least CREATED,
        // and it is cancelled with that lifecycle.
        fragment.lifecycleScope.launchWhenCreated {
            val errorResponse = response.errorResponse
            // If the error payload is not a ResponseData, the click does nothing.
            if (errorResponse is ResponseData<*>) {
                val responseData: ResponseData<*> = errorResponse
                //task id可能是double类型，需要先转化，然后才能判断
                val taskId = (responseData.data as Number).toInt()
                val delivery = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(DeliverTaskService::class.java)
                        .getDeliveryTask(taskId)
                        .awaitFlashResponse()
                val deliveryService = DeliveryHelper.getDeliveryService()
                // The !! throws if the await returned null. The task data is passed both directly
                // and inside the bundle under "deliveryData".
                deliveryService.startDeliveryActivity(delivery!!.data, Bundle().apply {
                    putSerializable("deliveryData", delivery.data)
                }, fragment)
                // Finishing the hosting activity after starting the delivery screen removes the
                // signer screen behind it.
                fragment.requireActivity().finish()
            }
        }
    }

}
