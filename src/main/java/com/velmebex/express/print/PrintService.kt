/*
 * Declares a Retrofit GET request that fetches print receipt data for one ticket id.
 */
package com.velmebex.express.print

import com.velmebex.core.net.ResponseData
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface PrintService {
    /**
     * 查询税金
     */
    @GET("ticket/print_receipt/{id}")
    fun getTaxInfo(@Path(value = "id") id: Int): Call<ResponseData<PrintTaxData>>
}
