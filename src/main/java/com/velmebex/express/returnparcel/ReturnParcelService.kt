/*
 * Retrofit declaration that POSTs a return-parcel request for the parcel number substituted into
 * the URL path and yields that parcel's data.
 */
package com.velmebex.express.returnparcel

import com.velmebex.core.net.ResponseData
import com.velmebex.express.task.data.ParcelData
import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Path

interface ReturnParcelService {
    @POST("parcels/{pno}/create_return_parcel")
    fun createReturnParcel(@Path("pno") pno: String): Call<ResponseData<ParcelData>>
}
