/*
 * Declares the Retrofit endpoints for sealing packs and for looking up stores, pack codes and
 * inventory. Each method returns an unexecuted Call, so the caller decides whether to run it
 * synchronously or enqueue it.
 */
package com.velmebex.express.pack

import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.ResponseListData
import com.velmebex.express.inventory.InventoryData
import com.velmebex.express.pack.data.CompletePackageBody
import com.velmebex.express.pack.data.PackageBaseData
import com.velmebex.express.pack.data.SearchStoreReturn
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface PackApi {

    @GET("pack/search/code/{code}")
    fun getDCManagerInfo(@Path("code") code: String): Call<ResponseListData<String>>

    @GET("pack/search/district/code")
    fun getBasePackageInfo(): Call<ResponseData<PackageBaseData>>

    @GET("pack/search/abbreviation/{name}")
    fun dimSearchStoreInfo(@Path("name") name: String): Call<ResponseListData<SearchStoreReturn>>

    @POST("pack/seal")
    fun completePackage(@Body packInfo: CompletePackageBody): Call<ResponseData<Any>>

    /**
     * This path starts with a slash, so Retrofit resolves it against the host root and drops any
     * path in the base URL, unlike the relative paths above.
     */
    @GET("/api/courier/v1/pack/search/store/{id}")
    fun getHistoryDetail(@Path("id") id: String): Call<ResponseData<SearchStoreReturn>>

    @GET("inventory/add/{pno}")
    fun inventory(@Path("pno") pno: String): Call<ResponseData<InventoryData>>

    @GET("headless/store_list/{name}")
    fun searchStoreInfo(@Path("name") name: String): Call<ResponseListData<SearchStoreReturn>>
}
