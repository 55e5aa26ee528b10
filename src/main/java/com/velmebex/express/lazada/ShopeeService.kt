/*
 * Retrofit declarations for cancelling Shopee pickup parcels; each method returns an unexecuted
 * Call that the caller must execute or enqueue, and the unfinished-order and cancel calls reuse
 * the Lazada data and body types.
 */
package com.velmebex.express.lazada

import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.ResponseListData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Shopee pickups: the same three calls as LazadaService, on the shopee paths.
 */
interface ShopeeService {
    @GET("shopee/cancel_pickup_reason")
    fun getReturnReason(): Call<ResponseListData<ShopeeReason>>

    @GET("shopee/{ticket_pickup_id}/unfinished_order")
    fun checkUnfinished(@Path("ticket_pickup_id") ticketPickupId: String): Call<ResponseData<LazadaUnfinishData?>>

    @POST("shopee/cancel_parcel")
    fun commitCancelReason(@Body body: LazadaCancelReasonBody): Call<ResponseData<Any?>>
}
