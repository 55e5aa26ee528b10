/*
 * Retrofit declarations for courier configuration, resource data and the restricted rule. Each
 * method returns an unexecuted Call that the caller must execute or enqueue.
 */
package com.velmebex.express.configuration

import com.velmebex.core.net.RequestData
import com.velmebex.core.net.ResponseData
import com.velmebex.express.configuration.data.CourierConfigData
import com.velmebex.express.configuration.data.ResourceData
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface ConfigurationService {

    @POST("config")
    fun getCourierConfig(): Call<ResponseData<CourierConfigData>>

    @GET("configuration/resource")
    fun getResource(@Query("resversion") resversion: Int, @QueryMap params: Map<String, String> = RequestData().convertToMap()): Call<ResponseData<ResourceData>>

    /**
     * The rule arrives as a raw String inside ResponseData, and parsing it is left to the caller.
     */
    @GET("rate/restricted_rule")
    fun getRestrictRule(): Call<ResponseData<String>>
}
