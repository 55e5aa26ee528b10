/*
 * Retrofit call that posts a TokenRequestBody to the device_token endpoint and returns an empty
 * ResponseData.
 */
package com.velmebex.express.push

import com.velmebex.core.net.ResponseData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface PushService {
    @POST("account/device_token")
    fun updateToken(@Body data: TokenRequestBody): Call<ResponseData<Unit>>
}
