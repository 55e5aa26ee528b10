/*
 * Subclasses UploadWorker and changes only how package image keys are reported. It builds a
 * Retrofit ParcelService on the shared OkHttp client and sends the package number and keys through
 * updateImage. UploadTask picks this worker when the task type is 1.
 */
package com.velmebex.express.workers

import android.content.Context
import androidx.work.WorkerParameters
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.BaseResponse
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitCallResponse
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.ImageKey
import com.velmebex.express.parcel.data.UpImageData
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class TakePhotoUploadWorker(context: Context, workerParams: WorkerParameters) : UploadWorker(context, workerParams) {

    override suspend fun updatePkgImage(pkgNo: String, data: java.util.ArrayList<ImageKey>): BaseResponse {
        // A new Retrofit instance is built on every call, with the base URL read from fetchCallUrl
        // at that moment.
        val parcelService = Retrofit
                .Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(ParcelService::class.java)
        return parcelService.updateImage(UpImageData(pkgNo, data)).awaitCallResponse()
    }


}
