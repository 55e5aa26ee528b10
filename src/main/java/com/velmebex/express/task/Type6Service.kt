package com.velmebex.express.task

import com.velmebex.core.net.BaseResponse
import com.velmebex.core.net.ResponseData
import com.velmebex.express.task.data.Type6PickDetail
import com.velmebex.express.task.data.Type6PickupRequest
import com.velmebex.express.task.data.TypeSixPickReturnData
import com.velmebex.express.task.data.TypeSixPrintParcelData

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 处理闪速到家type6的请求与响应
 */
interface Type6Service {

    //type6创建取件
    @POST("flash_home/pickup/create_parcel")
    fun typeSixPickup(
        @Body body: Type6PickupRequest,
        @Query("isFromScanner") isFromScanner: Boolean
    ): Call<ResponseData<TypeSixPickReturnData>>

    //type6删除取件
    @DELETE("flash_home/pickup/{pickupId}/parcel/{pno}/delete")
    fun deletePick(
        @Path("pickupId") pickupId: String,
        @Path("pno") pno: String,
    ): Call<ResponseData<BaseResponse>>

    //type6取件任务完成
    @POST("flash_home/pickup/{pickupId}/finish")
    fun typeSixPickFinish(
        @Path("pickupId") pickupId: String,
    ): Call<ResponseData<BaseResponse>>

    //type6打印接口数据
    @GET("flash_home/pickup/{pickupId}/printReceipt")
    fun prinReturn(
        @Path("pickupId") pickupId: String,
    ): Call<ResponseData<TypeSixPrintParcelData>>


    //type6取件详情
    @GET("flash_home/pickup/{pickupId}/info")
    fun getT6PickupDetail(
        @Path("pickupId") pickupId: String,
    ): Call<ResponseData<Type6PickDetail>>

}
