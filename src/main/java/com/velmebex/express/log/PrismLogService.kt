package com.velmebex.express.log

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

/*logstoreName 是log提供的入库位置，endpoint则是地区。x-log-apiversion是版本号。x-log-bodyrawsize is the uncompressed size of the request body.*/
interface PrismLogService {

    /**
     * All headers are fixed, so every upload targets the same logstore and endpoint.
     */
    @Headers("logstoreName:fex-sg-kit", "endpoint:ap-southeast-1.log.aliyuncs.com", "x-log-apiversion:0.6.0", "x-log-bodyrawsize:1234")
    @POST("logstores/fex-sg-kit/track")
    fun uploadLog(@Body logData: LogBody): Call<Void>
}
