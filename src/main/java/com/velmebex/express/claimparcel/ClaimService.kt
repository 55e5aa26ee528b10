/*
 * Retrofit declarations for the headless-parcel claim flow: list parcels, look up a proof id's
 * source store, request a photo upload, and submit the claim. Each method returns an unexecuted
 * Call, so nothing is sent until the caller executes or enqueues it.
 */
package com.velmebex.express.claimparcel

import com.velmebex.core.net.BaseResponse
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.ResponseListData
import com.velmebex.express.reimbursement.ImagePreData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ClaimService {
    @GET("headless/get_headless")
    fun getClaim(): Call<ResponseListData<HeadLess>>
    /**
     * proofId is placed into the URL path segment, not the query string.
     */
    @GET("headless/src_store/{proofId}")
    fun getCheckPackageProofId(@Path("proofId") proofId : String):Call<ResponseData<CheckPackageProof>>
    @POST("headless/add")
    fun addClaim(@Body body: HeadListBody) : Call<ResponseData<BaseResponse>>
    /**
     * Only the file name goes out, as a query parameter; no file content is sent.
     */
    @GET("headless/upload_photos")
    fun uploadPrefer(@Query("fileName") fileName: String) : Call<ResponseData<ImagePreData>>
}
