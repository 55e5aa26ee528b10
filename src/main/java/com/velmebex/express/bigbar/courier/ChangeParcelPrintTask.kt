/*
 * Requests a print of an order from the parcel service and hands the returned parcel data to the
 * fragment. run builds a Retrofit client on the shared OkHttp instance with Gson conversion and
 * fetchCallUrl as the base URL, then awaits printT3Parcel for orderId.
 */
package com.velmebex.express.bigbar.courier

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.parcel.ParcelService
import com.velmebex.widget.dialog.LoadingDialog
import retrofit2.Retrofit

class ChangeParcelPrintTask(private val fragment: LabelOrderFragment, private val orderId: String, private val loadingDialog: LoadingDialog) {

    suspend fun run() {
        try {
            Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(ParcelService::class.java)
                .printT3Parcel(orderId).awaitFlashResponse()
                ?.let { response ->
                    response.data?.let {
                        // The data is stored on the fragment before printOrder uses it. A null
                        // response or null data prints nothing.
                        fragment.parcelData = it
                        fragment.printOrder(it)
                    }

                }
        } finally {
            // Closes the caller's dialog whether the request succeeds, returns nothing or throws.
            // Exceptions still propagate.
            loadingDialog.dismiss()
        }
    }
}
