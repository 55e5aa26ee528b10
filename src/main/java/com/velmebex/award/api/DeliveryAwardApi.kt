/*
 * Retrofit GET endpoint fetching the delivery reward for the parcel number placed in the {pno}
 * path segment.
 */
package com.velmebex.award.api

import com.velmebex.core.net.ResponseData
import com.velmebex.express.award.data.AwardInfoData

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface DeliveryAwardApi {

    @GET("message/deliveryReward/{pno}")
    fun getDeliveryAwardInfo(
        @Path("pno") pno: String): Call<ResponseData<AwardInfoData>>
}
