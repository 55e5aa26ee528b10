/*
 * Declares a Retrofit POST with no request body, whose fixed headers name the log store, the
 * endpoint and the API version; the call it returns is nullable.
 */
package com.velmebex.express.prism_dao_lib

import com.velmebex.core.net.ResponseData
import retrofit2.Call
import retrofit2.http.Headers
import retrofit2.http.POST

interface PrismLogApi {

    @Headers(
            "logstoreName:fex-sg-kit",
            "endpoint:ap-southeast-1.log.aliyuncs.com",
            "x-log-apiversion:0.6.0",
            "x-log-bodyrawsize:1234")
    @POST("https://sg-log-client.ap-southeast-1.log.aliyuncs.com/logstores/fex-sg-kit/track")
    fun uploadLog(): Call<ResponseData<Any>>?
}
