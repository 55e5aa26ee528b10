/*
 * Retrofit endpoints for reimbursements: fetch one by id, page through the list, submit a new
 * claim and prepare a photo upload. Each method returns a Call that is not yet executed, and its
 * payload is wrapped in ResponseData.
 */
package com.velmebex.express.reimbursement

import com.velmebex.core.net.ResponseData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ReimburesementService{
    /**
     * The {id} segment is replaced by the id argument.
     */
    @GET("reimburse/{id}")
    fun getDetial(@Path("id") id:String):Call<ResponseData<ReimbursementDetailData>>

    @GET("reimburse")
    fun getReimbureseList(@Query("pageNum") pageNum: Int, @Query("pageSize") pageSize: Int):Call<ResponseData<ReimbursementReturn>>

    @POST("reimburse")
    fun submitReimburse(@Body body:ReimburseBody): Call<ResponseData<Any>>

    /**
     * The file name is sent as a query parameter, e.g.
     * reimburse/prepare_upload_photo?fileName=a.jpg.
     */
    @GET("reimburse/prepare_upload_photo")
    fun uploadPrefere(@Query("fileName") fileName: String): Call<ResponseData<ImagePreData>>
}
