/*
 * Asks the server whether credit is available for the delivery's ticket_delivery_id, then shows or
 * hides the flashQrReceipts radio button.
 */
package com.velmebex.express.bigbar.courier

import android.view.View
import android.widget.RadioButton
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.task.DeliverTaskService
import retrofit2.Retrofit

suspend fun DeliveredFragment.updateFlashQrReceiptVisibility() {
    // Each call builds a new Retrofit service against the base URL returned by fetchCallUrl.
    val deliverTaskService =
        Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build().create(DeliverTaskService::class.java)
    // A null response, or one whose code is not 1, leaves visibility unchanged. For example, code
    // 1 with status 1 shows the button, and code 1 with status 0 hides it.
    deliverTaskService.creditAvailable(deliveryInfo!!.ticket_delivery_id).awaitFlashResponse()?.let {
        if (it.code == 1) it else null
    }?.data?.let {
        if (it.status == 1) {
            requireView().findViewById<RadioButton>(R.id.flashQrReceipts).apply { visibility = View.VISIBLE }
        } else {
            requireView().findViewById<RadioButton>(R.id.flashQrReceipts).apply { visibility = View.GONE }
        }
    }
}
