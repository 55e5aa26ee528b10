package com.velmebex.express.lazada

import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.ResponseListData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import com.velmebex.express.reimbursement.ImagePreData

/**
 * Lazada pickups: the reasons for not collecting a parcel, the parcels of a pickup still
 * uncollected, and the reasons the courier chose for them.
 */
interface LazadaService {
    @GET("lazada/cancel_pickup_reason")
    fun getReturnReason(): Call<ResponseListData<LazadaReturnReason>>

    @GET("lazada/{ticket_pickup_id}/unfinished_order")
    fun checkUnfinished(@Path("ticket_pickup_id") ticketPickupId: String): Call<ResponseData<LazadaUnfinishData?>>

    @POST("lazada/cancel_parcel")
    fun commitCancelReason(@Body body: LazadaCancelReasonBody): Call<ResponseData<Any?>>

    /** Upload link for the courier's signature on the cancelled parcels (the cancel-parcel upload). */
    @GET("ticket/cancel_parcel/upload")
    fun signerUploadPrefer(@Query("fileName") fileName: String): Call<ResponseData<ImagePreData>>
}
