/*
 * Declares the type-five pickup calls under the jd/ prefix. They cover order info by pno, creating
 * a pickup task, the warehouse address list, creating a parcel, finishing the pickup, its detail,
 * and print data. The same pickup id is the path key for finish, detail and print.
 */
package com.velmebex.express.task

import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.ResponseListData
import com.velmebex.express.task.data.PickTypeFiveParcelBody
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.task.data.SevenElevenStoreAddress
import com.velmebex.express.task.data.TypeFiveCreateTaskBody
import com.velmebex.express.task.data.TypeFiveOrderData
import com.velmebex.express.task.data.TypeFivePickReturnData
import com.velmebex.express.task.data.TypeFivePickupDetailData
import com.velmebex.express.task.data.TypeFivePrintInfo

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface TypeFiveService {
    /**
     * isFromScanner is a required query. For example, getOrderInfo("P1", true) requests
     * jd/P1/order_info?isFromScanner=true.
     */
    @GET("jd/{pno}/order_info")
    fun getOrderInfo(
        @Path("pno") pno: String,
        @Query("isFromScanner") isFromScanner: Boolean,
    ): Call<ResponseData<TypeFiveOrderData>>

    //    发起取件
    @POST("jd/create_pickup")
    fun createJDPickupTask(
        @Body taskInfo: TypeFiveCreateTaskBody
    ): Call<ResponseData<PickupData>>

    //    获取仓库地址
    @GET("jd/warehouse_list")
    fun getJDStoreAddress(): Call<ResponseListData<SevenElevenStoreAddress>>

    //    取件
    @POST("jd/create_parcel")
    fun typeFivePickup(
        @Body body: PickTypeFiveParcelBody,
    ): Call<ResponseData<TypeFivePickReturnData>>

    //type5任务完成
    @POST("jd/{ticketPickupId}/finish")
    fun finishPickup(
        @Path("ticketPickupId") pickupId: String,
    ): Call<ResponseData<Any>>

    /**
     * The id sits between pickup/ and /detail here, while finishPickup and printTypeFiveInfo put
     * the pickup id directly after jd/.
     */
    @GET("jd/pickup/{id}/detail")
    fun getTypeFivePickupDetail(@Path("id") id: String): Call<ResponseData<TypeFivePickupDetailData>>

    //type5打印接口数据
    @GET("jd/{ticketPickupId}/printReceipt")
    fun printTypeFiveInfo(
        @Path("ticketPickupId") pickupId: String,
    ): Call<ResponseData<TypeFivePrintInfo>>

}
