/*
 * Declares the Retrofit endpoints for dialing. One GET resolves a mobile number to RealNumberData,
 * one GET fetches a parcel's hover-button info, and two POSTs report phone contacts. Every call
 * returns a Call wrapped in ResponseData, and the last three carry OfflineMode(true).
 */
package com.velmebex.express.dial

import com.velmebex.core.net.ResponseData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.OfflineMode
import retrofit2.http.POST
import retrofit2.http.Path

interface DialService {
    @GET("f_number/gain_rnumber/{mobile}")
    fun getRealNumber(@Path("mobile") mobile: String): Call<ResponseData<RealNumberData>>


    @GET("parcels/{pno}/hover_button_info")
    @OfflineMode(true)
    fun parcelScan(@Path("pno") pno: String): Call<ResponseData<ParcelScanData>>

    @POST("courier/system_phone_contact")
    @OfflineMode(true)
    fun systemPhoneContact(@Body body: SystemPhoneContactBody):Call<ResponseData<ParcelScanData>>

    @POST("ticket/hover_button_phone_contact")
    @OfflineMode(true)
    fun hoverPhoneContact(@Body body: HoverPhoneContactBody):Call<ResponseData<ParcelScanData>>

}
