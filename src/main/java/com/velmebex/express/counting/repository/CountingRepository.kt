/*
 * Passes each batch-counting request straight to the injected CountingDataSource and returns its
 * KitResult unchanged, so callers see the data source's success or failure wrapping the
 * ResponseData payload. No caching, mapping or validation happens here. Every method is a single
 * suspend delegation with the same arguments in the same order.
 */
package com.velmebex.express.counting.repository

import com.velmebex.core.net.ResponseData
import com.velmebex.express.core.result.KitResult
import com.velmebex.express.counting.data.BatchOrderData
import com.velmebex.express.counting.data.BatchResData
import com.velmebex.express.counting.data.CountingPackageItem
import com.velmebex.express.counting.data.CreateBatchBody
import com.velmebex.express.counting.datasource.CountingDataSource

class CountingRepository(private val dataSource: CountingDataSource) {
    suspend fun counterStart(
        body: CreateBatchBody
    ): KitResult<ResponseData<BatchResData>> = dataSource.counterStart(body)

    /**
     * page and per_page are forwarded as given, so any paging limits are applied by the data
     * source.
     */
    suspend fun counterOrderFind(
        batch_no: String,
        user_id: String,
        page: Int,
        per_page: Int
    ): KitResult<ResponseData<BatchOrderData>> = dataSource.counterOrderFind(batch_no, user_id, page, per_page)

    suspend fun counterOrderTake(
        batch_no: String,
        waybill_no: String
    ): KitResult<ResponseData<CountingPackageItem>> = dataSource.counterOrderTake(batch_no, waybill_no)

    suspend fun counterOrderRetake(
        batch_no: String,
        waybill_no: String
    ): KitResult<ResponseData<CountingPackageItem>> = dataSource.counterOrderRetake(batch_no, waybill_no)

    /**
     * Finishing a batch is keyed by batch number alone, while counterOrderReturn below is keyed by
     * waybill number alone.
     */
    suspend fun counterFinish(
        batch_no: String
    ): KitResult<ResponseData<Any>> = dataSource.counterFinish(batch_no)

    suspend fun counterOrderReturn(
        waybill_no: String
    ): KitResult<ResponseData<Any>> = dataSource.counterOrderReturn(waybill_no)

    suspend fun counterRunningBatchFind(): KitResult<ResponseData<List<String>>> = dataSource.counterRunningBatchFind()
}
