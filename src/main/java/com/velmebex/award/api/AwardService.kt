/*
 * Retrofit POST endpoints for reward data: one fetches the reward for a pickup ticket by path id,
 * the other sends a staff id body to get personal achievement finance data.
 */
package com.velmebex.award.api

import com.velmebex.core.net.ResponseData
import com.velmebex.express.award.data.AwardInfoData
import com.velmebex.express.award.data.PersonageAwardPunishInfoData
import com.velmebex.express.award.data.StaffIdBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface AwardService {


    /**
     * The ticket id fills the {ticket_pickup_id} path segment.
     */
    @POST("message/pickupReward/{ticket_pickup_id}")
    fun getPickupAwardInfo(
        @Path("ticket_pickup_id") ticketPickupId: String): Call<ResponseData<AwardInfoData>>

    @POST("message/getAchievementsFinance")
    fun getPersonalAwardInfo(@Body staffIdBody: StaffIdBody): Call<ResponseData<PersonageAwardPunishInfoData>>


}
