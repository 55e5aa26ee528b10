/*
 * Declares a Retrofit POST whose URL path carries the channel category number and whose body is a
 * MockReqData, returning a wrapped KaReturnData.
 */
package com.velmebex.api.mock

import com.velmebex.core.net.ResponseData
import com.velmebex.express.mock.data.KaReturnData
import com.velmebex.express.mock.data.MockReqData

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface MockApi {

    @POST("akey/{channelCategory}/create")
    fun mockData(@Path("channelCategory") channelCategory:Int,@Body reqData:MockReqData):Call<ResponseData<KaReturnData>>
}
