/*
 * Retrofit calls that each POST the same QR-token body; each returns a Call, so nothing is sent
 * until the caller executes or enqueues it.
 */
package com.velmebex.express.auth

import com.velmebex.core.net.ResponseData
import com.velmebex.express.auth.data.AuthReqBody
import com.velmebex.express.auth.data.ScanLoginCheck
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface QrAuthService {
    @POST("qrlogin")
    fun authUserToken(@Body req: AuthReqBody): Call<ResponseData<Any>>

    @POST("qrcancel")
    fun cancelQlLogin(@Body req: AuthReqBody): Call<ResponseData<Any>>

    @POST("qrscan")
    fun checkQlLogin(@Body req: AuthReqBody): Call<ResponseData<ScanLoginCheck>>
}
