/*
 * Retrofit interface whose three calls each return an unexecuted Call wrapping a ResponseData
 * payload.
 */
package com.velmebex.express.news

import com.velmebex.core.net.ResponseData
import com.velmebex.express.news.data.HaveCar
import com.velmebex.express.news.data.MissedCallInfo
import com.velmebex.express.news.data.NewsNumber
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST

interface NewsService {
    @GET("message/newmsgnum")
    fun getNumbers() : Call<ResponseData<NewsNumber>>

    @GET("web/index/vehicle")
    fun getHaveCarInfo() : Call<ResponseData<HaveCar>>

    /**
     * The leading slash makes Retrofit resolve this path from the base URL's host root, unlike the
     * relative GET paths.
     */
    @POST("/api/courier/v1/ticket/courier_phone_record")
    fun getMissCallList(): Call<ResponseData<MissedCallInfo>>
}
