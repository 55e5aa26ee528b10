/*
 * Wraps a Retrofit CountingService in suspend calls for batch counting: starting a batch, listing
 * and taking its orders, retaking, finishing, returning a waybill and finding running batches.
 * Each method builds the service, makes one request and converts it with toKitResult, and no state
 * is kept between calls.
 */
package com.velmebex.express.counting.datasource

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.express.core.result.KitResult
import com.velmebex.express.core.result.toKitResult
import com.velmebex.express.counting.CountingService
import com.velmebex.express.counting.data.BatchOrderData
import com.velmebex.express.counting.data.BatchResData
import com.velmebex.express.counting.data.CountingPackageItem
import com.velmebex.express.counting.data.CreateBatchBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The IPC counting calls of CountingService, each answered as a KitResult (success, business failure or error).
 */
class CountingDataSource {

    /**
     * Rebuilt on every call, so each request uses the base URL that fetchCallUrl() returns at that
     * moment, over the shared OkHttp client.
     */
    private fun service(): CountingService = Retrofit.Builder()
        .client(OKHttpWrapper.getClientInstance())
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(fetchCallUrl())
        .build()
        .create(CountingService::class.java)

    suspend fun counterStart(body: CreateBatchBody): KitResult<ResponseData<BatchResData>> =
        service().counterStart(body).toKitResult()

    /**
     * page and per_page go to the service unchanged, and no range is checked here.
     */
    suspend fun counterOrderFind(
        batch_no: String,
        user_id: String,
        page: Int,
        per_page: Int
    ): KitResult<ResponseData<BatchOrderData>> =
        service().counterOrderFind(batch_no, user_id, page, per_page).toKitResult()

    /**
     * The service takes waybill_no first and batch_no second, the reverse of this method's
     * parameters.
     */
    suspend fun counterOrderTake(batch_no: String, waybill_no: String): KitResult<ResponseData<CountingPackageItem>> =
        service().counterOrderTake(waybill_no, batch_no).toKitResult()

    /**
     * The arguments are swapped in the same way as in counterOrderTake.
     */
    suspend fun counterOrderRetake(batch_no: String, waybill_no: String): KitResult<ResponseData<CountingPackageItem>> =
        service().counterOrderRetake(waybill_no, batch_no).toKitResult()

    suspend fun counterFinish(batch_no: String): KitResult<ResponseData<Any>> =
        service().counterFinish(batch_no).toKitResult()

    suspend fun counterOrderReturn(waybill_no: String): KitResult<ResponseData<Any>> =
        service().counterOrderReturn(waybill_no).toKitResult()

    suspend fun counterRunningBatchFind(): KitResult<ResponseData<List<String>>> =
        service().counterRunningBatchFind().toKitResult()
}
