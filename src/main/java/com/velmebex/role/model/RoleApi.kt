/*
 * One Retrofit GET on the delivery-scan-allowed path, returning untyped ResponseData.
 */
package com.velmebex.role.model

import com.velmebex.core.net.ResponseData
import retrofit2.Call
import retrofit2.http.GET

interface RoleApi {
    
    @GET("ticket/delivery/scan/allowed")
    fun getRole(): Call<ResponseData<Any>>
}
