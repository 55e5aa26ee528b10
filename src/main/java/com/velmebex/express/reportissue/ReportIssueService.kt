/*
 * Retrofit endpoint declarations for fetching report order categories and posting a work order;
 * each method returns an unexecuted Call for the caller to run.
 */
package com.velmebex.express.reportissue

import com.velmebex.core.net.BaseResponse
import com.velmebex.core.net.ResponseData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ReportIssueService {

    @GET("message/get_order_type")
    fun getOrderType(): Call<ResponseData<List<ReportOrderType>>>

    @POST("message/save_order")
    fun saveOrder(@Body body: UploadWorkOrderBody): Call<ResponseData<BaseResponse>>

}
