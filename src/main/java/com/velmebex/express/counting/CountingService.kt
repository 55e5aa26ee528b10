/*
 * Retrofit declarations for the package counting endpoints: start a batch from a CreateBatchBody,
 * finish one by batch number, list running batch numbers, page through a batch's orders, and take,
 * retake or return a single package by pno. Each method returns an unexecuted Call wrapped in
 * ResponseData, so the caller chooses synchronous or asynchronous execution. Take and retake send
 * both pno and batch number, while return sends only pno.
 */
package com.velmebex.express.counting

import com.velmebex.core.net.ResponseData
import com.velmebex.express.counting.data.BatchOrderData
import com.velmebex.express.counting.data.BatchResData
import com.velmebex.express.counting.data.CountingPackageItem
import com.velmebex.express.counting.data.CreateBatchBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface CountingService {

    @POST("bs/ipc/counter/start")//开始清点
    fun counterStart(@Body body: CreateBatchBody): Call<ResponseData<BatchResData>>

    @POST("bs/ipc/counter/finish")//清点完成
    fun counterFinish(
        @Query("batchNo") batchNo: String
    ): Call<ResponseData<Any>>

    @GET("bs/ipc/counter/running_batch/find")//查询正在清点的批次
    fun counterRunningBatchFind(): Call<ResponseData<List<String>>>

    @GET("bs/ipc/counter/order/page/find")
    fun counterOrderFind(
        @Query("batchNo") batchNo: String,
        @Query("staffInfoId") staffInfoId: String,
        @Query("pageNum") pageNum: Int,
        @Query("pageSize") pageSize: Int,
        @Query("state") state: String = "EFFECTIVE"
    ): Call<ResponseData<BatchOrderData>>

    @POST("bs/ipc/counter/order/take")
    fun counterOrderTake(
        @Query("pno") pno: String,
        @Query("batchNo") batchNo: String
    ): Call<ResponseData<CountingPackageItem>>

    @POST("bs/ipc/counter/order/retake")
    fun counterOrderRetake(
        @Query("pno") pno: String,
        @Query("batchNo") batchNo: String
    ): Call<ResponseData<CountingPackageItem>>

    @POST("bs/ipc/counter/order/return")
    fun counterOrderReturn(
        @Query("pno") pno: String
    ): Call<ResponseData<Any>>
}
