/*
 * Declares a Retrofit GET call that submits one parcel number for inventory and returns the result
 * wrapped in ResponseData.
 */
package com.velmebex.express.inventory

import com.velmebex.core.net.ResponseData
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

public interface PackageService {

    @GET("inventory/add/{pno}")
    fun inventory(
        @Path("pno") pno: String
    ):
            Call<ResponseData<InventoryData>>

}
