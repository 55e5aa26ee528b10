/*
 * Declares Retrofit endpoints under speed_d for type-four pickups: order and store lookup,
 * creating parcels and pickups, the upload_photos request, receipts, details and finishing. Each
 * method only builds a Call, and nothing is sent until the caller executes or enqueues it. Results
 * arrive wrapped in ResponseData, or ResponseListData for the store list.
 */
package com.velmebex.express.task

import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.ResponseListData
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.task.data.CreateTypeFourTaskBody
import com.velmebex.express.task.data.PickTypeFourParcelBody
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.task.data.SevenElevenStoreAddress
import com.velmebex.express.task.data.TypeFourOrderInfo
import com.velmebex.express.task.data.TypeFourPickDetail
import com.velmebex.express.task.data.TypeFourPickReturnData
import com.velmebex.express.task.data.TypeFourPrintInfo

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface TypeFourService {
    /**
     * The body is serialized by the converter configured on the Retrofit instance, not by this
     * interface.
     */
    @POST("speed_d/create_parcel")
    fun typeFourPickup(
        @Body body: PickTypeFourParcelBody
    ): Call<ResponseData<TypeFourPickReturnData>>

    @GET("speed_d/create_parcel/upload_photos")
    fun typeFourTakePhotoPre(
        @Query("fileName") fileName: String
    ): Call<ResponseData<ImagePreData>>

    /**
     * pno fills the path segment, and isFromScan is sent as the isFromScanner query value, written
     * as true or false.
     */
    @GET("speed_d/{pno}/order_info")
    fun getOrderInfo(
        @Path("pno") pno: String,
        @Query("isFromScanner") isFromScan:Boolean
    ): Call<ResponseData<TypeFourOrderInfo>>

    /**
     * The Int named pno fills the ticketPickupId segment, so 42 gives speed_d/42/printReceipt.
     */
    @GET("speed_d/{ticketPickupId}/printReceipt")
    fun getTypeFourPrintInfo(
        @Path("ticketPickupId") pno: Int
    ): Call<ResponseData<TypeFourPrintInfo>>

    @POST("speed_d/create_pickup")
    fun createTypeFourTask(
        @Body body: CreateTypeFourTaskBody
    ): Call<ResponseData<PickupData>>

    @GET("speed_d/warehouse_list")
    fun getStoreList(
        @Query("keyWord") keyWord: String
    ): Call<ResponseListData<SevenElevenStoreAddress>>

    /**
     * Here the ticket pickup id is a String, while getTypeFourPrintInfo takes an Int. The payload
     * is typed Any, so no structured result comes back.
     */
    @POST("speed_d/{ticketPickupId}/finish")
    fun finishPickup(
        @Path("ticketPickupId") ticketPickupId: String
    ): Call<ResponseData<Any>>

    @GET("speed_d/pickup/{id}/detail")
    fun getTypeFourPickupDetail(
        @Path("id") id: String
    ): Call<ResponseData<TypeFourPickDetail>>
}
