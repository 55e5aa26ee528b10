/*
 * Declares two Retrofit calls: a GET for hotline phone data, and a POST that sends a
 * RateRequestBody to the rate path and returns calculated price results. Both return unexecuted
 * Calls.
 */
package com.velmebex.search.api

import com.velmebex.core.net.ResponseData
import com.velmebex.express.search.data.CalculateResultData
import com.velmebex.express.search.data.HotLineReturn
import com.velmebex.express.search.data.RateRequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface HotLineApi {
    @GET("staff/answer_hotline")
    fun getHotLinePhone(): Call<ResponseData<HotLineReturn>>

    @POST("rate")
    fun inquirePrice(@Body postBody: RateRequestBody):
            Call<ResponseData<CalculateResultData>>
}
