/*
 * Declares the Retrofit endpoints for receivables and for the item lists behind them. Each returns
 * an unexecuted Call whose body is a ResponseData wrapping a possibly null payload, and the list
 * endpoints page with pageNum and pageSize.
 */
package com.velmebex.express.funds

import com.velmebex.core.net.ResponseData
import com.velmebex.express.funds.data.FundsDetailList
import com.velmebex.express.funds.data.FundsReturnData
import com.velmebex.express.funds.data.MaterialSellList

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * FundsListParcelFragment calls getFundDetailList, passing its business_data argument as
 * businessDate and a fixed pageSize of 10; a full page is read there as a sign that more pages
 * exist.
 */
interface FundsService {
    /**
     * 应收账款
     */
    @GET("staff/receivable")
    fun getFundsList(
            @Query("closed") closed: Int,
            @Query("pageNum") pageNum: Int,
            @Query("pageSize") pageSize: Int): Call<ResponseData<FundsReturnData?>>

    /**
     * 待收物品list
     */
    @GET("staff/desc")
    fun getFundDetailList(@Query("itemCode") itemCode: Int,
                          @Query("businessDate") businessDate: String,
                          @Query("pageNum") pageNum: Int,
                          @Query("pageSize") pageSize: Int): Call<ResponseData<FundsDetailList?>>

    /**
     * 应收账款
     */
    @GET("staff/simplified_receivable")
    fun getFundsNewList(
        @Query("closed") closed: Int,
        @Query("pageNum") pageNum: Int,
        @Query("pageSize") pageSize: Int): Call<ResponseData<FundsReturnData?>>

    /**
     * 领用物品list
     */
    @GET("staff/material/desc")
    fun getMaterialList(@Query("itemCode") itemCode: Int,
                          @Query("businessDate") businessDate: String,
                          @Query("pageNum") pageNum: Int,
                          @Query("pageSize") pageSize: Int): Call<ResponseData<MaterialSellList?>>
}
